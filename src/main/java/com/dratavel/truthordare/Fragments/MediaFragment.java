/*
 * Hosts a two-page media viewer: a grid of saved items on page 0 and a single-item view on page 1,
 * inside a pager whose swiping starts switched off. setupViewPager builds both pages and keeps
 * them in public fields. MediaGridFragment finds this fragment by the tag "media", reads those
 * fields to fill the single page, and moves the pager to page 1. Swiping is allowed only while
 * page 1 shows, so the user can swipe back to the grid. Returning to page 0 refreshes the grid's
 * empty-state view. Both pages live in the activity's fragment manager, so onDetach removes them.
 */
package com.dratavel.truthordare.Fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.ThirdParty.CustomViewPager.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class MediaFragment extends Fragment {

    View rootView;
    private DataManager dataManager;
    private UserDataManager userDataManager;
    public CustomViewPager viewPager;
    public MediaFragmentAdapter adapter;
    public MediaGridFragment mediaGridFragment;
    public SingleMediaFragment singleMediaFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_fragment, container, false);

        viewPager = rootView.findViewById(R.id.mediaViewPager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }
        dataManager = DataManager.getInstance(getActivity());
        userDataManager = UserDataManager.getInstance(getActivity());

        ImageView close = rootView.findViewById(R.id.mediaCloseButton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button pops the top entry of the activity's back stack rather than
                // removing this fragment directly, so this screen closes only if it is that top
                // entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        ((MainActivity) getActivity()).trackAnalyticsWithScreen("MediaVC");

        // The request goes through the activity, so its result arrives at the activity's
        // permission callback with request code 12, not at this fragment.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12);

        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The adapter was built on the activity's fragment manager, so its pages would stay there
        // after this fragment leaves. onDetach can run while the manager is still executing a
        // transaction or after the state is saved, so the removals are only queued; a manager
        // that is being destroyed drops them with its pages.
        getActivity().getSupportFragmentManager().beginTransaction().remove(mediaGridFragment).commitAllowingStateLoss();
        getActivity().getSupportFragmentManager().beginTransaction().remove(singleMediaFragment).commitAllowingStateLoss();
    }

    private void setupViewPager(final CustomViewPager viewPager) {
        // Swiping starts off because the pager opens on page 0, the grid, and page 1 is reached
        // only by setCurrentItem from a cell tap. With two pages, an offscreen limit of 1 keeps
        // both page views created, so the single page's image and video views exist before the
        // first tap fills them.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(1);

        // Page fragments and the adapter are created only when the fields are null, so a later
        // onCreateView on the same instance reuses them instead of building new ones.
        if (mediaGridFragment == null) {
            mediaGridFragment = new MediaGridFragment();
        }

        if (singleMediaFragment == null) {
            singleMediaFragment = new SingleMediaFragment();
        }

        // The order of the addFragment calls fixes the page positions: grid at 0, single item at
        // 1.
        if (adapter == null) {
            adapter = new MediaFragmentAdapter(getActivity().getSupportFragmentManager());

            adapter.addFragment(mediaGridFragment);
            adapter.addFragment(singleMediaFragment);
        }

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Back on the grid, swiping is locked again and the empty-state view is
                // re-evaluated against the current item count.
                if (position == 0) {
                    viewPager.setPagingEnabled(false);
                    mediaGridFragment.setupNoMediaImageView();
                } else {
                    viewPager.setPagingEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering uses MoveAnimation.UP and leaving uses MoveAnimation.DOWN, each 300 ms; transit
        // and nextAnim are ignored.
        return enter ? MoveAnimation.create(MoveAnimation.UP, enter, 300) : MoveAnimation.create(MoveAnimation.DOWN, enter,  300);
    }

    private static AnimationSet getAnimation(int fromY, int toY) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setInterpolator(new AnticipateOvershootInterpolator());

        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setDuration(700);
        animationSet.addAnimation(animation);

        return animationSet;
    }

    /**
     * Serves a fixed list of prebuilt fragments: getItem returns the stored instance for a
     * position instead of creating one, and getCount is the list size, two here. Fragments must be
     * added before the adapter is set on the pager.
     */
    static class MediaFragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public MediaFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
