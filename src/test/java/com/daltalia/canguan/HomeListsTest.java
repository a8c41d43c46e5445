/*
 * Robolectric tests for the screens opened by the home shortcuts. These are hot spots, hot stores,
 * special offers and purchase. Each test starts the app, opens a screen from home, waits for its
 * list to fill, then reads rows or taps them and waits for the next fragment to reach the top. One
 * test works directly on the data cache's hot spot list to check how load more and refresh change
 * it.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.home.HotSpotFragment;
import com.daltalia.canguan.view.home.HotStoreFragment;
import com.daltalia.canguan.view.home.PurchaseFragment;
import com.daltalia.canguan.view.home.PurchaseSearchResultFragment;
import com.daltalia.canguan.view.home.SpecialOfferFragment;
import com.daltalia.canguan.view.search.SearchFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.model.HotSpotModel;
import com.daltalia.view.NewsDetailFragment;

import org.junit.Test;

import java.util.List;

/** The lists behind the home shortcuts, and the paging rule of the list caches. */
public class HomeListsTest extends BrowseTestBase {

    /**
     * Hot spot titles in the order the list shows them. Index 1 is also the article the first test
     * opens.
     */
    private static final String[] SPOTS = {"本周蔬菜价格走势", "猪肉价格回落", "食用油采购小贴士"};

    @Test
    public void hotSpotsListOpensTheArticle() {
        start();
        HotSpotFragment spots = fromHome(R.id.hotSpot, HotSpotFragment.class);
        assertEquals("实时热点", text(spots.getView(), R.id.txtTitle));
        ListView lv = list(spots);
        waitForRows(lv, 3);
        assertEquals(SPOTS[0], text(row(lv, 0), R.id.txtHotSpotTitle));
        // The time column shows only a year-month-day date.
        assertTrue(text(row(lv, 0), R.id.txtHotSpotTime).matches("\\d{4}-\\d{2}-\\d{2}"));

        tapRow(lv, 1);
        final NewsDetailFragment news = waitForTop(NewsDetailFragment.class);
        // The detail fragment loads its article after it opens, so the title is awaited rather
        // than read at once.
        waitFor(() -> text(news.getView(), R.id.txtNewsTitle).equals(SPOTS[1]));
        assertTrue(text(news.getView(), R.id.txtNewsContent).contains("生猪"));
    }

    /** Start "0" replaces the cached list, any other start appends (the next start is the cached size). */
    @SuppressWarnings("unchecked")
    @Test
    public void loadMoreAppendsAndRefreshReplacesTheList() {
        start();
        HotSpotFragment spots = fromHome(R.id.hotSpot, HotSpotFragment.class);
        ListView lv = list(spots);
        waitForRows(lv, 3);
        // The fragment shows this same list object. The later assertSame on its first element
        // shows that load more added to it in place.
        final List<HotSpotModel> cached = (List<HotSpotModel>) App.getInstance().getDataCacheService().get("HotSpotDataList");
        final HotSpotModel first = cached.get(0);
        cached.subList(1, 3).clear(); // as if the first page had held one article

        // With one cached item, load more asks from start 1. The two remaining articles are
        // appended, 1 + 2 = 3, and the first item stays the same object.
        spots.onLoad();
        waitFor(() -> cached.size() >= 3);
        idleFor(100);
        assertEquals(3, rows(lv));
        assertSame(first, cached.get(0));
        for (int i = 0; i < 3; i++) {
            assertEquals(SPOTS[i], text(row(lv, i), R.id.txtHotSpotTitle));
        }

        // Refresh uses start "0", so the list is replaced: a new first object, and 3 rows rather
        // than 3 + 3.
        spots.onRefresh();
        waitFor(() -> cached.get(0) != first);
        idleFor(100);
        assertEquals(3, rows(lv));
        assertEquals(SPOTS[0], text(row(lv, 0), R.id.txtHotSpotTitle));
    }

    @Test
    public void hotStoresNearestFirstOpenTheStore() {
        App.longitude = 104.0222; // the location reported: at 双楠果蔬批发
        App.latitude = 30.6405;
        start();
        HotStoreFragment hot = fromHome(R.id.hotStore, HotStoreFragment.class);
        ListView lv = list(hot);
        waitForRows(lv, 4);
        View nearest = row(lv, 0);
        assertEquals("双楠果蔬批发", text(nearest, R.id.txt_evaluation_name));
        // The reported location equals the first store's position, so its distance shows as 0m.
        // The last row, farther away, is shown in km.
        assertEquals("0m", text(nearest, R.id.txt_location));
        assertEquals("上门自提", text(nearest, R.id.txt_evaluation_type));
        // The rating is cast to int so that a float star value compares to the whole number 5.
        assertEquals(5, (int) ((RatingBar) nearest.findViewById(R.id.rb_star)).getRating());
        assertTrue(text(row(lv, 3), R.id.txt_location).endsWith("km"));

        tapRow(lv, 0);
        StoreGoodFragment store = waitForTop(StoreGoodFragment.class);
        assertEquals("双楠果蔬批发", text(store.getView(), R.id.txtShowStoreDelite));
        waitForRows(list(store), 2);
    }

