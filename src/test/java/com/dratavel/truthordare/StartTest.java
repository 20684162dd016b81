/*
 * Robolectric checks on the main activity after startGame(): the first screen and tab switching,
 * rebuilding pages of the outer ViewPager, and a second launch after the first activity is
 * destroyed. Each test starts its own game, so none depends on another's state.
 */
package com.dratavel.truthordare;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dratavel.truthordare.Fragments.SpinFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTestBase {

    @Test
    public void gameStartsOnSpinAndEveryTabCanBeSelected() {
        startGame();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(activity.spinFragment.isVisible());
        assertEquals(View.VISIBLE, activity.tabbar.getVisibility());
        assertEquals(5, activity.tabbar.getChildCount());
        // Visits tabs out of order and ends on 0, so every click changes page; after each one the
        // pager, the activity's currentPosition and the tab bar must agree.
        for (int tab : new int[]{1, 2, 3, 4, 0}) {
            activity.tabbar.getChildAt(tab).performClick();
            idle();
            assertEquals(tab, activity.viewPager.getCurrentItem());
            assertEquals(tab, activity.currentPosition);
            assertEquals(tab, activity.tabbar.getSelectedTab());
        }
        assertTrue(activity.findViewById(R.id.custom_fragment_container) != null);
        assertTrue(activity.spinFragment instanceof SpinFragment);
    }

    @Test
    public void aRebuiltTabShowsItsInnerPagesAgain() {
        startGame();
        for (int tab : new int[]{1, 3}) {
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
            // this finds the live Bottles page (1) and Tasks page (3).
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab);
            // Detaching and attaching with commitNow tears down and rebuilds the page's view at
            // once, so the inner pager found below belongs to the new view and must be filled
            // again.
            activity.getSupportFragmentManager().beginTransaction().detach(page).attach(page).commitNow();
            idle();
            ViewPager inner = page.getView().findViewById(tab == 1 ? R.id.bottleViewPager : R.id.viewpager);
            assertTrue(inner.getChildCount() > 0);
        }
        tab(1);
        // After the rebuild, the bottle pager must still open on item 1, not item 0.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.bottleViewPager)).getCurrentItem());
    }

    @Test
    public void aClosedGameLeavesNoScreenListeningToPurchases() {
        startGame();
        // Ends the first activity fully; the purchase below must then reach the settings screen of
        // the second activity.
        controller.pause().stop().destroy();
        startGame();
        tab(4);
        UserDataManager.getInstance(activity).userBoughtProductWithType(DataManager.ProductType.ProductTypeRemoveAds, activity);
        activity.onProductPurchased("com.example.truthordare.remove_ads", null);
        idle();
        View list = activity.findViewById(R.id.settingsScrollView);
        // The remove-ads purchase must reach the live settings screen, whose scroll view then gets
        // a bottom margin equal to the tab bar's height.
        assertEquals(activity.tabbar.getLayoutParams().height, ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).bottomMargin);
    }
}
