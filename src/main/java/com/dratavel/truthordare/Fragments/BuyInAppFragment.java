/*
 * Shows an animated purchase dialog over the screen: a dark backdrop fades in, the content panel
 * slides down from above, then particles and the close button appear. The mode field chooses
 * between a remove-ads layout with the unlimited-tasks button collapsed and a limit-reached layout
 * with both buy buttons. Both buy buttons hand the purchase to the hosting MainActivity's billing
 * object, and a local "iapProductPurchased" broadcast closes the dialog. Closing runs the entry
 * steps in reverse and ends by popping the back stack, so the fragment must be added with a back
 * stack entry and hosted by MainActivity.
 */
package com.dratavel.truthordare.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.Utils.TODUtils;

/**
 * Description: Dialog prompting the user to buy an in-app upgrade.
 */

public class BuyInAppFragment extends Fragment {

    /**
     * Must be set before the view is created, since setVisualContent reads it in onCreateView. It
     * holds a BuyInAppMode intValue, and is kept in the saved state when the fragment is rebuilt.
     */
    public int mode;

    View rootView;
    private ImageView mainImageView,closeButton;
    private TextView textLabel,buyButton,buyUnlimitedButton;
    private RelativeLayout semiBlackShowBg;
    private LinearLayout buyInAppContainerView;
    private FrameLayout hookView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.buy_in_app_fragment, container, false);
        // A recreated fragment starts with mode 0, so the saved value is read back here before
        // setVisualContent uses it.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
        }
        // Must run before the animations below, because it looks up semiBlackShowBg,
        // buyInAppContainerView, closeButton and hookView, which stay null until then.
        setVisualContent();

        // First step of the entry: the backdrop fades in over 300 ms and keeps full opacity
        // afterwards because of setFillAfter.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        //Show the view
                        int parentHeight = rootView.getHeight();
                        Animation slideInAnimation = getAnimation(-parentHeight, 0);
                        // The panel is made visible at the moment its slide starts from above the
                        // screen.
                        buyInAppContainerView.setVisibility(View.VISIBLE);
                        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {//Buy in app animation ended
                                // hookView is made fully opaque before MainActivity attaches
                                // particles to it.
                                hookView.setAlpha(1);

                                //Show particles when animation has ended
                                Handler handler = new Handler();
                                // The 100 ms delay lets the panel settle after its overshoot
                                // before the particles are added to hookView.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity)getActivity()).showParticlesOnView(hookView);                                    }
                                }, 100);

                                //Show close button
                                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                                // The close button fades in over 700 ms and keeps full opacity
                                // afterwards.
                                fadeInAnimation.setDuration(700);
                                fadeInAnimation.setFillAfter(true);
                                closeButton.startAnimation(fadeInAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        buyInAppContainerView.startAnimation(slideInAnimation);
                    }
                };
                // Posts the slide to the main thread's queue so it starts after the current
                // animation callback has returned.
                new Handler(Looper.getMainLooper()).post(r);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Starts the entry chain; every later step is launched from the previous step's
        // onAnimationEnd callback.
        semiBlackShowBg.startAnimation(fadeInAnimation);
        // Unregistered in dismiss and when the view is destroyed. Any purchase broadcast closes
        // the dialog, whatever product it names.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(iapProductPurchased, new IntentFilter("iapProductPurchased"));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "mode" key that onCreateView reads back.
        outState.putInt("mode", mode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The back button removes the dialog without dismiss.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
    }

    //region Purchase Handling
    private BroadcastReceiver iapProductPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the same animated exit as a tap on the backdrop.
            dismiss();
        }
    };
    //endregion
    //region Set Visual Content
    private void setVisualContent() {
        mainImageView = rootView.findViewById(R.id.mainImageView);
        textLabel = rootView.findViewById(R.id.textLabel);
        buyButton = rootView.findViewById(R.id.buyButton);
        semiBlackShowBg = rootView.findViewById(R.id.buyInAppsemiBlackShowBg);
        buyInAppContainerView = rootView.findViewById(R.id.buyInAppContainerView);
        closeButton = rootView.findViewById(R.id.closeButton);
        hookView = rootView.findViewById(R.id.buy_background_hook);
        buyUnlimitedButton = rootView.findViewById(R.id.buyUnlimitedBuyButton);

        // Mode 0 (full version) collapses the unlimited-tasks button to zero height and uses the
        // remove-ads text; any other value, including 1, takes the limit-reached branch with both
        // buttons.
        if(mode == BuyInAppMode.BuyInAppModeFullVersion.intValue) { //Only show this button in task mode
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buyUnlimitedButton.getLayoutParams();
            layoutParams.height = 0;
            buyUnlimitedButton.setLayoutParams(layoutParams);
            textLabel.setText(getResources().getString(R.string.kRemoveAdsText).toUpperCase());
            // Languages not listed keep the layout's text size; the 10, 11 and 13 values use
            // setTextSize's default scaled-pixel unit.
            if(TODUtils.getCurrentLanguageName(getActivity()).equals("Russian")){
                textLabel.setTextSize(10.f);
            } else if(TODUtils.getCurrentLanguageName(getActivity()).equals("German") || TODUtils.getCurrentLanguageName(getActivity()).equals("Spanish")) {
                textLabel.setTextSize(11.f);
            } else if(TODUtils.getCurrentLanguageName(getActivity()).equals("Italian")){
                textLabel.setTextSize(13.f);
            }
        } else{

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textLabel.getLayoutParams();
            // Converts 20 dp to pixels with rounding: at density 2.0, 20 * 2.0 + 0.5 = 40.5, which
            // the cast truncates to 40 px; at density 1.5 it gives 30.5 and so 30 px.
            float scale = getContext().getResources().getDisplayMetrics().density;
            int pixels = (int) (20 * scale + 0.5f);
            layoutParams.rightMargin = pixels;
            layoutParams.leftMargin = pixels;
            textLabel.setLayoutParams(layoutParams);

            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,11.f);
            textLabel.setText(getResources().getString(R.string.kLimitReachedText).toUpperCase());
        }
        // The wink frames are set as the image's background and then started through a cast to
        // AnimationDrawable, so that drawable resource must be an animation list.
        mainImageView.setBackgroundResource(R.drawable.wink_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) mainImageView.getBackground();
        frameAnimation.start();

        //Add tap gesture to dismiss the screen
        semiBlackShowBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        DataManager dataManager = DataManager.getInstance(getActivity());
        // The buy label comes from DataManager's store settings when that field is set, and falls
        // back to the local string when it is null.
        String buttonText = dataManager.storeSettingsObject.buyUpgradeButtonText != null ? dataManager.storeSettingsObject.buyUpgradeButtonText : getResources().getString(R.string.kRemoveAdsBuyButtonText);
        buyButton.setText(buttonText);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyButtonDidPress();
            }
        });

        buyUnlimitedButton.setText(getResources().getString(R.string.kBuyUnlimitedTasksButtonText));
        buyUnlimitedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyUnlimitedButtonDidPress();
            }
        });
    }
    //endregion

    //region Button Handling
    private void buyButtonDidPress(){
        ((MainActivity)getActivity()).trackAnalytics("Button press","Buy InApp button (dialog)",null,"BuyInApp");
        ((MainActivity)getActivity()).bp.purchase(getActivity(),"com.samplestudio.truthordare.full_version");
    }
    /**
     * Same flow as the buy button but for the unlimited-tasks product; the dialog stays open until
     * the purchase broadcast arrives.
     */
    private void buyUnlimitedButtonDidPress(){
        ((MainActivity)getActivity()).trackAnalytics("Button press","UNLIMITED TASKS (tasks dialog)",null, "BuyInApp");
        ((MainActivity)getActivity()).bp.purchase(getActivity(),"com.samplestudio.truthordare.unlimited_tasks");
    }
    //endregion

    private void dismiss(){
        // Unregister first so a purchase broadcast arriving during the exit animation cannot start
        // another dismiss, and clear the backdrop tap for a second tap.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
        semiBlackShowBg.setOnClickListener(null);
        ((MainActivity)getActivity()).fadeOutParticlesFromView(hookView);

        // First exit step: the close button fades out in 100 ms, and each later step starts from
        // the previous step's end callback, mirroring the entry in reverse.
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(100);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Close button fade out ended
                int parentHeight = rootView.getHeight();
                // Slides the panel from its resting place to minus the root height, fully above
                // the screen, and fill-after keeps it there.
                Animation slideOutAnimation = getAnimation(0,-parentHeight);
                buyInAppContainerView.setVisibility(View.VISIBLE);
                slideOutAnimation.setFillAfter(true);
                buyInAppContainerView.startAnimation(slideOutAnimation);
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //Buy in app animation end - we can dismiss safely
                        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        // The backdrop fades out over 300 ms, the same time as its fade-in.
                        fadeOutAnimation.setDuration(300);
                        fadeOutAnimation.setFillAfter(true);
                        semiBlackShowBg.startAnimation(fadeOutAnimation);
                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {//Dismiss dialog
                                // Both views are hidden before the fragment manager's top back
                                // stack entry is popped to remove the dialog.
                                buyInAppContainerView.setVisibility(View.INVISIBLE);
                                semiBlackShowBg.setVisibility(View.INVISIBLE);
                                getFragmentManager().popBackStack();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        closeButton.startAnimation(fadeOutAnimation);
    }

    //region Animations
    private static AnimationSet getAnimation(int from, int to) {
        // Builds a 700 ms vertical slide from y offset from to y offset to, both in pixels, with
        // an anticipate-overshoot curve that pulls back slightly first and passes the end before
        // settling; the set shares that interpolator with the translate.
        AnimationSet as = new AnimationSet(true);
        as.setFillEnabled(true);

        Animation translate = null;
        as.setInterpolator(new AnticipateOvershootInterpolator());
        translate = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, from, Animation.ABSOLUTE, to);
        translate.setDuration(700);
        as.addAnimation(translate);

        return as;
    }
    //endregion

    public enum BuyInAppMode{
        /**
         * intValue is the number stored in mode and compared in setVisualContent; toString returns
         * the stored name, which here is the same text as the constant's own name.
         */
        BuyInAppModeFullVersion("BuyInAppModeFullVersion", 0),BuyInAppModeUnlimitedTasks("BuyInAppModeUnlimitedTasks", 1);

        public int intValue;
        public String stringValue;

        BuyInAppMode(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
