/*
 * Searches from the home screen in both categories: goods, chosen from the category popup, and
 * stores, the default. The home field and category are handed to the search screen, which reloads
 * its list as text is typed and shows a tips view when nothing matches. Tapping a result opens the
 * store's goods screen.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.daltalia.canguan.view.search.SearchFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;

import org.junit.Test;

/** Search from home, live typing, open a store. */
public class SearchTest extends BrowseTestBase {

    /**
     * Typing then tapping the search icon opens the search screen with the typed key.
     */
    private SearchFragment searchFromHome(String key) {
        type(home(), R.id.editSearch, key);
        click(home(), R.id.imgSearch);
        return waitForTop(SearchFragment.class);
    }

    @Test
    public void goodsSearchFollowsTypingAndOpensTheGoodsStore() {
        start();
        waitForTop(com.daltalia.canguan.view.MainFragment.class);
        click(home(), R.id.searchCategory);
        PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // text2 in the category popup switches the home search to goods.
        pop.getContentView().findViewById(R.id.text2).performClick();
        assertEquals("菜品", text(home().getView(), R.id.txtCategory));

        final SearchFragment search = searchFromHome("西红柿");
        // The home field is emptied once the search screen opens, while the category carries over.
        assertEquals("", text(home().getView(), R.id.editSearch));
        assertEquals("菜品", text(search.getView(), R.id.txtCategory));
        final ListView lv = list(search);
        waitForRows(lv, 2);
        // Rows are found by store name, so the test does not depend on their order.
        View special = row(lv, rowOf(lv, R.id.txtStoreName, "青石桥鲜蔬行"));
        assertEquals("西红柿", text(special, R.id.txtName));
        assertEquals("特价:", text(special, R.id.txtPriceName));
        // The special-price row shows its price under the special label.
        assertEquals("￥2.50", text(special, R.id.txtPrice1));
        rowOf(lv, R.id.txtStoreName, "双楠果蔬批发");

        final View tips = view(search, R.id.storeCollectLayout2);
        type(search, R.id.editSearch, "xyz");
        // A key with no match shows the tips view and empties the list without another tap on
        // search.
        waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("没有搜索到菜品", text(search.getView(), R.id.txtTips));
        assertEquals(0, rows(lv));
        type(search, R.id.editSearch, "牛肉");
        waitFor(() -> tips.getVisibility() == View.GONE && rows(lv) == 1);
        assertEquals("老张肉铺", text(row(lv, 0), R.id.txtStoreName));

        tapRow(lv, 0);
        StoreGoodFragment store = waitForTop(StoreGoodFragment.class);
        assertEquals("老张肉铺", text(store.getView(), R.id.txtShowStoreDelite));
        waitForRows(list(store), 2);
    }

    @Test
    public void storeSearchShowsStoresTypedAfterAnEmptyResult() {
        start();
        waitForTop(com.daltalia.canguan.view.MainFragment.class);
        final SearchFragment search = searchFromHome("xyz");
        assertEquals("店铺", text(search.getView(), R.id.txtCategory));
        final View tips = view(search, R.id.storeCollectLayout2);
        waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("没有搜索到店铺", text(search.getView(), R.id.txtTips));

        type(search, R.id.editSearch, "双楠");
        final ListView lv = list(search);
        waitForRows(lv, 2);
        assertEquals(View.GONE, tips.getVisibility());
        tapRow(lv, rowOf(lv, R.id.txt_evaluation_name, "老张肉铺"));
        StoreGoodFragment store = waitForTop(StoreGoodFragment.class);
        // The tapped store's id is passed to the store screen as the storeid argument.
        assertEquals("2", store.getArguments().getString("storeid"));
        waitForRows(list(store), 2);
    }
}
