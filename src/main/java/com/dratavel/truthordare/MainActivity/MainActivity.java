/*
 * Builds the game shell at launch. onCreate loads bundled, stored and online data through
 * DataManager and UserDataManager, then ties a non-swiping five-page pager to the tab bar so tab
 * clicks and page changes stay in step. Each page is told through FragmentLifecycle when it is
 * left or entered. The fragments call back into the public fields and methods for analytics, ads,
 * billing, text to speech, coin particles and saving photos or videos. Camera and billing results
 * both come back through onActivityResult, and ad loads, purchases and resumes are announced as
 * local broadcasts.
 */
package com.dratavel.truthordare.MainActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dratavel.truthordare.Fragments.BottlesFragment;
import com.dratavel.truthordare.Fragments.SettingsFragment;
import com.dratavel.truthordare.Fragments.SpinFragment;
import com.dratavel.truthordare.Fragments.SurfaceSelectFragment;
import com.dratavel.truthordare.Fragments.TasksFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.MediaObject;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.ThirdParty.CustomViewPager.CustomViewPager;
import com.dratavel.truthordare.Utils.BraveTruthOrDareApplication;
import com.dratavel.truthordare.Utils.FragmentLifecycle;
import com.dratavel.truthordare.Utils.TODUtils;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import sun.bob.tabbar.TabBar;

