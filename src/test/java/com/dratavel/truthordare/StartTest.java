package com.dratavel.truthordare;

import android.view.View;

import com.dratavel.truthordare.Fragments.SpinFragment;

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
}
