/*
 * Shows up to eight native ads as round bubbles over a darkened backdrop, popping them in one by
 * one and wobbling them until the user taps the backdrop. Opening fades in the backdrop, and the
 * start of that fade starts a 100 ms Timer that reveals the next bubble on each tick through
 * animateSingleBubble. When every bubble is shown, the timer stops and a backdrop tap is armed. A
 * tap runs dismiss, which resets the shared nextBubbleIndex and starts a second timer that shrinks
 * the bubbles in the same order, then fades the backdrop out and pops the back stack. Tapping a
 * bubble sends that ad's impression and click.
 */
package com.dratavel.truthordare.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MoreAppsFragment extends Fragment {

    View rootView;
    private UserDataManager userDataManager;

    private RelativeLayout moreAppsSemiBlackShowBg;
    /**
     * One cursor serves both timers: it counts up through bubbleViewsArray while the bubbles open,
     * and dismiss resets it to 0 for the closing pass.
     */
    private int nextBubbleIndex;
    /**
     * The first list holds all eight bubble views from the layout. bubbleViewsArray holds only the
     * first N of them, one per ad, and is the list the animations walk.
     */
    private ArrayList<CircleImageView> initialBubbleViewsArray = new ArrayList<>();
    private ArrayList<CircleImageView> bubbleViewsArray = new ArrayList<>();

    /**
     * The same field holds the opening timer and then the closing timer; each pass cancels its own
     * timer once the index runs past the end.
     */
    private Timer animationTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.more_apps_fragment, container, false);

        userDataManager = UserDataManager.getInstance(getActivity());

        moreAppsSemiBlackShowBg = rootView.findViewById(R.id.moreAppsSemiBlackShowBg);

        animateBubbleViews();

        return rootView;
    }

    private void animateBubbleViews() {
        // The backdrop takes no taps while bubbles are appearing, so dismiss cannot start before
        // the opening pass has finished.
        moreAppsSemiBlackShowBg.setOnClickListener(null);

        CircleImageView b1 = rootView.findViewById(R.id.bubble1);
        CircleImageView b2 = rootView.findViewById(R.id.bubble2);
        CircleImageView b3 = rootView.findViewById(R.id.bubble3);
        CircleImageView b4 = rootView.findViewById(R.id.bubble4);
        CircleImageView b5 = rootView.findViewById(R.id.bubble5);
        CircleImageView b6 = rootView.findViewById(R.id.bubble6);
        CircleImageView b7 = rootView.findViewById(R.id.bubble7);
        CircleImageView b8 = rootView.findViewById(R.id.bubble8);

        initialBubbleViewsArray.add(b1);
        initialBubbleViewsArray.add(b2);
        initialBubbleViewsArray.add(b3);
        initialBubbleViewsArray.add(b4);
        initialBubbleViewsArray.add(b5);
        initialBubbleViewsArray.add(b6);
        initialBubbleViewsArray.add(b7);
        initialBubbleViewsArray.add(b8);

        // Ads beyond the eighth get no bubble. With 11 ads, 8 bubbles are filled; with 3 ads,
        // bubbles 1 to 3 are filled and the rest stay as the layout set them.
        int maxNumberOfBubbles = 8;
        int maxCount = userDataManager.nativeAdsArray.size();

        if (maxCount > maxNumberOfBubbles) {
            maxCount = maxNumberOfBubbles;
        }

        for (int i = 0; i < maxCount; i++) {
            final NativeAdDetails nativeAd = userDataManager.nativeAdsArray.get(i);
            bubbleViewsArray.add(initialBubbleViewsArray.get(i));

            // Bubble i shows ad i's image. nativeAd and bubbleView are final locals, so each click
            // handler keeps its own ad.
            final CircleImageView bubbleView = bubbleViewsArray.get(i);
            bubbleView.setImageBitmap(nativeAd.getImageBitmap());
            bubbleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).trackAnalytics("More Apps", "More Apps In Play Bubble Press", null, "Spin");

                    // A tap does nothing while the shared nativeAdShowing flag on UserDataManager
                    // is true.
                    if (!userDataManager.nativeAdShowing) {
                        userDataManager.nativeAd = nativeAd;

                        if (userDataManager.nativeAd != null) {
                            userDataManager.nativeAdShowing = true;

                            nativeAd.sendImpression(getContext());
                            nativeAd.sendClick(getContext());

                            userDataManager.nativeAdShowing = false;
                        } else {
                            ((MainActivity)getActivity()).trackAnalytics("More Apps", "More Apps In Play Bubble Failed to load", null, "Spin");
                        }
                    }
                }
            });
        }

        // The bubble timer starts when the fade-in starts, not when it ends, so bubbles pop in
        // while the 300 ms fade is still running.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The Timer fires on a background thread every 100 ms, so bubble i appears about
                // i*100 ms after the fade-in starts. The index is advanced on that thread, and
                // the view work is posted to the UI thread.
                animationTimer = new Timer();
                animationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        animateSingleBubble();
                    }
                }, 0, 100);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        moreAppsSemiBlackShowBg.startAnimation(fadeInAnimation);
    }

    private void animateSingleBubble() {
        // This runs on the Timer thread: the index is read and advanced here, and only the view
        // changes are posted. Once every bubble is shown, the next tick cancels the timer and arms
        // the backdrop tap. With no ads, that happens on the first tick.
        if (nextBubbleIndex < bubbleViewsArray.size()) {
            final CircleImageView view = bubbleViewsArray.get(nextBubbleIndex++);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    // The bubble grows from 0 to full size about its centre over 300 ms, then the
                    // listener starts the wobble.
                    animateView(view, 0.0f, 1.0f, true);
                }
            });
        } else {
            animationTimer.cancel();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moreAppsSemiBlackShowBg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving with the back button while the bubbles open or close: the timer's steps need the
        // activity, so the timer ends with the view.
        if (animationTimer != null) {
            animationTimer.cancel();
        }
    }

    public void animateView(final View v, float startScale, float endScale, boolean setBubbleAnimation) {

        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(300);

        if (setBubbleAnimation) {

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bubble's position sets its wobble period, so the bubbles drift out of
                    // step: index 0 uses 2000 ms per swing and index 3 uses 3*150 + 2000 = 2450
                    // ms. Width and height swing in opposite directions between 0.95 and 1.05,
                    // reversing forever.
                    int index = bubbleViewsArray.indexOf(v);
                    AnimationSet as = new AnimationSet(true);
                    as.setFillEnabled(true);

                    ScaleAnimation scaleX = new ScaleAnimation(1.05f, 0.95f, 1f, 1f,
                            Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f);
                    scaleX.setDuration(index*150 + 2000);
                    scaleX.setRepeatMode(Animation.REVERSE);
                    scaleX.setRepeatCount(Animation.INFINITE);

                    ScaleAnimation scaleY = new ScaleAnimation(1f, 1f, 0.95f, 1.05f,
                            Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f);
                    scaleY.setDuration(index*150 + 2000);
                    scaleY.setRepeatMode(Animation.REVERSE);
                    scaleY.setRepeatCount(Animation.INFINITE);

                    as.addAnimation(scaleX);
                    as.addAnimation(scaleY);

                    v.startAnimation(as);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        v.startAnimation(anim);
    }

    private void dismiss() {
        // The reset makes the closing pass walk the bubbles from the first one. Removing the
        // listener stops a second tap from starting another close timer.
        nextBubbleIndex = 0;
        moreAppsSemiBlackShowBg.setOnClickListener(null);
        animateCloseBubbleViews();
    }

    private void animateCloseBubbleViews() {
        // Unlike the opening timer, each tick posts the whole step to the UI thread, so here the
        // index is read and advanced on that thread.
        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animateCloseSingleBubble();
                    }
                });
            }
        }, 0, 100);
    }

    private void animateCloseSingleBubble() {
        if (nextBubbleIndex < bubbleViewsArray.size()) {
            CircleImageView view = bubbleViewsArray.get(nextBubbleIndex++);
            view.setVisibility(View.VISIBLE);
            animateCloseView(view);
        } else {
            // Every bubble has started shrinking, so the timer stops. The backdrop then fades out
            // over 300 ms, is hidden, and the back stack is popped to leave this screen.
            animationTimer.cancel();

            moreAppsSemiBlackShowBg.setOnClickListener(null);

            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(300);
            fadeOutAnimation.setFillAfter(true);
            moreAppsSemiBlackShowBg.startAnimation(fadeOutAnimation);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    moreAppsSemiBlackShowBg.setVisibility(View.INVISIBLE);
                    getFragmentManager().popBackStack();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    private void animateCloseView(final View view) {
        // Clearing first stops the endless wobble. The shrink runs with no listener, so no new
        // wobble starts, and the bubble stays at scale 0 once it ends.
        view.clearAnimation();
        animateView(view, 1.0f, 0.0f, false);
    }
}
