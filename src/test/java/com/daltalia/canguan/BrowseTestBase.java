package com.daltalia.canguan;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.HomeFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.store.StoreFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.canguan.view.store.StoreListRecentFragment;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the browsing screens (home, search, stores): list rows as the adapters build them,
 * row taps, and the way to a store through the store tab.
 */
public abstract class BrowseTestBase extends AppTestBase {

    @After
    public void resetLocation() {
        App.longitude = 0;
        App.latitude = 0;
    }

    protected HomeFragment home() {
        return (HomeFragment) main().getFragments().get(0);
    }

    /** Taps a home shortcut and waits for the screen it opens. */
    protected <T extends Fragment> T fromHome(int id, Class<T> c) {
        waitForTop(MainFragment.class);
        click(home(), id);
        return waitForTop(c);
    }

    protected ListView list(Fragment f) {
        return (ListView) view(f, R.id.listView);
    }

    /** The rows of the list's own adapter (no header or footer). */
    protected int rows(ListView lv) {
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    protected void waitForRows(final ListView lv, final int n) {
        waitFor(() -> rows(lv) == n);
    }

    /** The view of data row i, as the list shows it. */
    protected View row(ListView lv, int i) {
        int position = lv.getHeaderViewsCount() + i;
        return lv.getAdapter().getView(position, null, lv);
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The index of the data row whose text view id shows text. */
    protected int rowOf(ListView lv, int id, String text) {
        for (int i = 0; i < rows(lv); i++) {
            if (text.equals(text(row(lv, i), id))) {
                return i;
            }
        }
        fail("no row " + text);
        return -1;
    }

    protected void tapRow(ListView lv, int i) {
        int position = lv.getHeaderViewsCount() + i;
        lv.performItemClick(row(lv, i), position, lv.getItemIdAtPosition(position));
        idleFor(0);
    }

    /** The added fragment of class c (e.g. a pager's page). */
    protected <T extends Fragment> T added(Class<T> c) {
        idleFor(0);
        List<Fragment> all = new ArrayList<>(fm().getFragments());
        all.addAll(top().getChildFragmentManager().getFragments()); // the top screen's own pages
        for (Fragment f : all) {
            if (c.isInstance(f) && f.isAdded()) {
                return c.cast(f);
            }
        }
        fail("no " + c.getSimpleName());
        return null;
    }

    /** Store tab → circle → store list tab 0 → store. */
    protected StoreGoodFragment openStore(String circle, String store) {
        waitForTop(MainFragment.class);
        click(main(), R.id.tabStore);
        ListView circles = list(main().getFragments().get(1));
        waitForRows(circles, 3);
        tapRow(circles, rowOf(circles, R.id.txtName, circle));
        waitForTop(StoreFragment.class);
        ListView lv = list(added(StoreListRecentFragment.class));
        waitFor(() -> rows(lv) > 0);
        tapRow(lv, rowOf(lv, R.id.txt_evaluation_name, store));
        final StoreGoodFragment goods = waitForTop(StoreGoodFragment.class);
        waitFor(() -> rows(list(goods)) > 0 && view(goods, R.id.progressBar).getVisibility() == View.GONE);
        settle();
        return goods;
    }
}
