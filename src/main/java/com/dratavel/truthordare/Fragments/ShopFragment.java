/*
 * Shows an overlay store with two tabs that share one RecyclerView grid: the coins tab lists
 * reward objects that earn credits, and the other tab lists products bought with them.
 * onCreateView fades in a dim background, slides the panel in and registers three local broadcast
 * receivers. dismiss runs these steps in reverse, pops the back stack and reports the last
 * purchase to the static delegate. Cell taps go to per-type handlers that update UserDataManager
 * first and then play a coin animation that moves the credits label toward the new total. Actions
 * that leave the app set a wait flag, which the applicationDidBecomeActive receiver checks on
 * return.
 */
package com.dratavel.truthordare.Fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManagerDelegate;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.RewardObject;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.Utils.TODUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as UserDataManagerDelegate so the user data manager can call timeBonusTimerDidTick and
 * adDidFinishPlaying. The fragment registers itself as that delegate only while the coins tab is
 * checked. It clears the registration in dismiss, when the coins tab is unchecked, and in
 * onDestroyView if it is still the registered delegate.
 */
public class ShopFragment extends Fragment  implements UserDataManagerDelegate{
    private RecyclerView mRecyclerView;
    /**
     * Replaced by a new ShopAdapter on every reloadAdapter, so any reference to it held elsewhere
     * can go stale after a tab switch or purchase.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Both managers are singletons fetched from the activity in onCreateView. They hold the
     * catalogue, the store settings, the user's credits and purchase flags that every handler
     * below reads and changes.
     */
    private DataManager dataManager;
    private UserDataManager userDataManager;
    /**
     * Only coinsTab has a change listener. Its checked state alone decides the data source in
     * currentDataSourceArray, the branch in onBindViewHolder and whether the native-ad receiver
     * reloads.
     */
    RadioButton shopTab;
    RadioButton coinsTab;
    /**
     * Set by the creator before onCreateView runs. An int field defaults to 0, which equals
     * ShopModeCoins.intValue, so a fragment whose mode is never set opens in coins mode.
     */
    public int mode;
    /**
     * Static, so it is shared by every ShopFragment instance and outlives each one. dismiss calls
     * it only when it is non-null.
     */
    public static ShopViewDelegate delegate;
    /**
     * Used as the coin animation amount for the offer wall reward in place of the reward's fixed
     * value. onCreateView sets it back to 0 each time the view is built.
     */
    public int offerWallEarnedAmmount;
    /**
     * Each wait flag pairs with a start time. The flag is set just before the user is sent out of
     * the app, and the applicationDidBecomeActive receiver clears it before judging the result, so
     * one return to the app is counted only once.
     */
    private boolean waitForUserToShareToInstagram;
    private Date instaTimeStart;
    private boolean waitForUserToRate;
    private boolean waitForUserToDownloadFreeGame;
    private Date downloadGameTimeStart;
    ImageView coinImageView;
    /**
     * A new Timer is created for every coin animation. animatingCoinsSum counts that timer's ticks
     * and is 0 between animations, because resetCoinAnimation sets it back to 0 when the timer is
     * cancelled.
     */
    Timer coinAnimationTimer;
    int animatingCoinsSum = 0;
    RelativeLayout shopMainContainer;
    TextView shopCloseButton;
    TextView creditsLabel;
    View shopContainerView;
    RelativeLayout semiBlackShowBg;
    View rootView;
    /**
     * In prizes mode, the product whose cell should shake once the panel has slid in. It is read
     * only in onCreateView.
     */
    public ProductObject product=null;
    /**
     * Adapter position of the cell to shake after the slide-in; -1 means none.
     */
    int indexPathToSelect = -1;
    /**
     * Kept in a field so that the buy button of the suggestion dialog reads the product that was
     * chosen when the dialog opened.
     */
    private ProductObject suggestedInAppProduct = null;
    /**
     * Reset to null on every onCreateView. It is set by a purchase with credits and by some in-app
     * purchase confirmations, and dismiss hands it to the delegate.
     */
    ProductObject lastPurchasedProduct;
    /**
     * Becomes true when the fragment opens in prizes mode or when coinsTab is unchecked, and is
     * passed to the delegate on dismiss.
     */
    boolean userDidSawRewardsTab;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        dataManager = DataManager.getInstance(getActivity());
        rootView = inflater.inflate(R.layout.shop_fragment, container, false);
        shopMainContainer = rootView.findViewById(R.id.shopMainContainer);
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        // Cell size does not depend on the adapter's contents, which lets RecyclerView skip
        // re-measuring itself when the adapter changes.
        mRecyclerView.setHasFixedSize(true);
        // Two-column grid with vertical scrolling turned off, so the user cannot scroll the grid.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        } ;
        mRecyclerView.setLayoutManager(mLayoutManager);
        coinsTab = rootView.findViewById(R.id.coinsTab);
        shopTab = rootView.findViewById(R.id.shopTab);
        // Switching to the shop tab reaches this listener as coinsTab becoming unchecked, so both
        // directions of a tab switch go through segmentedControlValueChanged.
        coinsTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                segmentedControlValueChanged(buttonView,isChecked);
            }
        });

        // Built from coinsTab's checked state at this moment. Any later change of that state
        // rebuilds the adapter through segmentedControlValueChanged and reloadAdapter.
        mAdapter = new ShopAdapter(currentDataSourceArray());
        mRecyclerView.setAdapter(mAdapter);

        coinImageView = rootView.findViewById(R.id.coinShopIV);

        //Show shop from bottom and set actions
        shopContainerView = rootView.findViewById(R.id.shopContainerView);
        semiBlackShowBg = rootView.findViewById(R.id.semiBlackShowBg);
        creditsLabel = rootView.findViewById(R.id.creditsLabel);
        shopCloseButton = rootView.findViewById(R.id.shopCloseButton);
        // The close button and, once the slide-in ends, the dim background both lead to dismiss.
        // dismiss removes both listeners first.
        shopCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dismiss();
            }
        });
        // Fades the dim background in over 300 ms. fillAfter keeps it fully opaque after the
        // animation ends instead of snapping back to its resting alpha.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                 @Override
                                                 public void onAnimationStart(Animation animation) {
                                                     // The slide-in is posted to the main looper instead
                                                     // of started directly. rootView.getHeight() is then
                                                     // read when the runnable runs, not during
                                                     // onCreateView, where the just-inflated view has not
                                                     // been laid out and its height is 0.
                                                     Runnable r = new Runnable() {
                                                         public void run() {

                                                     int parentHeight = rootView.getHeight();
                                                     // Starts the panel one full root height above its
                                                     // resting place and moves it down to offset 0. For
                                                     // example, with a 1800 px root it travels from -1800
                                                     // to 0 over 700 ms.
                                                     Animation slideInAnimation = getAnimation(-parentHeight,0);
                                                     shopContainerView.setVisibility(View.VISIBLE);
                                                     slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                                        @Override
                                                                                        public void onAnimationStart(Animation animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        // Waits 100 ms after the slide-in before shaking the
                                                        // preselected product cell, so the shake starts
                                                        // after the panel has come to rest.
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                shakeProductCellIfNeeded();

                                                            }
                                                        }, 100);
                                                        // Tapping the dim background closes the shop only
                                                        // after the slide-in has finished, so a tap during
                                                        // the entry animation does nothing.
                                                        semiBlackShowBg.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dismiss();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {

                                                    }
                                                });
                                                         shopContainerView.startAnimation(slideInAnimation);
                                                         }
                                                     }; new Handler(Looper.getMainLooper()).post(r);
                                             }

                                                 @Override
                                                 public void onAnimationEnd(Animation animation) {
                                               }

                                                 @Override
                                                 public void onAnimationRepeat(Animation animation) {

                                                 }

                                             });
        semiBlackShowBg.startAnimation(fadeInAnimation);

        // Must be assigned before setVisualContent below, which reads the user's credits from it.
        userDataManager = UserDataManager.getInstance(getActivity());
        // Coins mode registers for time-bonus ticks and ad callbacks. Prizes mode checks shopTab
        // instead, so the grid shows products, and records that the user saw that tab.
        if (mode == ShopMode.ShopModeCoins.intValue) {
            userDataManager.delegate = this;
        } else if (mode == ShopMode.ShopModePrizes.intValue)
        {
            shopTab.setChecked(true);
            userDidSawRewardsTab = true;

            // Finds where the passed-in product sits among the visible products, to be shaken
            // later by shakeProductCellIfNeeded. indexOf looks for the passed object itself, so
            // the index stays -1 if that object is not in the list.
            if (product != null) {

                for (ProductObject currentProduct : dataManager.visibleProductsArray()) {
                    if (currentProduct.productType== product.productType) {
                        indexPathToSelect = dataManager.visibleProductsArray().indexOf(product);
                    }
                }
            }
        }

        lastPurchasedProduct = null;
        // Starts the small coin's frame animation and writes the current credit total into the
        // label. The coin animations later add to or subtract from this text.
        setVisualContent();
        // The action names must match the ones the senders broadcast. The receivers are
        // unregistered at the end of dismiss and when the view is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(iapProductPurchased,
                new IntentFilter("iapProductPurchased"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(applicationDidBecomeActive,
                new IntentFilter("applicationDidBecomeActive"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(startAppNativeAdDidCached,
                new IntentFilter("kStartAppNativeAdDidCached"));
        // The offer wall amount starts from 0 each time the shop view is created.
        offerWallEarnedAmmount = 0;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The system back button closes the shop without dismiss, so its receivers and the timer
        // delegate are released here too.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
        // Mirrors the unregistering in dismiss. A receiver left registered would keep calling into
        // a fragment whose views are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(applicationDidBecomeActive);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startAppNativeAdDidCached);
        // Only releases the delegate slot if this fragment still holds it, so a delegate set by
        // another object is left in place.
        if (userDataManager.delegate == this) {
            userDataManager.delegate = null;
        }
    }

    private void shakeProductCellIfNeeded()
    {
        // Nothing to shake unless prizes mode found the requested product. The holder comes from
        // the grid's current layout at that position.
        if (indexPathToSelect != -1)
        {
            ShopAdapter.ViewHolder productCell = (ShopAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(indexPathToSelect);
            shakeView(productCell.itemView);
        }
    }

    /**
     * Only coinsTab has this listener, so the first branch handles both directions. Checked means
     * the coins tab is shown, and unchecked means the shop tab is shown.
     */
    public void segmentedControlValueChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == coinsTab)
        {
            //"Coins"
            if (isChecked) {
                // Re-registers for ticks, then refreshes the countdown cell 10 ms later. The
                // posted tick runs after reloadAdapter at the end of this method, so it updates a
                // cell of the rebuilt rewards grid.
                userDataManager.delegate = this;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        timeBonusTimerDidTick();
                    }
                }, 10);

            }
            else
            {
                userDidSawRewardsTab = true;
                // The products grid has no time bonus cell, so ticks and ad callbacks stop
                // reaching this fragment while the shop tab is shown.
                userDataManager.delegate = null;
            }

        }

        // Rebuilds the adapter so that the grid switches between rewards and products.
        reloadAdapter();
    }

    //Set creditsLabel, coinImageView etc...
    public void setVisualContent() {

        coinImageView = rootView.findViewById(R.id.coinShopIV);
        // The cast below works only because coin_animation is a frame animation drawable set as
        // the background; start plays its frames.
        coinImageView.setBackgroundResource(R.drawable.coin_animation);
        coinImageView.setVisibility(View.VISIBLE);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) coinImageView.getBackground();
        frameAnimation.start();

        //Set credits label
        creditsLabel.setText(String.valueOf(userDataManager.userCredits()));
    }

    /**
     * Runs the entry sequence backwards: the panel slides up out of view, then the background
     * fades out, then the fragment pops itself and notifies the delegate. The delegate slot and
     * both click listeners are cleared first, so a second tap cannot start a second dismiss.
     */
    private void dismiss()
    {
        userDataManager.delegate = null;
        semiBlackShowBg.setOnClickListener(null);
        shopCloseButton.setOnClickListener(null);
        int parentHeight = rootView.getHeight();
        Animation slideOutAnimation = getAnimation(0,-parentHeight);
        shopContainerView.setVisibility(View.VISIBLE);
        // fillAfter keeps the panel at its off-screen end position until it is hidden, instead of
        // jumping back into view when the slide ends.
        slideOutAnimation.setFillAfter(true);
        shopContainerView.startAnimation(slideOutAnimation);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The background fade starts only when the slide-out ends, giving the same 300 ms
                // fade as on entry.
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(300);
                fadeOutAnimation.setFillAfter(true);
                semiBlackShowBg.startAnimation(fadeOutAnimation);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        shopContainerView.setVisibility(View.INVISIBLE);
                        semiBlackShowBg.setVisibility(View.INVISIBLE);
                        // Pops the back stack entry that showed the shop. The receivers are
                        // unregistered in this callback, after the whole exit animation has
                        // finished.
                        getFragmentManager().popBackStack();
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(applicationDidBecomeActive);
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(startAppNativeAdDidCached);
                        if (delegate != null) {
                            // Reports the product bought with credits or confirmed by some in-app
                            // purchases during this visit, or null, together with whether the user
                            // saw the product tab.
                            delegate.shopViewDidDismissWithLastPurchasedProductDidSawRewards(lastPurchasedProduct, userDidSawRewardsTab);
                        }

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

    /**
     * Rewards while coinsTab is checked, otherwise the active products. The raw list is cast per
     * row in onBindViewHolder using the same tab check.
     */
    private ArrayList currentDataSourceArray() {
        return coinsTab.isChecked() ? dataManager.visibleRewardsArray(getContext()) : dataManager.activeProductsArray();
    }

    /**
     * Builds a vertical slide of 700 ms. The set shares one AnticipateOvershootInterpolator, so
     * the panel pulls back slightly before moving and overshoots a little before settling. Passing
     * a negative fromY starts the view above its layout position.
     */
    private static AnimationSet getAnimation(int fromY, int toY) {
        AnimationSet as = new AnimationSet(true);
        as.setFillEnabled(true);

        as.setInterpolator(new AnticipateOvershootInterpolator());


        TranslateAnimation ta = new TranslateAnimation(0, 0, fromY, toY);
        ta.setDuration(700);
        as.addAnimation(ta);
        return as;
    }

    /**
     * Called before the matching userDidSelect method on every product tap. It only shakes the
     * price when the user is short of credits or already owns the product; the purchase itself
     * happens in the userDidSelect call that follows.
     */
    private void productCellDidPressedAtPositionWithObject(int position,ProductObject currentProductObject)
    {
        if (userDataManager.userCredits() < currentProductObject.productPrice || userDataManager.isPurchasedProductWithType(userDataManager.getProductTypeForInt(currentProductObject.productType))) {
            // Looks the object up again by position in the visible products list and then takes
            // its index there, to find the holder whose price row is shaken.
            ProductObject prodObject = dataManager.visibleProductsArray().get(position);
            ShopAdapter.ViewHolder prodCell = (ShopAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(dataManager.visibleProductsArray().indexOf(prodObject));
            shakeView(prodCell.priceContainerView);
        }
    }

    private void userDidSelectTimeBonus(final View touchAreaView)
    {
        // When the countdown has reached 0, it credits the time bonus reward, animates it,
        // restarts the countdown at the configured cycle length and resets the manager's timer.
        // When the countdown is still running, the cell's action label shakes instead.
        if (timeBonusIsReady())
        {
            //User can colect time bonus
            userDataManager.addUserCredits(dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypeTimeBonus).reward,getContext());
            activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypeTimeBonus,DataManager.ProductType.ProductTypeNone,touchAreaView);
            // For example, with a cycle of 3600 seconds the countdown restarts at 3600 and
            // timeBonusTimerDidTick shows it as 00:00, then 59:59 and so on as it counts down.
            userDataManager.timeLeftForTimeBonus = dataManager.storeSettingsObject.timeBonusCycleInSeconds;
            userDataManager.resetTimeBonusTimer();
            ((MainActivity)getActivity()).trackAnalytics("Shop","Bonus Collected",null,"Shop");
        }
        else
        {
            //Time bonus is not ready.
            RewardObject timeBonusObject = null;
            // The last reward whose type is the time bonus is kept. Its index in a fresh
            // visibleRewardsArray call gives the adapter position of the cell that shakes.
            for (RewardObject reward : dataManager.visibleRewardsArray(getContext())) {
                if (reward.rewardType == DataManager.RewardType.RewardTypeTimeBonus.intValue) {
                    timeBonusObject = reward;
                }
            }
            ShopAdapter.ViewHolder timeBonusCell = (ShopAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(dataManager.visibleRewardsArray(getContext()).indexOf(timeBonusObject));
            shakeView(timeBonusCell.actionLabel);
        }

    }

    /**
     * Delegate callback from UserDataManager. It is also called directly 10 ms after switching to
     * the coins tab, so the label is filled without waiting for the next tick.
     */
    @Override
    public void timeBonusTimerDidTick()
    {
        RewardObject timeBonusObject = null;
        for (RewardObject reward : dataManager.visibleRewardsArray(getContext())) {
            if (reward.rewardType == DataManager.RewardType.RewardTypeTimeBonus.intValue) {
                timeBonusObject = reward;
            }
        }
        final ShopAdapter.ViewHolder timeBonusCell = (ShopAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(dataManager.visibleRewardsArray(getContext()).indexOf(timeBonusObject));

        // Null when no laid-out cell holds that adapter position, for example while the products
        // grid is shown. The update is then skipped.
        if (timeBonusCell != null)
        {
            // Splits the remaining seconds into minutes and seconds within the hour. For example,
            // 125 seconds gives rem 125, 2 minutes and 5 seconds, shown as 02:05.
            int rem = userDataManager.timeLeftForTimeBonus % 3600;
            int minutes = rem / 60;
            int remSecs = rem % 60;

            // The 00 pattern pads single digits with a leading zero, so 5 becomes 05.
            final String mins = new DecimalFormat("00").format(minutes);
            final String secs = new DecimalFormat("00").format(remSecs);
            // runOnUiThread runs the block at once when already on the UI thread, otherwise it
            // posts it. The cell's views are then changed only on that thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeBonusCell.actionLabel.setText(String.format("%s\n%s:%s", getString(R.string.kTimeBonusReadyInText),mins,secs));
                    Boolean shouldShowBadge = true;
                    // The badge is shown only when the countdown has reached 0 or below. In that
                    // case the label's countdown text is replaced by the ready text.
                    if (userDataManager.timeLeftForTimeBonus > 0) {
                        shouldShowBadge = false;
                    }
                    timeBonusCell.cellBadgeView.setVisibility(!shouldShowBadge ? View.INVISIBLE : View.VISIBLE);
                    if (userDataManager.timeLeftForTimeBonus <= 0) {
                        timeBonusCell.actionLabel.setText(getString(R.string.kTimeBonusReadyText));
                    }
                }
            });
        }
    }

    /**
     * A countdown of 0 or below counts as ready.
     */
    private boolean timeBonusIsReady() {
        return userDataManager.timeLeftForTimeBonus <= 0;
    }

    private void userDidSelectRateOnAppStore()
    {
        // A rating is rewarded once per app version. After that, the cell only explains that the
        // user already rated.
        if (!userDataManager.userDidRateCurrentVersion()) {
            userRateOnAppStore();
        }
        else
        {
            showAlreadyRatedThisVersion();
        }
    }

    private void userRateOnAppStore()
    {
        // Sets waitForUserToRate before leaving the app, so applicationDidBecomeActive knows to
        // judge the rating when the user comes back. Without a connection it only shows the alert.
        if (TODUtils.isReachable(getActivity())) {
            waitForUserToRate = true;
            Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // To count with Play market backstack, After pressing back button,
            // to taken back to our application, we need to add following flags to intent.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e) {
                // When no app handles the market scheme, the same package page opens through the
                // web address instead.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
            }
            ((MainActivity)getActivity()).trackAnalytics("Store Action", "Rate On App Store", null, "Store");

        }
        else
        {
            TODUtils.showNoInternetAlert(getActivity());
        }
    }

    /**
     * Information dialog whose OK button only closes it.
     */
    private void showAlreadyRatedThisVersion() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.kAlreadyRateAlertTitle)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                            }}
                )
                .show();
    }

    private void watchAdDidPressed() {
        // The reward is paid later, when the user data manager calls adDidFinishPlaying on its
        // delegate.
        userDataManager.showVideoAd(getContext());
    }

    @Override
    public void adDidFinishPlaying()
    {
        // Waits one second after the ad finishes before crediting and animating the reward.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                addAdCredits();
            }
        }, 1000);
    }

    /**
     * Stores the watch-ad reward first. The animation then uses the fixed reward value as its
     * amount and starts from the watch-ad cell's touch area.
     */
    private void addAdCredits()
    {
        userDataManager.addUserCredits(dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypeWatchAd).reward,getContext());
        activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypeWatchAd,DataManager.ProductType.ProductTypeNone, cellTouchAreaForRewardType(DataManager.RewardType.RewardTypeWatchAd));
    }

    /**
     * Starts an in-app purchase through the activity's billing object. The coin animation for the
     * chest runs only when the iapProductPurchased receiver gets the treasure chest product id.
     */
    private void userDidSelectTreasureChest(View touchAreaView)
    {
        ((MainActivity)getActivity()).bp.purchase(getActivity(), "com.example.truthordare.treasure_chest");
    }

    private void userDidSelectOfferWall(View touchAreaView)
    {
        userDataManager.showTapJoyOfferWall(getContext());
    }

    private void userDidSelectDownloadFreeGame(View touchAreaView)
    {
        // Three outcomes: the per-version limit is reached, which shows an information dialog;
        // there is no connection, which shows the alert; otherwise the download starts. When the
        // reward has a non-empty action name, an instructions dialog with the reward amount comes
        // first.
        if (!userDataManager.userDidReachLimitForFreeGames(getContext())) {
            if (!TODUtils.isReachable(getActivity())) {
                TODUtils.showNoInternetAlert(getActivity());
            } else {
                if (!dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypeDownloadFreeGame).actionName.equals("")) {
                    ((MainActivity)getActivity()).trackAnalytics("Shop","Download Free Game Button Press",null,"Shop");
                    // The #coins# placeholder in the instructions text is replaced by the reward
                    // value formatted as a whole number.
                    String instructionText = getResources().getString(R.string.kFreeGameInstructionsText).replace("#coins#", String.format("%d", dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypeDownloadFreeGame).reward));
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.kFreeGameInstructionsTitle)
                            .setMessage(instructionText)
                            .setPositiveButton(R.string.kFreeGameInstructionsOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((MainActivity)getActivity()).trackAnalytics("Shop","Download Free Game Download Press",null,"Shop");
                                    downloadFreeGame();
                                }
                            })
                            .setNegativeButton(R.string.kFreeGameInstructionsCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((MainActivity)getActivity()).trackAnalytics("Shop","Download Free Game Not Now Press",null,"Shop");
                                       /* User clicked cancel */
                                }
                            })
                            .show();
                } else {
                    downloadFreeGame();

                }
            }
        } else {
            showAlreadyDownloadedFreeGameInThisVersion();
        }
    }

    private void downloadFreeGame()
    {
        // Does nothing while a native ad is flagged as showing. Otherwise it picks a random cached
        // native ad if any exist, and if none are cached it keeps whatever ad the manager already
        // holds.
        if (!userDataManager.nativeAdShowing) {
            if (userDataManager.nativeAdsArray.size() > 0) {
                Random randomGenerator = new Random();
                int randomInt = randomGenerator.nextInt(userDataManager.nativeAdsArray.size());
                userDataManager.nativeAd = userDataManager.nativeAdsArray.get(randomInt);
            }

            if (userDataManager.nativeAd != null) {
                // The start time and wait flag are recorded before the click sends the user away.
                // applicationDidBecomeActive measures from this moment to decide whether the
                // download counts.
                downloadGameTimeStart = new Date();
                waitForUserToDownloadFreeGame = true;
                // nativeAdShowing is true only while the impression and click are sent, and is
                // cleared right after they return.
                userDataManager.nativeAdShowing = true;
                userDataManager.nativeAd.sendImpression(getActivity());
                userDataManager.nativeAd.sendClick(getActivity());
                userDataManager.nativeAdShowing = false;
            }
            else
            {
                ((MainActivity)getActivity()).trackAnalytics("Shop","Download Free Game Failed to load",null,"Shop");
                // With no native ad available, the user sees a generic error dialog and no wait
                // flag is set.
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setTitle(R.string.kUnknownErrorAlertText)

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }})
                        .show();            }
        }
    }

    /**
     * Information dialog whose OK button only closes it.
     */
    private void showAlreadyDownloadedFreeGameInThisVersion() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.kAlreadyDownloadedFreeGameInThisVersionAlertTitle)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }})
                .show();
    }

    /**
     * Plays the coin effect for a reward or a purchase. Rewards fly five coins from the cell to
     * the credits coin, and purchases fly one coin from the credits coin to the cell. Each coin
     * that lands changes the credits label by its share of the amount. Callers pass RewardTypeNone
     * to mean a purchase.
     */
    private void activateCoinsTimerWithRewardTypeOrProductType(final DataManager.RewardType rewardType, final DataManager.ProductType prodType, final View touchAreaView) {

        // The cell stays unclickable until resetCoinAnimation makes it clickable again, so the
        // same reward cannot be collected twice while coins are flying.
        touchAreaView.setClickable(false);
        if (userDataManager.isSoundEffectsEnabled()) {
            userDataManager.playSound(R.raw.success, getContext());
        }
        int amount = 0;
        // For a reward, the amount is the last visible reward of that type, or
        // offerWallEarnedAmmount for the offer wall. For a product, it is the negated price of the
        // last visible product of that type. It stays 0 if nothing matches.
        if (rewardType != DataManager.RewardType.RewardTypeNone) {
            for (RewardObject reward : dataManager.visibleRewardsArray(getContext())) {
                if (reward.rewardType== rewardType.intValue) {
                    if (reward.rewardType== DataManager.RewardType.RewardTypeOfferWall.intValue) {
                        amount = offerWallEarnedAmmount;
                    } else {
                        amount = reward.reward;
                    }

                }
            }
        } else {
            if (prodType != DataManager.ProductType.ProductTypeNone) {
                for (ProductObject product : dataManager.visibleProductsArray()) {
                    if (product.productType== prodType.intValue) {
                        // Negative, so the label counts down. For example, a price of 200 gives
                        // -200.
                        amount = -(product.productPrice);
                    }
                }
            }
        }

        // Ticks every 150 ms starting at once. A reward launches coins on ticks 1 to 5 and resets
        // on tick 6, about 750 ms in. A purchase launches one coin on tick 1 and resets on tick 2.
        coinAnimationTimer = new Timer();
        final int finalAmount = amount;
        coinAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so adding the view and starting its
                // animations are handed to the UI thread below.
                animatingCoinsSum ++;
                boolean isBuy = false;
                if (prodType != DataManager.ProductType.ProductTypeNone ) {
                    isBuy = true;
                }
                // isBuy depends only on prodType, so a call with both types set to None runs as a
                // reward with five coins.
                if (animatingCoinsSum <= (isBuy ? 1 : 5)) {
                    final ImageView bigCoinImageView = new ImageView(ShopFragment.this.getActivity());
                    bigCoinImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(touchAreaView.getLayoutParams());
                    // Converts 70 dp to pixels with rounding. At density 2.0, 70 × 2.0 + 0.5 =
                    // 140.5, which truncates to 140 px for both width and height.
                    float scale = (getContext()).getResources().getDisplayMetrics().density;
                    int width  = (int) (70 * scale + 0.5f);
                    layoutParams.width = width;
                    layoutParams.height = width;


                    bigCoinImageView.setLayoutParams(layoutParams);
                    bigCoinImageView.setBackgroundResource(R.drawable.coin_animation);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shopMainContainer.addView(bigCoinImageView);

                            bigCoinImageView.setVisibility(View.VISIBLE);
                            AnimationDrawable frameAnimation =
                                    (AnimationDrawable) bigCoinImageView.getBackground();
                            frameAnimation.start();
                        }
                    });

                    //Create new resizing and moving animation.
                    AnimationSet coinAnimationSet = new AnimationSet(true);
                    // fillAfter keeps the coin at its end size and position until the fade-out
                    // below takes over.
                    coinAnimationSet.setFillAfter(true);
                    coinAnimationSet.setDuration(1000);
                    //create scale animation

                    ScaleAnimation scaleCoinAnimation = new ScaleAnimation(isBuy ? 0.3f : 1.0f,
                            isBuy ? 1.0f : 0.3f,
                            isBuy ? 0.3f : 1.0f,
                            isBuy ? 1.0f : 0.3f);
                    coinAnimationSet.addAnimation(scaleCoinAnimation);

                    //create translate animation
                    int[] touchAreaXYArray = new int[2];
                    // Both positions are window coordinates. The cell end is its center shifted by
                    // half the coin size: a cell at x 100 that is 300 px wide, with a 140 px coin,
                    // gives 100 + 150 - 70 = 180.
                    touchAreaView.getLocationInWindow(touchAreaXYArray);
                    int[] smallCoinXYArray = new int[2];
                    coinImageView.getLocationInWindow(smallCoinXYArray);

                    TranslateAnimation moveCoinAnimation = new TranslateAnimation(
                            isBuy ? smallCoinXYArray[0] : touchAreaXYArray[0] + touchAreaView.getWidth() /2 - width/2,
                            isBuy ? (touchAreaXYArray[0] + touchAreaView.getWidth()/2 - width/2) : smallCoinXYArray[0],
                            isBuy ? smallCoinXYArray[1] : (touchAreaXYArray[1] + touchAreaView.getHeight()/2 - width/2),
                            isBuy ? (touchAreaXYArray[1] + touchAreaView.getHeight()/2 - width/2) : smallCoinXYArray[1]);
                    coinAnimationSet.addAnimation(moveCoinAnimation);
                    final boolean finalIsBuy = isBuy;

                    coinAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (userDataManager.isSoundEffectsEnabled()) {
                                userDataManager.playSound(R.raw.coin_single, getContext());
                            }

                            //Update the credits label by this coin's share of the amount.
                            creditsLabel.setText(String.format( "%d",Integer.valueOf(creditsLabel.getText()+"") + (finalAmount / (finalIsBuy ? 1 : 5))));

                            // After landing, each coin fades out over 500 ms and is then removed
                            // from the container, so finished coins do not pile up in the layout.
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
                            fadeOut.setDuration(500);
                            bigCoinImageView.startAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    bigCoinImageView.clearAnimation();
                                    shopMainContainer.removeView(bigCoinImageView);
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

                    // Views are touched on the UI thread only, after the posted addView above.
                    bigCoinImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            bigCoinImageView.bringToFront();
                            bigCoinImageView.startAnimation(coinAnimationSet);
                        }
                    });
                }
                else
                {
                    // Runs on the first tick past the coin limit. That tick launches no coin, and
                    // the reset cancels the timer and makes the cell clickable again.
                    resetCoinAnimation(touchAreaView);
                }
            }
        }, 0, 150); // Fire every 150ms
    }

    /**
     * Runs from the timer thread once the last coin has been launched. The counter resets to 0 so
     * the next animation starts with coin 1; the touch area is made clickable on the UI thread.
     */
    private void resetCoinAnimation(final View touchAreaView)
    {
        coinAnimationTimer.cancel();
        animatingCoinsSum = 0;
        touchAreaView.post(new Runnable() {
            @Override
            public void run() {
                touchAreaView.setClickable(true);
            }
        });
    }

    //MARK: Product functions

    private void userDidSelectMatureTasks()
    {
        // Each of the six userDidSelect methods in this group does nothing if the product is
        // already owned. Otherwise it looks up the product object of its type and hands it to
        // userAttemptToBuyProduct.
        if (!userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeMatureTasks)) {
            ProductObject matureProd = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeMatureTasks);
            userAttemptToBuyProduct(matureProd);
        }
    }


    private void userDidSelectAdultTasks()
    {
        if (!userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeAdultTasks)) {
            ProductObject adultProd = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeAdultTasks);
            userAttemptToBuyProduct(adultProd);
        }
    }


    private void userDidSelectFreakyTasks()
    {
        if (!userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeFreakyTasks)) {
            ProductObject freakyProd = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeFreakyTasks);
            userAttemptToBuyProduct(freakyProd);
        }
    }

    private void userDidSelectOnlineTasks()
    {
        if (!userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeOnlineTasks)) {
            ProductObject onlineProd = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeOnlineTasks);
            userAttemptToBuyProduct(onlineProd);
        }
    }


    private void userDidSelectMirrorSurface()
    {
        if (!userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeMirrorSurface)) {
            ProductObject mirrorProd = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeMirrorSurface);
            userAttemptToBuyProduct(mirrorProd);
        }
    }


    private void userDidSelectRemoveAds()
    {
        if (!userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeRemoveAds)) {
            ProductObject removeAdsProd = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeRemoveAds);
            userAttemptToBuyProduct(removeAdsProd);
        }
    }

    private void userAttemptToBuyProduct(ProductObject product)
    {
        // Paid in credits when the balance covers the price. Otherwise an in-app purchase is
        // offered, but only for products marked isInAppUnlockable, and the others do nothing
        // further here.
        int userCredits = userDataManager.userCredits();
        if (userCredits >= product.productPrice) {
            //User can Buy product.
            userDataManager.removeCredits(product.productPrice, getContext());
            // The cell's touch area is looked up here, before reloadAdapter replaces the adapter,
            // and the animation starts from that view.
            activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypeNone,userDataManager.getProductTypeForInt(product.productType),cellTouchAreaForProductType(userDataManager.getProductTypeForInt(product.productType)));
            userDataManager.userBoughtProductWithType(userDataManager.getProductTypeForInt(product.productType),getContext());
            reloadAdapter();

            // Remembered so that dismiss can report the purchase to the delegate.
            lastPurchasedProduct = product;
        }
        else
        {
            //Show suggest to buy in-app but only if the product can be unLocked with an in-app purchase.
            if (product.isInAppUnlockable)
            {
                suggestedInAppProduct = product;
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.kSuggestInAppAlertTitle)
                        .setMessage(R.string.kSuggestInAppAlertText)
                        .setPositiveButton(R.string.kSuggestInAppAlertBuy, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Maps each of the six product types to its store product id and
                                // starts the purchase through the activity's billing object. The
                                // purchase result comes back later through the iapProductPurchased
                                // receiver.
                                if (suggestedInAppProduct != null) {
                                    String inAppProductId = "";
                                    if (suggestedInAppProduct.productType== DataManager.ProductType.ProductTypeOnlineTasks.intValue) {
                                        inAppProductId = "com.example.truthordare.online_tasks_access";
                                    } else if (suggestedInAppProduct.productType== DataManager.ProductType.ProductTypeRemoveAds.intValue) {
                                        inAppProductId = "com.example.truthordare.remove_ads";
                                    }
                                    if (suggestedInAppProduct.productType== DataManager.ProductType.ProductTypeMatureTasks.intValue) {
                                        inAppProductId = "com.example.truthordare.mature_tasks_access";
                                    }
                                    if (suggestedInAppProduct.productType== DataManager.ProductType.ProductTypeAdultTasks.intValue) {
                                        inAppProductId = "com.example.truthordare.adult_tasks_access";
                                    }
                                    if (suggestedInAppProduct.productType== DataManager.ProductType.ProductTypeFreakyTasks.intValue)
                                    {
                                        inAppProductId = "com.example.truthordare.freaky_tasks_access";
                                    }
                                    if (suggestedInAppProduct.productType== DataManager.ProductType.ProductTypeMirrorSurface.intValue) {
                                        inAppProductId = "com.example.truthordare.mirror_surface";
                                    }
                                    ((MainActivity)getActivity()).bp.purchase(getActivity(), inAppProductId);
                                }
                            }
                        })
                        .setNegativeButton(R.string.kSuggestInAppAlertCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                       /* User clicked cancel */
                            }
                        })
                        .show();
            }}
    }


    /**
     * Plays the shake animation resource on the given view. Used to signal a refused tap on a
     * price row, a countdown label or a preselected cell.
     */
    public void shakeView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
    }

    //To use in shop cell when coins are added.
    private View cellTouchAreaForRewardType(DataManager.RewardType rewardType) {
        // The last visible reward of the given type is kept. Its index in the list gives the
        // adapter position, and that holder's touch area is used as the coin animation's cell end
        // and as the view that is disabled during the animation.
        RewardObject object = null;
        for (RewardObject reward : dataManager.visibleRewardsArray(getContext())) {
            if (reward.rewardType== rewardType.intValue) {
                object = reward;
            }
        }
        ShopAdapter.ViewHolder cell = (ShopAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(dataManager.visibleRewardsArray(getContext()).indexOf(object));
        return cell.shopCellTouchArea;
    }

    //To use in shop cell when coins are added or substreacted
    private View cellTouchAreaForProductType(DataManager.ProductType productType)
    {
        // Same lookup as the reward version, but over the visible products, keeping the last
        // product whose type matches.
        ProductObject object = null;
        for (ProductObject product : dataManager.visibleProductsArray()) {
            if (product.productType== productType.intValue) {
                object = product;
            }
        }
        ShopAdapter.ViewHolder cell = (ShopAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(dataManager.visibleProductsArray().indexOf(object));
        return cell.shopCellTouchArea;
    }

    private void reloadAdapter()
    {
        // A new adapter is built each time, so the data source is read again from the current tab
        // state and every cell is rebound.
        mAdapter = new ShopAdapter(currentDataSourceArray());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds one shared cell layout to either a RewardObject or a ProductObject. Which cast is used
     * in onBindViewHolder is decided by coinsTab at bind time, so that state must match the list
     * this adapter was built with.
     */
    public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ViewHolder> {
        private ArrayList dataSource;

        /**
         * Keeps the list it is given. Changes to the list after construction appear only on the
         * next bind.
         */
        ShopAdapter(ArrayList dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public ShopAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shop_cell, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder cell, final int position) {
            // Holders are recycled between rows, so the native-ad background is hidden first and
            // shown again only by the download cell that uses it.
            cell.backgroundImageView.setVisibility(View.INVISIBLE);
            if (coinsTab.isChecked()) {
                final RewardObject currentRewardObject = (RewardObject) dataSource.get(position);
                cell.actionLabel.setText(currentRewardObject.getActionName());
                cell.coinsLabel.setText(String.valueOf(currentRewardObject.getReward()));


                // The time bonus cell shows a badge once the countdown has reached 0. Its
                // countdown text comes from timeBonusTimerDidTick, not from this bind.
                if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeTimeBonus.intValue) {
                    //Show badge only if timeBonusCycleInSeconds did finish countdown
                    Boolean shouldShowBadge = false;
                    if (userDataManager.timeLeftForTimeBonus <= 0) {
                        shouldShowBadge = true;

                    }
                    cell.cellBadgeView.setVisibility(shouldShowBadge ? View.VISIBLE : View.INVISIBLE);

                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userDidSelectTimeBonus(v);
                        }
                    });
                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeRateOnAppStore.intValue) {
                    // Once this version has been rated, the coins label shows the thanks text
                    // instead of the reward.
                    if (userDataManager.userDidRateCurrentVersion()) {
                        cell.coinsLabel.setText(R.string.kThanks);

                    }
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userDidSelectRateOnAppStore();
                        }
                    });
                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeLike.intValue) {

                    // The Like cell shows the LikeView in place of the action label, pointed at a
                    // fixed page as an Open Graph object. The label is filled with the thanks text
                    // only after the user has liked.
                    cell.actionLabel.setText("");
                    cell.likeView.setVisibility(View.VISIBLE);
                    cell.likeView.setLikeViewStyle(LikeView.Style.STANDARD);
                    cell.likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
                    cell.likeView.setObjectIdAndType("https://www.facebook.com/ExampleGamePage/",
                            LikeView.ObjectType.OPEN_GRAPH);
                    if (userDataManager.userDidLike()) {
                        cell.actionLabel.setText(getString(R.string.kThanks));
                    }
                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeShareOnFacebook.intValue) {
                    cell.actionLabel.setText("");

                    // Resizes the cell image to 70 × 30 dp, with the same density rounding as the
                    // coins: at density 2.0 that gives 140 × 60 px before the share image is set.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cell.cellImageView.getLayoutParams();
                    float scale = (getContext()).getResources().getDisplayMetrics().density;
                    int width = (int) (70 * scale + 0.5f);
                    int height = (int) (30 * scale + 0.5f);
                    layoutParams.width = width;
                    layoutParams.height = height;
                    cell.cellImageView.setLayoutParams(layoutParams);
                    Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.facebook_share);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        // setBackground exists from API 16 on; older devices use the deprecated
                        // setBackgroundDrawable.
                        cell.cellImageView.setBackground(image);
                    } else {
                        cell.cellImageView.setBackgroundDrawable(image);
                    }
                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeWatchAd.intValue) {

                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            watchAdDidPressed();
                        }
                    });
                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeTreasureChest.intValue) {
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userDidSelectTreasureChest(v);
                        }
                    });

                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeDownloadFreeGame.intValue) {
                    // If the free game limit is reached, the label shows thanks. Otherwise, when
                    // native ads are cached and the reward has an empty action name, the cell
                    // shows a random ad image under a gradient. In every other case it shows the
                    // action name.
                    if (userDataManager.userDidReachLimitForFreeGames(getContext())) {
                        cell.actionLabel.setText(getString(R.string.kThanks));

                    } else {
                        if (userDataManager.nativeAdsArray.size() > 0 && currentRewardObject.actionName.equals("")) {
                            cell.backgroundImageView.setVisibility(View.VISIBLE);
                            cell.gradientView.setVisibility(View.VISIBLE);
                            cell.actionLabel.setText("");

                            NativeAdDetails nativeAd = null;
                            if (userDataManager.nativeAdsArray.size() > 0) {
                                Random randomGenerator = new Random();
                                int randomInt = randomGenerator.nextInt(userDataManager.nativeAdsArray.size());
                                nativeAd = userDataManager.nativeAdsArray.get(randomInt);
                            } else {
                                nativeAd = userDataManager.nativeAdsArray.get(0);
                            }
                            cell.backgroundImageView.setImageBitmap(nativeAd.getImageBitmap());
                            // Gradient from fully transparent at the top to opaque black at the
                            // bottom, with corners of 10 dp rounded the same way as the other
                            // sizes.
                            GradientDrawable gd = new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{0, 0xFF000000});
                            float scale = (getContext()).getResources().getDisplayMetrics().density;
                            gd.setCornerRadius((int) (10 * scale + 0.5f));
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                cell.gradientView.setBackground(gd);
                            } else {
                                cell.gradientView.setBackgroundDrawable(gd);
                            }

                        } else {
                            // The progress count appears only when more than one free game is
                            // allowed. For example, with a maximum of 3 and 1 installed, the label
                            // reads the action name, a line break and (1/3).
                            if (dataManager.storeSettingsObject.maxNumberOfFreeGames > 1) {
                                cell.actionLabel.setText(String.format("%s\n(%d/%d)", currentRewardObject.actionName, userDataManager.getNumberOfInstalledGames(), dataManager.storeSettingsObject.maxNumberOfFreeGames));
                            } else {
                                cell.actionLabel.setText(String.format("%s", currentRewardObject.actionName));
                            }
                        }
                    }
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userDidSelectDownloadFreeGame(v);
                        }
                    });

                } else if (currentRewardObject.getRewardType() == DataManager.RewardType.RewardTypeOfferWall.intValue) {

                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userDidSelectOfferWall(v);
                        }
                    });
                }
            } else {
                final ProductObject currentProductObject = (ProductObject) dataSource.get(position);
                // An owned product shows the sold out text and hides its coin icon; any other
                // product shows its price.
                if (userDataManager.isPurchasedProductWithType(userDataManager.getProductTypeForInt(currentProductObject.productType))) {
                    cell.coinsLabel.setText(R.string.kSoldOut);
                    cell.coinsImageView.setVisibility(View.GONE);
                } else {
                    cell.coinsLabel.setText(String.valueOf(currentProductObject.getProductPrice()));
                }


                // The product name is set first. The four task products then replace it with an
                // image, while the mirror surface and remove ads cells keep the name.
                cell.actionLabel.setText(currentProductObject.getProductName());
                if (currentProductObject.getProductType() == DataManager.ProductType.ProductTypeMatureTasks.intValue) {
                    cell.actionLabel.setText("");
                    Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.tasks18);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        cell.cellImageView.setBackground(image);
                    } else {
                        cell.cellImageView.setBackgroundDrawable(image);
                    }
                    // Every product tap runs the refusal check first, which shakes the price if it
                    // cannot be bought, and then the type's select method, which buys the product
                    // or offers an in-app purchase.
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productCellDidPressedAtPositionWithObject(position,currentProductObject);
                            userDidSelectMatureTasks();
                        }
                    });
                } else if (currentProductObject.getProductType() == DataManager.ProductType.ProductTypeAdultTasks.intValue) {
                    cell.actionLabel.setText("");
                    Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.tasks21);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        cell.cellImageView.setBackground(image);
                    } else {
                        cell.cellImageView.setBackgroundDrawable(image);
                    }
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productCellDidPressedAtPositionWithObject(position,currentProductObject);
                            userDidSelectAdultTasks();
                        }
                    });
                } else if (currentProductObject.getProductType() == DataManager.ProductType.ProductTypeFreakyTasks.intValue) {
                    cell.actionLabel.setText("");
                    Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.freaky);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        cell.cellImageView.setBackground(image);
                    } else {
                        cell.cellImageView.setBackgroundDrawable(image);
                    }

                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productCellDidPressedAtPositionWithObject(position,currentProductObject);
                            userDidSelectFreakyTasks();

                        }
                    });
                } else if (currentProductObject.getProductType() == DataManager.ProductType.ProductTypeOnlineTasks.intValue) {

                    cell.actionLabel.setText("");
                    Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.online);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        cell.cellImageView.setBackground(image);
                    } else {
                        cell.cellImageView.setBackgroundDrawable(image);
                    }
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productCellDidPressedAtPositionWithObject(position,currentProductObject);

                            userDidSelectOnlineTasks();

                        }
                    });
                } else if (currentProductObject.getProductType() == DataManager.ProductType.ProductTypeMirrorSurface.intValue) {
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productCellDidPressedAtPositionWithObject(position,currentProductObject);
                            userDidSelectMirrorSurface();
                        }
                    });
                } else if (currentProductObject.getProductType() == DataManager.ProductType.ProductTypeRemoveAds.intValue) {
                    cell.shopCellTouchArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productCellDidPressedAtPositionWithObject(position,currentProductObject);
                            userDidSelectRemoveAds();
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {

            // Follows the list given at construction. The grid size changes only when
            // reloadAdapter builds a new adapter.
            return dataSource.size();
        }

        /**
         * Holds references to the parts of one shop cell so that binding and the fragment's cell
         * lookups do not search the view tree again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout shopCellTouchArea;
            TextView actionLabel;
            TextView coinsLabel;
            ImageView cellImageView;
            TextView cellBadgeView;
            LikeView likeView;
            ImageView backgroundImageView;
            ImageView gradientView;
            LinearLayout priceContainerView;
            ImageView coinsImageView;

            ViewHolder(View itemView) {
                super(itemView);
                shopCellTouchArea = itemView.findViewById(R.id.shopCellTouchArea);
                actionLabel = itemView.findViewById(R.id.actionLabel);
                coinsLabel = itemView.findViewById(R.id.cellCoinsLabel);
                cellImageView = itemView.findViewById(R.id.cellImageView);
                cellBadgeView = itemView.findViewById(R.id.cellBadgeView);
                likeView = itemView.findViewById(R.id.likeView);
                backgroundImageView = itemView.findViewById(R.id.backgroundImageView);
                gradientView = itemView.findViewById(R.id.gradientView);
                priceContainerView = itemView.findViewById(R.id.priceContainerView);
                coinsImageView = itemView.findViewById(R.id.coinsImageView);
            }
        }
    }

    /**
     * Handles purchase results sent by product id. The treasure chest only plays the coin
     * animation for the treasure chest cell. The other ids mark their product as bought and reload
     * the grid, and the four task products also become lastPurchasedProduct for dismiss. Unknown
     * ids and a missing extra are ignored.
     */
    private BroadcastReceiver iapProductPurchased= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String productId = intent.getStringExtra("productId");
            if (productId != null) {
                if (productId.equals("com.example.truthordare.treasure_chest")) {
                    activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypeTreasureChest,DataManager.ProductType.ProductTypeNone,cellTouchAreaForRewardType(DataManager.RewardType.RewardTypeTreasureChest));
                } else if (productId.equals("com.example.truthordare.remove_ads")) {
                    userDataManager.userBoughtProductWithType(DataManager.ProductType.ProductTypeRemoveAds,getContext());
                    reloadAdapter();
                }
                else if (productId.equals("com.example.truthordare.online_tasks_access")) {
                    userDataManager.userBoughtProductWithType(DataManager.ProductType.ProductTypeOnlineTasks,getContext());
                    lastPurchasedProduct = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeOnlineTasks);
                    reloadAdapter();
                }
                else if (productId.equals("com.example.truthordare.mature_tasks_access")) {
                    userDataManager.userBoughtProductWithType(DataManager.ProductType.ProductTypeMatureTasks,getContext());
                    lastPurchasedProduct = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeMatureTasks);
                    reloadAdapter();
                }
                else if (productId.equals("com.example.truthordare.adult_tasks_access")) {
                    userDataManager.userBoughtProductWithType(DataManager.ProductType.ProductTypeAdultTasks,getContext());
                    lastPurchasedProduct = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeAdultTasks);
                    reloadAdapter();
                }
                else if (productId.equals("com.example.truthordare.freaky_tasks_access")) {
                    userDataManager.userBoughtProductWithType(DataManager.ProductType.ProductTypeFreakyTasks,getContext());
                    lastPurchasedProduct = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeFreakyTasks);
                    reloadAdapter();
                }
                else if (productId.equals("com.example.truthordare.mirror_surface")) {
                    userDataManager.userBoughtProductWithType(DataManager.ProductType.ProductTypeMirrorSurface,getContext());
                    reloadAdapter();
                }
            }
        }
    };

    private BroadcastReceiver applicationDidBecomeActive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the return after the rating flow. If the store settings ask for the
            // no-review message and the user has not yet dismissed it, the first return only shows
            // the please-rate dialog and records that it was shown. A later return, or any return
            // when the message is off, pays the rating reward.
            if (waitForUserToRate) {
                waitForUserToRate = false;
                boolean shouldProvideCredits = false;
                if (dataManager.storeSettingsObject.shouldShowNoReviewMessage) {
                    if (!userDataManager.userDidDismissPleaseRateAlert()) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.kPleaseRateAlertTitle)
                                .setMessage(R.string.kPleaseRateAlertText)
                                .setPositiveButton(R.string.kPleaseRateAlertTryAgainText, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        userRateOnAppStore();
                                    }
                                })
                                .setNegativeButton(R.string.kPleaseRateAlertCancelText, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                       /* User clicked cancel */
                                    }
                                })
                                .show();

                        userDataManager.setUserDidDismissPleaseRateAlert(true, getContext());
                    } else {
                        shouldProvideCredits = true;
                    }
                } else {
                    shouldProvideCredits = true;
                }

                if (shouldProvideCredits) {
                    // Marks this version as rated and reloads the grid before adding the credits.
                    // The cell then shows its thanks state while the coins fly.
                    userDataManager.setUserRateForCurrentVersion(getContext());
                    reloadAdapter();

                    userDataManager.addUserCredits(dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypeRateOnAppStore).reward, getContext());//Provide credits for rating.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // cellTouchAreaForRewardType is called inside the delayed block, so
                            // the cell lookup runs 100 ms after reloadAdapter instead of right
                            // after it.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypeRateOnAppStore,DataManager.ProductType.ProductTypeNone,cellTouchAreaForRewardType(DataManager.RewardType.RewardTypeRateOnAppStore));
                                }
                            }, 100);
                        }
                    });

                    ((MainActivity) getActivity()).trackAnalytics("Shop", "Rate On App Store", null, "Shop");

                }
            }

            if (waitForUserToShareToInstagram) {
                Date now = new Date();
                waitForUserToShareToInstagram = false;
                // Elapsed time is truncated to whole seconds. For example, 10,999 ms becomes 10,
                // which is not above 10 and counts as not posted; 11,000 ms becomes 11 and pays
                // the reward.
                long diffInMs = now.getTime() - instaTimeStart.getTime();
                long userWaitTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                if (userWaitTimeInSeconds > 10)
                {
                    userDataManager.setUserShareOnInstagramForCurrentVersion(getContext());
                    reloadAdapter();

                    userDataManager.addUserCredits(dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypePostToInstagram).reward, getContext());//Provide credits for instagram post.
                    activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypePostToInstagram,DataManager.ProductType.ProductTypeNone,cellTouchAreaForRewardType(DataManager.RewardType.RewardTypePostToInstagram));
                    ((MainActivity) getActivity()).trackAnalytics("Shop", "User Did Post To Instagram", null, "Shop");
                }
                else
                {
                    ((MainActivity) getActivity()).trackAnalytics("Shop", "User Didn't Post To Instagram", null, "Shop");
                }

            }


            if (waitForUserToDownloadFreeGame) {
                Date now = new Date();
                waitForUserToDownloadFreeGame = false;
                long diffInMs = now.getTime() - downloadGameTimeStart.getTime();
                long userWaitTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                // The download counts only if the user stayed away longer than the configured
                // freeGameWaitTime. For example, with 30 seconds, returning after 45 pays the
                // reward and returning after 12 offers a retry through downloadFreeGame.
                if (userWaitTimeInSeconds > dataManager.storeSettingsObject.freeGameWaitTime) {
                    userDataManager.setUserDownloadedFreeGame(getContext());
                    reloadAdapter();

                    userDataManager.addUserCredits(dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypeDownloadFreeGame).reward, getContext());//Provide credits for free game download.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            activateCoinsTimerWithRewardTypeOrProductType(DataManager.RewardType.RewardTypeDownloadFreeGame,DataManager.ProductType.ProductTypeNone,cellTouchAreaForRewardType(DataManager.RewardType.RewardTypeDownloadFreeGame));
                        }
                    }, 100);
                    // The analytics label holds the seconds away and the installed and maximum
                    // game counts. For example, 45 seconds with 1 of 3 games gives 45 - (1/3).
                    String analyticsLabel = String.format("%d - (%d/%d)", userWaitTimeInSeconds, userDataManager.getNumberOfInstalledGames(), dataManager.storeSettingsObject.getMaxNumberOfFreeGames());
                    ((MainActivity) getActivity()).trackAnalytics("Shop", "User Did Download Free Game", analyticsLabel, "Shop");

                } else {
                    ((MainActivity) getActivity()).trackAnalytics("Shop", "User Didn't Download Free Game", String.valueOf(userWaitTimeInSeconds), "Shop");
                    // The user came back too soon, offer to try the download again

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.kFreeGameInstallErrorAlertTitle)
                            .setMessage(R.string.kFreeGameInstallErrorAlertText)
                            .setPositiveButton(R.string.kPleaseRateAlertTryAgainText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((MainActivity) getActivity()).trackAnalytics("Shop", "Download Free Game Try Again Press", null, "Shop");
                                    downloadFreeGame();
                                }
                            })
                            .setNegativeButton(R.string.kPleaseRateAlertCancelText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                       /* User clicked cancel */
                                }
                            })
                            .show();
                }
            }
        }
    };

    /**
     * Rebuilds the grid when a native ad finishes caching, but only on the coins tab. That is the
     * tab whose download cell can show the ad image.
     */
    private BroadcastReceiver startAppNativeAdDidCached = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (coinsTab.isChecked()) {
                reloadAdapter();
            }
        }
    };
    /**
     * Values of the public mode field. intValue is what mode is compared against, and toString
     * returns the name given to the constructor.
     */
    public enum ShopMode {
        ShopModeCoins("ShopModeCoins", 0),
        ShopModePrizes("ShopModePrizes", 1);

        public int intValue;
        public String stringValue;

        ShopMode(String toString, int value) {
            stringValue = toString;
            intValue = value;

        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
