/*
 * Robolectric test of the home advertising banner. It builds MainActivity, waits for the main
 * fragment and the banner pager with its two loaded images. It then steps the clock to check that
 * the banner advances page by page, wraps around, and stays still while the activity is paused.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.daltalia.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home banner. */
public class HomeTest extends BrowseTestBase {

    @Test
    public void bannerShowsTheAdsAndScrollsOnlyWhileResumed() {
        // Turns off the guide so that startup leads to the main screen.
        App.getInstance().getUserService().setShowGuide(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets startup work scheduled on the looper run before the main screen is looked up.
        idleFor(2100);
        waitFor(() -> main() != null);
        final ViewPager pager = (ViewPager) view(home(), R.id.advViewpager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals(0, pager.getCurrentItem());

        // Each 4100 ms step covers one advance. With two pages the banner goes to 1 and then wraps
        // back to 0.
        idleFor(4100);
        assertEquals(1, pager.getCurrentItem());
        idleFor(4100);
        assertEquals(0, pager.getCurrentItem());

        controller.pause();
        // Ten seconds paused is longer than two advance intervals, yet the page stays at 0.
        idleFor(10000);
        assertEquals(0, pager.getCurrentItem());
        controller.resume();
        idleFor(4100);
        assertEquals(1, pager.getCurrentItem());
    }
}
