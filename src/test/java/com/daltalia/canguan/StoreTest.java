/*
 * Robolectric tests of the store screens against the seeded backend. Some tests set App.longitude
 * and App.latitude before start() so that listed distances are measured from a fixed point. A
 * circle leads to StoreFragment's two pages, nearest and best rated, and a store leads to
 * StoreGoodFragment. Goods are picked by tapping a row's add button, which moves them into the
 * list's header row, where counts change. Adding them to the car returns to the main screen's car
 * page. A guest's car is read from the data cache under ShopCarList_Home, and a logged-in car only
 * fills that entry after the server answers.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.search.SearchStoreGoodFragment;
import com.daltalia.canguan.view.store.StoreCollectFragment;
import com.daltalia.canguan.view.store.StoreFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.canguan.view.store.StoreListRecentFragment;
import com.daltalia.canguan.view.store.StroeListCommentsFragment;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;
import com.daltalia.view.ShowProductImgFragment;

import org.junit.Test;

import java.util.List;

/** Store circles, favourite stores, a store's goods and adding them to the shop car. */
public class StoreTest extends BrowseTestBase {

    @Test
    public void storeCirclesListStoresNearestAndBestRated() {
        App.longitude = 104.0390; // the location reported: at 抚琴水产
        App.latitude = 30.6840;
        start();
        waitForTop(MainFragment.class);
        click(main(), R.id.tabStore);
        ListView circles = list(main().getFragments().get(1));
        // The circle list is asynchronous, so the test waits for all three circles before reading
        // the first.
        waitForRows(circles, 3);
        View circle = row(circles, 0);
        assertEquals("抚琴农贸市场", text(circle, R.id.txtName));
        assertEquals("送货上门", text(circle, R.id.txtType));
        // A circle's tags sit inside the first child of manage_container, one text view each.
        ViewGroup tags = (ViewGroup) ((ViewGroup) circle.findViewById(R.id.manage_container)).getChildAt(0);
        assertEquals(2, tags.getChildCount());
        assertEquals("水产", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("粮油", ((TextView) tags.getChildAt(1)).getText().toString());

        tapRow(circles, 0);
        StoreFragment stores = waitForTop(StoreFragment.class);
        assertEquals("抚琴农贸市场", text(stores.getView(), R.id.txtTitle));
        // The stores screen opens on its nearest page, where a store at the reported location
        // shows 0m.
        ListView nearest = list(added(StoreListRecentFragment.class));
        waitForRows(nearest, 2);
        assertEquals("抚琴水产", text(row(nearest, 0), R.id.txt_evaluation_name));
        assertEquals("0m", text(row(nearest, 0), R.id.txt_location));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) view(stores, R.id.storeTabPageIndicator)).getChildAt(0);
        // Tapping the indicator's second tab moves the pager to page 1; idleFor(0) runs the posted
        // switch.
        tabs.getChildAt(1).performClick();
        idleFor(0);
        assertEquals(1, ((ViewPager) view(stores, R.id.storeViewPager)).getCurrentItem());
        // The best-rated page orders the same two stores the other way round.
        ListView best = list(added(StroeListCommentsFragment.class));
        waitForRows(best, 2);
        assertEquals("金牛粮油店", text(row(best, 0), R.id.txt_evaluation_name));
        assertEquals("抚琴水产", text(row(best, 1), R.id.txt_evaluation_name));

        tapRow(best, 1);
        StoreGoodFragment goods = waitForTop(StoreGoodFragment.class);
        assertEquals("3", goods.getArguments().getString("storeid"));
        waitForRows(list(goods), 1);