/**
 * The launcher activity: loads the data, holds the five tabs (Spin, Bottles, Surfaces, Tasks,
 * Settings) in a pager under the tab bar, and serves the fragments with analytics, ads, billing,
 * speech, particles and media items.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Placeholder licence key: billing answers unpaid without the store.
     */
    private static final String LICENSE_KEY = "PLACEHOLDER_LICENSE_KEY";
    private static final String START_APP_ID = "000000000";
    /**
     * Request code of the video capture; onActivityResult matches it before any other result is
     * offered to billing.
     */
    static final int REQUEST_TAKE_VIDEO = 1;

    /**
     * Written only by the native ad callbacks; true only after a load returned at least one ad.
     */
    public boolean hasNativeAd;
    public CustomViewPager viewPager;
    public TabBar tabbar;
    public SpinFragment spinFragment;
    public TasksFragment tasksFragment;
    public BillingProcessor bp;
    /**
     * Index of the page selected last, starting at 0 like the tab bar; the page change listener
     * reads it to pause the page being left before overwriting it.
     */
    public int currentPosition;
    /**
     * Built in onCreate with an empty init listener, so nothing here records whether the engine is
     * ready; shut down in onDestroy.
     */
    public TextToSpeech tts;

    private StartAppAd interstitialAd;
    private StartAppNativeAd startAppNativeAd;
    private View adViewContainer;
    /**
     * Kept as a field because the page change listener looks fragments up in it by position.
     */
    private TasksFragment.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shop's Like cell binds a LikeView, which needs the SDK initialized first.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // UserDataManager reads the store settings when it is built, so it comes last.
        DataManager dataManager = DataManager.getInstance(this);
        dataManager.loadPlistData(this);
        // The default store settings copy must exist before loadStoreSettings reads it.
        dataManager.copyStoreSettingsDefaultPlistIfNeeded(this);
        dataManager.loadStoreSettings(this);
        UserDataManager.getInstance(this);
        // The online refreshes start only after the local data is loaded.
        dataManager.refreshStoreSettingsWithCompletionBlock(this);
        dataManager.refreshOnlineTasks(this);

        setContentView(R.layout.activity_main);
        adViewContainer = findViewById(R.id.adViewContainer);
        tabbar = findViewById(R.id.tabbar);
        viewPager = findViewById(R.id.viewPager);
        // With swiping off, pages change only through the tab bar or setCurrentItem calls from the
        // fragments.
        viewPager.setPagingEnabled(false);

        spinFragment = new SpinFragment();
        tasksFragment = new TasksFragment();
        adapter = new TasksFragment.Adapter(getSupportFragmentManager());
        // The order of addFragment calls fixes the page indexes: 0 Spin, 1 Bottles, 2 Surfaces, 3
        // Tasks, 4 Settings. The tab bar and tab(i) in the tests use the same indexes.
        adapter.addFragment(spinFragment, getString(R.string.kTabSpin));
        adapter.addFragment(new BottlesFragment(), getString(R.string.kTabBottles));
        adapter.addFragment(new SurfaceSelectFragment(), getString(R.string.kTabSurfaces));
        adapter.addFragment(tasksFragment, getString(R.string.kTabTasks));
        adapter.addFragment(new SettingsFragment(), getString(R.string.kTabSettings));
        // With five pages, a limit of four keeps all pages alive from any position, so switching
        // tabs never rebuilds a page and its state survives.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        // Tabs are made from the adapter titles in the same loop order, so tab index i and page
        // index i stay the same page.
        for (int i = 0; i < adapter.getCount(); i++) {
            tabbar.addTab(adapter.getPageTitle(i), null);
        }
        tabbar.selectTab(0);
        tabbar.setOnTabClickListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                // false jumps straight to the page without the scroll animation.
                viewPager.setCurrentItem(index, false);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Pauses the old page through currentPosition before overwriting it, then resumes the
            // new one. A setCurrentItem call from a fragment also passes here, so the tab bar
            // follows it. Every page must implement FragmentLifecycle or the casts throw.
            @Override
            public void onPageSelected(int position) {
                ((FragmentLifecycle) adapter.getItem(currentPosition)).onPauseFragment();
                currentPosition = position;
                tabbar.selectTab(position);
                ((FragmentLifecycle) adapter.getItem(position)).onResumeFragment();
            }
        });

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });

        // The activity is its own billing handler; the processor is released in onDestroy.
        bp = new BillingProcessor(this, LICENSE_KEY, this);

        // The SDK is initialized before loadNativeAds builds its first ad object.
        // showHideAdViews(true) still hides the banner when the app is not free.
        StartAppSDK.init(this, START_APP_ID, false);
        loadNativeAds();
        showHideAdViews(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fragments listening for "applicationDidBecomeActive" are told of each resume, including
        // the first one after onCreate.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("applicationDidBecomeActive"));
    }

    @Override
    protected void onDestroy() {
        // The null checks cover a destroy that comes before onCreate finished creating these
        // objects.
        if (bp != null) {
            bp.release();
        }
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // For the video request the task is closed in each case, also on cancel or an empty
        // result; only a returned Uri becomes a media item.
        if (requestCode == REQUEST_TAKE_VIDEO) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                createMediaObjectForVideo(data.getData());
            }
            spinFragment.dismissCameraAndCloseTask(true);
            return;
        }
        // Other results go to the billing library first, and only ones it does not claim reach the
        // default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //region Analytics
    public void trackAnalytics(String category, String action, String label, String screen) {
        // The screen name is set on the shared tracker before sending, so the event is counted
        // under that screen and later hits keep it.
        Tracker tracker = ((BraveTruthOrDareApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public void trackAnalyticsWithScreen(String screen) {
        Tracker tracker = ((BraveTruthOrDareApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    //endregion

    //region Ads
    public void removeAdViews() {
        // Hides the banner and drops the interstitial. A later showInterstitialAd still builds a
        // new one if the app counts as free.
        adViewContainer.setVisibility(View.GONE);
        interstitialAd = null;
    }

    /**
     * The banner strip shows only in the free application.
     */
    public void showHideAdViews(boolean show) {
        // For example, show true with remove ads bought gives GONE, because isFreeApplication is
        // then false.
        adViewContainer.setVisibility(show && TODUtils.isFreeApplication(this) ? View.VISIBLE : View.GONE);
    }

    public void createAndLoadInterstitial() {
        interstitialAd = new StartAppAd(this);
        interstitialAd.loadAd(null);
    }

    /**
     * Does nothing unless the app is free. When no ad exists, one is created and shown at once.
     * After showing, a new one starts loading so the next call has one ready.
     */
    public void showInterstitialAd() {
        if (!TODUtils.isFreeApplication(this)) {
            return;
        }
        if (interstitialAd == null) {
            createAndLoadInterstitial();
        }
        interstitialAd.showAd();
        createAndLoadInterstitial();
    }

    private void loadNativeAds() {
        startAppNativeAd = new StartAppNativeAd(this);
        // Asks for eight native ads with their images fetched automatically.
        startAppNativeAd.loadAd(new NativeAdPreferences().setAdsNumber(8).setAutoBitmapDownload(true), new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                // The ads are copied into UserDataManager before the broadcast, so receivers of
                // "kStartAppNativeAdDidCached" find them there.
                UserDataManager.getInstance(MainActivity.this).nativeAdsArray = new ArrayList<>(startAppNativeAd.getNativeAds());
                hasNativeAd = !startAppNativeAd.getNativeAds().isEmpty();
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("kStartAppNativeAdDidCached"));
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // A failure leaves UserDataManager.nativeAdsArray as it was and only clears the
                // flag.
                hasNativeAd = false;
            }
        });
    }
    //endregion

    //region Particles
    /**
     * Coins twinkle over the view until fadeOutParticlesFromView.
     */
    public void showParticlesOnView(View view) {
        // Particles are added as children, so a view that cannot hold children gets none.
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < 6; i++) {
            ImageView particle = new ImageView(this);
            particle.setImageResource(R.drawable.coin);
            // The tag marks the six coins so fadeOutParticlesFromView can find them among the
            // view's own children.
            particle.setTag(R.id.particle);
            // Each coin is a tenth of the group width plus one: a 500 px wide group gives 51 px
            // coins, and a group not laid out yet (width 0) gives 1 px.
            int size = group.getWidth() / 10 + 1;
            group.addView(particle, new ViewGroup.LayoutParams(size, size));
            // The position is random over the whole group, so a coin near the right or bottom edge
            // can be cut off.
            particle.setX((float) Math.random() * group.getWidth());
            particle.setY((float) Math.random() * group.getHeight());
            // Grows from 30% to full size about the coin's centre, then shrinks back because of
            // REVERSE.
            ScaleAnimation twinkle = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Coins 0 to 5 pulse in 400, 500, and up to 900 ms, so they twinkle out of step.
            twinkle.setDuration(400 + 100 * i);
            twinkle.setRepeatMode(Animation.REVERSE);
            twinkle.setRepeatCount(Animation.INFINITE);
            particle.startAnimation(twinkle);
        }
    }

    public void fadeOutParticlesFromView(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        // Walks backwards because removing a child shifts the indexes after it; walking forwards
        // would skip the child after each removed coin.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // The tag is compared with equals because it holds a boxed resource id.
            if (child.getTag() != null && child.getTag().equals(R.id.particle)) {
                AlphaAnimation fade = new AlphaAnimation(1, 0);
                fade.setDuration(300);
                // The endless twinkle is cleared before the fade starts.
                child.clearAnimation();
                child.startAnimation(fade);
                group.removeView(child);
            }
        }
    }
    //endregion

    //region Media
    /**
     * Saves "<name>.jpg" and "<name>-thumb.jpg" in the Documents folder and adds an image item.
     */
    public void createMediaObjectForImage(Bitmap bitmap) {
        // One millisecond timestamp names the image, its thumbnail and the media item, which ties
        // them together.
        String name = String.valueOf(System.currentTimeMillis());
        // getDir returns the private folder, creating it if needed; the same call is used for
        // videos' thumbnails.
        File documentsDir = getDir("Documents", MODE_PRIVATE);
        File imageFile = new File(documentsDir, name + ".jpg");
        saveJpeg(bitmap, imageFile);
        // The thumbnail is a quarter of each side, never below 1 px: 1000x800 gives 250x200, and a
        // 3 px wide bitmap gives 1 px.
        saveJpeg(Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 4), Math.max(1, bitmap.getHeight() / 4), true),
                new File(documentsDir, name + "-thumb.jpg"));
        addMediaObject(name, 0, Uri.fromFile(imageFile));
    }

    /**
     * Only a thumbnail is written for a video; the video itself stays where the camera app put it.
     */
    private void createMediaObjectForVideo(Uri videoUri) {
        String name = String.valueOf(System.currentTimeMillis());
        // The camera app answers with a content Uri, which has no file path: the frame is read
        // through the Uri.
        Bitmap thumb = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Reads the first frame through the Uri; any failure is printed and leaves thumb null.
            retriever.setDataSource(this, videoUri);
            thumb = retriever.getFrameAtTime(0);
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a frame the item is still added, but no "-thumb.jpg" file exists for it.
        if (thumb != null) {
            // extractThumbnail scales and centre-crops the frame to exactly 512x384.
            saveJpeg(ThumbnailUtils.extractThumbnail(thumb, 512, 384), new File(getDir("Documents", MODE_PRIVATE), name + "-thumb.jpg"));
        }
        // Type 1 marks a video; the item keeps the camera's Uri.
        addMediaObject(name, 1, videoUri);
    }

    private void addMediaObject(String name, int type, Uri uri) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.mediaFileName = name;
        mediaObject.mediaType = type;
        mediaObject.mediaURI = uri;
        UserDataManager userDataManager = UserDataManager.getInstance(this);
        // The item is appended to the shared list, and then the whole list is saved.
        userDataManager.mediaArray.add(mediaObject);
        userDataManager.saveMediaArray(this);
    }

    private static void saveJpeg(Bitmap bitmap, File file) {
        // The stream closes even when compress or the write fails. Errors are only printed, so the
        // caller adds the media item anyway.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Billing
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Screens waiting for a purchase listen for "iapProductPurchased" and read the "productId"
        // extra.
        Intent intent = new Intent("iapProductPurchased");
        intent.putExtra("productId", productId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }
    //endregion
}
