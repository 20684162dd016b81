/*
 * Shows six bottle pages in a swipeable pager with left and right arrow buttons, and stores the
 * chosen bottle through UserDataManager. onCreateView wires the arrows, fills the adapter with
 * SingleBottleFragment pages indexed 0 to 5, adds a scaling page transformer, then restores the
 * stored selection. Each page change, whether from a swipe or an arrow tap, goes through
 * onPageSelected, which saves the position as the bottle id and dims the arrow at either end. The
 * page position and the saved id are the same number, so the order in which pages are added fixes
 * what each id means.
 */
package com.dratavel.truthordare.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.ThirdParty.CustomViewPager.CustomViewPager;
import com.dratavel.truthordare.Utils.FragmentLifecycle;

import java.util.ArrayList;
import java.util.List;

public class BottlesFragment extends Fragment implements FragmentLifecycle{

    View rootView;
    CustomViewPager bottleViewPager;
    Adapter adapter;
    UserDataManager userDataManager;
    ImageView leftButton, rightButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bottle_fragment, container, false);
        bottleViewPager = rootView.findViewById(R.id.bottleViewPager);
        userDataManager = UserDataManager.getInstance(getActivity());
        leftButton = rootView.findViewById(R.id.leftBottleButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only moves the pager; saving the bottle and dimming the arrows happen afterwards
                // in onPageSelected, not here.
                bottleViewPager.setCurrentItem(bottleViewPager.getCurrentItem() - 1);
                if(userDataManager.isSoundEffectsEnabled()){
                    userDataManager.playSound(R.raw.tick,getContext());
                }
            }
        });
        rightButton = rootView.findViewById(R.id.rightBottleButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bottleViewPager.setCurrentItem(bottleViewPager.getCurrentItem() + 1);
                if(userDataManager.isSoundEffectsEnabled()) {
                    userDataManager.playSound(R.raw.tick, getContext());
                }
            }
        });
        bottleViewPager.setPagingEnabled(true);
        bottleViewPager.setOffscreenPageLimit(0);

        //region Setting Up The BottleViewPager
        SingleBottleFragment scotch = SingleBottleFragment.newInstance(0);
        SingleBottleFragment wine = SingleBottleFragment.newInstance(1);
        SingleBottleFragment champagne = SingleBottleFragment.newInstance(2);
        SingleBottleFragment baby = SingleBottleFragment.newInstance(3);
        SingleBottleFragment beer = SingleBottleFragment.newInstance(4);
        SingleBottleFragment water = SingleBottleFragment.newInstance(5);

        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(scotch);
        adapter.addFragment(wine);
        adapter.addFragment(champagne);
        adapter.addFragment(baby);
        adapter.addFragment(beer);
        adapter.addFragment(water);

        bottleViewPager.setAdapter(adapter);

        bottleViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Maps distance from the centre to size: position 0 gives 1 and scale 1.0, a
                // neighbour at 1 or -1 gives 0 and scale 0.5, and position 0.5 gives 0.5 and scale
                // 0.75.
                float normalizedPosition = Math.abs(Math.abs(position) - 1);
                page.setScaleX(normalizedPosition / 2 + 0.5f);
                page.setScaleY(normalizedPosition / 2 + 0.5f);
            }
        });
        //endregion
        bottleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                saveBottleWithIndex(position);
                setupSideButtonsVisibilityForPosition(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Restores the saved bottle; the visibility call after it is needed because the page
        // listener fires only when the item actually changes, which for example does not happen
        // when the saved id is 0.
        bottleViewPager.setCurrentItem(userDataManager.selectedBottleId());
        setupSideButtonsVisibilityForPosition(userDataManager.selectedBottleId());
        return rootView;
    }

    /**
     * Both FragmentLifecycle hooks are required by the interface and do nothing here.
     */
    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

    }

    /**
     * Resets both arrows to full opacity first so a dim left over from an end page is cleared,
     * then half-fades the left arrow on page 0 or the right arrow on the last page, which is 5
     * with six bottles. With a single page only the left arrow would dim, since the two checks
     * exclude each other.
     */
    private void setupSideButtonsVisibilityForPosition(int position){
        leftButton.setAlpha(1f);
        rightButton.setAlpha(1f);
        if(position == 0){
            leftButton.setAlpha(0.5f);
        } else if(position == adapter.mFragments.size() - 1){
            rightButton.setAlpha(0.5f);
        }
    }

    private void saveBottleWithIndex(int position){
        userDataManager.setSelectedBottleId(position,getContext());
    }

    /**
     * Keeps pages in the order they were added; getItem casts each one to SingleBottleFragment, so
     * adding any other fragment type fails with a ClassCastException when that page is requested.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return (SingleBottleFragment) mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