        // a second circle shows its own pages
        activity.onBackPressed();
        activity.onBackPressed();
        waitForTop(MainFragment.class);
        assertFalse(fm().getFragments().stream().anyMatch(f -> f instanceof StoreListRecentFragment)); // gone with their screen
        tapRow(circles, rowOf(circles, R.id.txtName, "青石桥市场"));
        ViewPager pager = (ViewPager) view(waitForTop(StoreFragment.class), R.id.storeViewPager);
        // Both pages of the second circle must list only its one store, so nothing carries over
        // from the first circle.
        for (int i = 0; i < 2; i++) {
            ListView lv = list(((FragmentPagerAdapter) pager.getAdapter()).getItem(i));
            waitForRows(lv, 1);
            assertEquals("青石桥鲜蔬行", text(row(lv, 0), R.id.txt_evaluation_name));
        }
    }

    @Test
    public void guestIsAskedToLoginForFavourites() {
        start();
        // A guest sees the second layout (the log-in prompt), and its button leads to the login
        // screen.
        StoreCollectFragment collect = fromHome(R.id.storeCollect, StoreCollectFragment.class);
        assertEquals(View.GONE, view(collect, R.id.storeCollectLayout1).getVisibility());
        assertEquals(View.VISIBLE, view(collect, R.id.storeCollectLayout2).getVisibility());
        click(collect, R.id.gotologin);
        waitForTop(LoginFragment.class);
        // Backs out of the login screen and the favourites screen, then lets the main looper run.
        activity.onBackPressed();
        activity.onBackPressed();
        idleFor(0);

        StoreGoodFragment store = openStore("青石桥市场", "青石桥鲜蔬行");
        // For a guest, the favourite button only shows a toast and opens the login screen.
        click(store, R.id.imgAddCollect);
        assertEquals("要添加收藏，请先登录", lastToast());
        waitForTop(LoginFragment.class);
    }

    @Test
    public void favouriteToggleShowsInTheFavouriteStores() {
        App.longitude = 104.0715; // the location reported: at 青石桥鲜蔬行
        App.latitude = 30.6561;
        start();
        login();
        StoreGoodFragment store = openStore("双楠菜市", "老张肉铺");
        assertEquals("1", store.getArguments().getString("type"));
        // The icon's resource tells the state: addcollect when not a favourite, collect2 when it
        // is.
        assertEquals(R.drawable.addcollect, collectIcon(store));
        App.getInstance().getUserService().saveVerify(false); // not yet known: checked first
        click(store, R.id.imgAddCollect);
        waitFor(() -> "收藏成功".equals(lastToast()));
        assertTrue(App.getInstance().getUserService().isVerify());
        assertEquals(R.drawable.collect2, collectIcon(store));

        activity.onBackPressed();
        activity.onBackPressed();
        waitForTop(MainFragment.class);
        click(main(), R.id.tabHome);
        // Reset again so that the favourites screen also starts from an unverified user.
        App.getInstance().getUserService().saveVerify(false);
        StoreCollectFragment collect = fromHome(R.id.storeCollect, StoreCollectFragment.class);
        ListView lv = list(collect);
        waitForRows(lv, 2);
        int zhang = rowOf(lv, R.id.txt_evaluation_name, "老张肉铺");
        assertEquals("上门自提", text(row(lv, zhang), R.id.txt_evaluation_type));
        // Measured from the location set at the start, this favourite is 5.1km away; its type
        // matches the "1" passed to its goods screen.
        assertEquals("5.1km", text(row(lv, zhang), R.id.txt_location));
        tapRow(lv, zhang);
        store = waitForTop(StoreGoodFragment.class);
        assertEquals("1", store.getArguments().getString("type"));
        waitForRows(list(store), 2);
        // Waits for the goods and pending work so that the favourite state is known before the
        // second tap. That tap removes the favourite and brings back the addcollect icon.
        settle();
        click(store, R.id.imgAddCollect);
        waitFor(() -> "已取消收藏".equals(lastToast()));
        assertEquals(R.drawable.addcollect, collectIcon(store));
    }

    @Test
    public void storeInfoPopupCallsTheStore() {
        start();
        StoreGoodFragment store = openStore("青石桥市场", "青石桥鲜蔬行");
        ListView lv = list(store);
        // Before anything is picked, the store lists all three goods.
        assertEquals(3, rows(lv));
        View cabbage = row(lv, rowOf(lv, R.id.txtItemName, "白菜"));
        // A good on offer shows a different price label from one at its unit price.
        assertEquals("特价:", text(cabbage, R.id.priceName));
        assertEquals("￥0.98", text(cabbage, R.id.txtPrice1));
        assertEquals("单价:", text(row(lv, rowOf(lv, R.id.txtItemName, "土豆")), R.id.priceName));

        click(store, R.id.txtShowStoreDelite);
        // The store info popup is taken from the application's shadow; its phone row starts an
        // ACTION_CALL intent.
        PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View info = pop.getContentView();
        assertEquals("青石桥鲜蔬行", text(info, R.id.etStroeName));
        assertEquals("李明", text(info, R.id.etContentName));
        assertEquals("青石桥市场A区12号", text(info, R.id.etAddress));
        info.findViewById(R.id.layoutPhone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:13900000011", call.getDataString());
    }

    @Test
    public void pickQuantitiesViewImageAndSearchInStore() {
        start();
        StoreGoodFragment store = openStore("青石桥市场", "青石桥鲜蔬行");
        ListView lv = list(store);
        // The row index is shifted by 2 to reach the product's position in the ListView, and its
        // stock is read from that ProductModel.
        int stock = ((ProductModel) lv.getItemAtPosition(2 + rowOf(lv, R.id.txtItemName, "白菜"))).mProductMount;
        pick(store, "白菜");
        // Picking moves the good into the header, so the list drops from 3 rows to 2 and the count
        // of chosen kinds reads 1.
        assertEquals(2, rows(lv));
        assertEquals("1种", text(store.getView(), R.id.textChooseMun));
        View chosen = chosen(store, "白菜");
        chosen.findViewById(R.id.btnAdd).performClick();
        assertEquals("2", text(chosen, R.id.txtNumChange));
        ((TextView) chosen.findViewById(R.id.txtNumChange)).setText(String.valueOf(stock + 1));
        idleFor(0);
        assertEquals("库存量不足请与小贩联系", lastToast());
        assertEquals(String.valueOf(stock), text(chosen, R.id.txtNumChange));
        ((TextView) chosen.findViewById(R.id.txtNumChange)).setText("1");
        chosen.findViewById(R.id.btnSub).performClick();
        idleFor(0);
        assertEquals("产品数量小于1，该产品将被删除！", lastToast());
        assertEquals("0种", text(store.getView(), R.id.textChooseMun));
        assertEquals(3, rows(lv));

        row(lv, rowOf(lv, R.id.txtItemName, "西红柿")).findViewById(R.id.image).performClick();
        ShowProductImgFragment image = waitForTop(ShowProductImgFragment.class);
        // Tapping the enlarged image closes the viewer and returns to the store.
        click(image, R.id.imgProduct);
        waitForTop(StoreGoodFragment.class);

        click(store, R.id.imgGoodSearch);
        SearchStoreGoodFragment search = waitForTop(SearchStoreGoodFragment.class);
        ListView found = list(search);
        // An empty search lists all three goods. A query that matches nothing shows the empty
        // layout, and a partial name narrows the list to one.
        assertEquals(3, rows(found));
        type(search, R.id.editSearch, "xyz");
        assertEquals(View.VISIBLE, view(search, R.id.storeCollectLayout2).getVisibility());
        type(search, R.id.editSearch, "土");
        idleFor(0);
        assertEquals(1, rows(found));
        // Adding from a search result closes the search and picks that good in the store with
        // quantity 1.
        row(found, 0).findViewById(R.id.btnAdd).performClick();
        waitForTop(StoreGoodFragment.class);
        assertEquals("1种", text(store.getView(), R.id.textChooseMun));
        assertEquals("1", text(chosen(store, "土豆"), R.id.txtNumChange));
        assertEquals(2, rows(lv));
    }

    @Test
    public void searchesLeftWithoutChoosingAddNothing() {
        start();
        StoreGoodFragment store = openStore("青石桥市场", "青石桥鲜蔬行");
        // The search is opened and left twice without choosing anything; later, one add from a
        // search must still count as a single kind.
        for (int i = 0; i < 2; i++) {
            click(store, R.id.imgGoodSearch);
            waitForTop(SearchStoreGoodFragment.class);
            activity.onBackPressed();
            waitForTop(StoreGoodFragment.class);
        }
        // Leaves the store and its circle, then opens the store afresh.
        activity.onBackPressed();
        activity.onBackPressed();
        store = openStore("青石桥市场", "青石桥鲜蔬行");
        click(store, R.id.imgGoodSearch);
        SearchStoreGoodFragment search = waitForTop(SearchStoreGoodFragment.class);
        type(search, R.id.editSearch, "土");
        row(list(search), 0).findViewById(R.id.btnAdd).performClick();
        waitForTop(StoreGoodFragment.class);
        assertEquals("1种", text(store.getView(), R.id.textChooseMun));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void guestShopCarIsKeptOnTheDevice() {
        start();
        StoreGoodFragment store = openStore("青石桥市场", "青石桥鲜蔬行");
        // Adding with nothing picked only shows a toast and stays on the store.
        click(store, R.id.btnAddToShopCar);
        assertEquals("未选择商品！", lastToast());
        pick(store, "白菜");
        pick(store, "土豆");
        // One more tap raises the second good to 2, while the first stays at 1.
        chosen(store, "土豆").findViewById(R.id.btnAdd).performClick();
        click(store, R.id.btnAddToShopCar);

        waitForTop(MainFragment.class);
        // The car page is index 2 of the main pager, and its first radio button is checked.
        assertEquals(2, ((ViewPager) view(main(), R.id.viewPager)).getCurrentItem());
        assertTrue(((RadioButton) view(main().getFragments().get(2), R.id.button_one)).isChecked());
        // For a guest, the car is kept in the data cache as a list with one entry per store. Here
        // that is one store holding the two goods, with 102 at count 2.
        List<OrderModel> car = (List<OrderModel>) App.getInstance().getDataCacheService().get("ShopCarList_Home");
        assertEquals(1, car.size());
        assertEquals("青石桥鲜蔬行", car.get(0).mStoreModel.mStoreName);
        assertEquals(2, car.get(0).mProductModels.size());
        assertEquals(2, product(car, "102").mProductNum);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loggedInShopCarIsKeptOnTheServer() {
        start();
        login();
        StoreGoodFragment store = openStore("青石桥市场", "青石桥鲜蔬行");
        pick(store, "白菜");
        View chosen = chosen(store, "白菜");
        // Two taps after the pick raise the good from 1 to 3.
        chosen.findViewById(R.id.btnAdd).performClick();
        chosen.findViewById(R.id.btnAdd).performClick();
        click(store, R.id.btnAddToShopCar);

        waitFor(() -> "已加入购物车".equals(lastToast()));
        waitForTop(MainFragment.class);
        assertEquals(2, ((ViewPager) view(main(), R.id.viewPager)).getCurrentItem());
        // The logged-in car reaches the cache only after the server answers, so the test polls
        // until the entry holds product 101.
        waitFor(() -> {
            List<OrderModel> car = (List<OrderModel>) App.getInstance().getDataCacheService().get("ShopCarList_Home");
            return car != null && car.size() == 1 && product(car, "101") != null;
        });
        List<OrderModel> car = (List<OrderModel>) App.getInstance().getDataCacheService().get("ShopCarList_Home");
        ProductModel cabbage = product(car, "101");
        assertEquals(3, cabbage.mProductNum);
        // A shop-car id taken from the server marks the line as stored there.
        assertFalse(cabbage.mShopCarId.isEmpty());
    }

    private int collectIcon(StoreGoodFragment store) {
        // Reads which drawable resource the favourite icon was last set from.
        return shadowOf(((ImageView) view(store, R.id.imgAddCollect)).getDrawable()).getCreatedFromResId();
    }

    private void pick(StoreGoodFragment store, String name) {
        ListView lv = list(store);
        row(lv, rowOf(lv, R.id.txtItemName, name)).findViewById(R.id.btnAdd).performClick();
        // Lets posted list updates run so the header and rows are current for the caller.
        idleFor(0);
    }

    /** The chosen goods' row in the store's header. */
    private View chosen(StoreGoodFragment store, String name) {
        ListView lv = list(store);
        ViewGroup header = (ViewGroup) lv.getAdapter().getView(0, null, lv);
        for (int i = 1; i < header.getChildCount(); i++) {
            if (name.equals(text(header.getChildAt(i), R.id.txtItemName))) {
                return header.getChildAt(i);
            }
        }
        fail("not chosen: " + name);
        return null;
    }

    /**
     * Searches every store's goods and returns the first with this tmerid, or null when none has
     * it.
     */
    private static ProductModel product(List<OrderModel> car, String tmerid) {
        for (OrderModel order : car) {
            for (ProductModel p : order.mProductModels) {
                if (tmerid.equals(p.mTmerID)) {
                    return p;
                }
            }
        }
        return null;
    }
}