    @Test
    public void specialOffersFilterByTypingAndOpenTheStore() {
        start();
        SpecialOfferFragment offers = fromHome(R.id.specialOffer, SpecialOfferFragment.class);
        final ListView lv = list(offers);
        waitForRows(lv, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals("特价:", text(row(lv, i), R.id.txtPriceName));
        }
        type(offers, R.id.editSearch, "牛");
        // Typing into the search field filters the list without a button press, leaving the one
        // matching offer.
        waitForRows(lv, 1);
        View beef = row(lv, 0);
        assertEquals("牛肉", text(beef, R.id.txtName));
        assertEquals("￥29.90", text(beef, R.id.txtPrice1));
        assertEquals("老张肉铺", text(beef, R.id.txtStoreName));

        tapRow(lv, 0);
        StoreGoodFragment store = waitForTop(StoreGoodFragment.class);
        // The tapped offer opens its own store, passed as the storeid argument.
        assertEquals("2", store.getArguments().getString("storeid"));
        waitForRows(list(store), 2);
    }

    @Test
    public void purchaseGuestIsAskedToLoginAndSearchesGoods() {
        start();
        PurchaseFragment purchase = fromHome(R.id.purchase, PurchaseFragment.class);
        ListView lv = list(purchase);
        waitForRows(lv, 8);
        // Rows are found by product name, so the test does not depend on the order of the rows.
        View cabbage = row(lv, rowOf(lv, R.id.txtProductName, "白菜"));
        assertEquals(View.VISIBLE, cabbage.findViewById(R.id.layoutFirst).getVisibility());
        // As a guest, adding to common goods opens login and shows the login-required toast.
        cabbage.findViewById(R.id.txtAdd).performClick();
        waitForTop(LoginFragment.class);
        assertEquals("加入常用请先登录!", lastToast());
        activity.onBackPressed();
        waitForTop(PurchaseFragment.class);

        type(purchase, R.id.editSearch, "xyz");
        click(purchase, R.id.imgSearch);
        final PurchaseSearchResultFragment none = waitForTop(PurchaseSearchResultFragment.class);
        // A search with no matches still opens the result screen, with the no-data layout shown.
        waitFor(() -> view(none, R.id.noDataLayout).getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        waitForTop(PurchaseFragment.class);

        type(purchase, R.id.editSearch, "菜");
        click(purchase, R.id.imgSearch);
        PurchaseSearchResultFragment found = waitForTop(PurchaseSearchResultFragment.class);
        ListView results = list(found);
        waitForRows(results, 2);
        assertEquals(View.GONE, view(found, R.id.noDataLayout).getVisibility());
        tapRow(results, rowOf(results, R.id.txtProductName, "白菜"));
        SearchFragment goods = waitForTop(SearchFragment.class);
        assertEquals("白菜", text(goods.getView(), R.id.editSearch));
        ListView goodsList = list(goods);
        waitForRows(goodsList, 2);
        assertEquals("白菜", text(row(goodsList, 0), R.id.txtName));

        // Two back presses return from the goods search through the results to the purchase
        // screen.
        activity.onBackPressed();
        activity.onBackPressed();
        // Repeats the empty search after a successful one. The results screen must then show no
        // rows, so the earlier hits do not carry over.
        type(waitForTop(PurchaseFragment.class), R.id.editSearch, "xyz");
        click(purchase, R.id.imgSearch);
        final PurchaseSearchResultFragment again = waitForTop(PurchaseSearchResultFragment.class);
        waitFor(() -> view(again, R.id.noDataLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(list(again)));
    }

    @Test
    public void purchaseAddsAndRemovesCommonGoods() {
        start();
        login();
        PurchaseFragment purchase = fromHome(R.id.purchase, PurchaseFragment.class);
        final ListView lv = list(purchase);
        waitForRows(lv, 8);
        // Each row's second part shows whether the goods are in the user's common goods: already
        // for one item, not yet for the other.
        assertEquals(View.VISIBLE, common(lv, "白菜").getVisibility());
        assertEquals(View.GONE, common(lv, "土豆").getVisibility());

        row(lv, rowOf(lv, R.id.txtProductName, "土豆")).findViewById(R.id.txtAdd).performClick();
        waitFor(() -> common(lv, "土豆").getVisibility() == View.VISIBLE);
        assertEquals("已加入常用商品", lastToast());

        // txtChange removes the goods from common goods. The other item's state is checked
        // afterwards to show that only the tapped row changed.
        row(lv, rowOf(lv, R.id.txtProductName, "白菜")).findViewById(R.id.txtChange).performClick();
        waitFor(() -> common(lv, "白菜").getVisibility() == View.GONE);
        assertEquals("已移出常用商品", lastToast());
        assertEquals(View.VISIBLE, common(lv, "土豆").getVisibility());

        tapRow(lv, rowOf(lv, R.id.txtProductName, "土豆"));
        SearchFragment goods = waitForTop(SearchFragment.class);
        waitForRows(list(goods), 1);
    }

    /** The row's "in common goods" part (with the remove button) of the named goods. */
    private View common(ListView lv, String name) {
        return row(lv, rowOf(lv, R.id.txtProductName, name)).findViewById(R.id.layoutSecond);
    }
}
