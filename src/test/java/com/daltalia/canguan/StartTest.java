/*
 * Launch tests of MainActivity. A first run built directly shows the guide, start() reaches
 * MainFragment with five tabs and no user logged in, and destroying the activity during the
 * welcome wait must leave nothing to open later.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltalia.App;
import com.daltalia.canguan.view.GuideFragment;
import com.daltalia.canguan.view.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsTheGuideThenMain() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main looper 2100 ms ahead, so that delayed work posted at launch has run.
		idleFor(2100);
		assertTrue(top() instanceof GuideFragment);
	}

	@Test
	public void laterRunsShowMainWithFiveTabs() {
		start();
		MainFragment main = waitForTop(MainFragment.class);
		assertEquals(5, main.getFragments().size());
		assertTrue(fm().findFragmentByTag(MainFragment.Tag) == main);
		assertTrue(!App.getInstance().getUserService().isLogin());
	}

	@Test
	public void closingTheAppOnTheWelcomeScreenOpensNothingLater() {
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// Passes as long as running the delayed work after the activity is destroyed throws
		// nothing.
		idleFor(2100);
	}
}
