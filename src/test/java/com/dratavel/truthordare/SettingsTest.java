/*
 * Robolectric tests for the settings screen and the screens it opens. Each test starts the game
 * with the inherited startGame, moves to page 4 with tab, clicks rows and switches by view id, and
 * then checks the views, the values stored through DataManager and shared preferences, the
 * activity's locale, and any intents or fragments that result. Fragments opened from settings are
 * read through top(), the fragment in custom_fragment_container, so a null top means the overlay
 * has closed. Timer-driven screens are moved forward with runUntil, which advances the main looper
 * clock while real time also passes.
 */
package com.dratavel.truthordare;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dratavel.truthordare.Fragments.AboutFragment;
import com.dratavel.truthordare.Fragments.LanguageSelectionFragment;
import com.dratavel.truthordare.Fragments.MoreAppsFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Utils.TODUtils;
import com.dratavel.truthordare.server.GameServerStandIn;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab, the language list, about and more apps. */
public class SettingsTest extends GameTestBase {

    /**
     * Counts MediaPlayer objects created once the create listener is installed. It is reset to
     * zero before each measured action, so 0 means no sound effect started and 1 means exactly one
     * did.
     */
    private int players;

    @Test
    public void switchesShowAndStoreTheirStateAndTheGameObeysThem() {
        // Count every MediaPlayer that Robolectric creates, so a later bottle tap shows whether a
        // sound effect plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
        startGame();
        UserDataManager user = UserDataManager.getInstance(activity);
        tab(4);
        Switch sound = activity.findViewById(R.id.soundEffectSwitch), speak = activity.findViewById(R.id.talkSwitch);
        // On a fresh install both switches start out on.
        assertTrue(sound.isChecked() && speak.isChecked());
        sound.performClick();
        speak.performClick();
        // The clicks change the flags in UserDataManager straight away, not only the switch views.
        assertFalse(user.isSoundEffectsEnabled() || user.isSpeakTasksEnabled());
        // User data is saved as a JSON string under UserDataDictionaryKey, with each flag as a
        // quoted string, here "0" for off. The assertion message is the stored string, so a
        // failure prints it.
        String stored = DataManager.getInstance(activity).stringForKey("UserDataDictionaryKey", activity);
        assertTrue(stored, stored.contains("\"enableSoundEffects\":\"0\"") && stored.contains("\"enableSpeakTasks\":\"0\""));

        tab(1);
        // Reset after startGame and the settings clicks so only the bottle tap is counted; with
        // sound off it must create no player.
        players = 0;
        activity.findViewById(R.id.rightBottleButton).performClick();
        assertEquals(0, players);
        tab(0);
        // With speech off a fling still shows the mission board, but the activity's text-to-speech
        // must have spoken nothing.
        fling();
        runAnimations(1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.missionBoardContainer).getVisibility());
        assertNull(shadowOf(activity.tts).getLastSpokenText());

        tab(4);
        // Turning sound back on makes the same tap create exactly one player, which shows the
        // earlier zero came from the switch.
        sound.performClick();
        tab(1);
        activity.findViewById(R.id.rightBottleButton).performClick();
        assertEquals(1, players);
    }

    @Test
    public void languageListStoresAndAppliesTheChosenLanguage() throws Exception {
        startGame();
        tab(4);
        // res() turns the flag drawable back into its resource id; English is shown when no
        // language has been stored.
        assertEquals(R.drawable.english, res(((ImageView) activity.findViewById(R.id.currentLanguageImage)).getDrawable()));
        activity.findViewById(R.id.languagesRow).performClick();
        runAnimations(400);
        assertTrue(top() instanceof LanguageSelectionFragment);
        RecyclerView list = activity.findViewById(R.id.languageRecyclerView);
        // Expected rows in adapter order. Each flag is looked up by the lower-cased name, e.g.
        // "German" gives R.drawable.german, and only row 0 (English) has its radio button checked.
        String[] names = {"English", "German", "Spanish", "Italian", "Russian", "Hebrew", "Portuguese"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            // findViewHolderForAdapterPosition gives null for rows that are not laid out, so all
            // seven rows must fit on screen here.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) row.findViewById(R.id.languageLabel)).getText().toString());
            assertEquals(activity.getResources().getIdentifier(names[i].toLowerCase(), "drawable", activity.getPackageName()),
                    res(((ImageView) row.findViewById(R.id.flagImageView)).getDrawable()));
            assertEquals(i == 0, ((RadioButton) row.findViewById(R.id.languageCellRadioButton)).isChecked());
        }
        // Tapping row 1 picks German. The list closes itself, and the code "de" must reach
        // DataManager, the default shared preferences, the resource configuration and TODUtils.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.languageCellTouchArea).performClick();
        runAnimations(400);
        assertNull(top());
        assertEquals("de", DataManager.getInstance(activity).stringForKey("lang", activity));
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity).getString("lang", null));
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("de", TODUtils.getCurrentLanguage(activity));
        // The online tasks file name is built as OnlineTasks-<code>.plist.
        assertEquals("OnlineTasks-de.plist", TODUtils.getOnlineTasksPlistFileName(activity));
        assertEquals(R.drawable.german, res(((ImageView) activity.findViewById(R.id.currentLanguageImage)).getDrawable()));

        // The texts follow: a Settings row, the task a fling shows on Spin, and after a restart the online tasks.
        assertTrue(texts((View) activity.findViewById(R.id.soundEffectSwitch).getParent()).contains("Soundeffekte"));
        List<String> kids = new ArrayList<>();
        // Collect the six kids tasks, task_kids_1 to task_kids_6, from the resources that are now
        // German.
        for (int i = 1; i <= 6; i++) kids.add(activity.getString(activity.getResources().getIdentifier("task_kids_" + i, "string", activity.getPackageName())));
        assertTrue(kids.toString(), kids.contains("Mach zehn Hampelmänner"));
        tab(0);
        fling();
        runAnimations(1500);
        String mission = ((TextView) activity.findViewById(R.id.missionText)).getText().toString();
        // The mission shown after a fling must be one of these, so the Spin screen reads the new
        // locale.
        assertTrue(mission, kids.contains(mission));
        // Serve stubs/server-files and src/main/assets on a free port, which start(0) returns, and
        // point the app at it through the tod.server.url system property.
        GameServerStandIn server = new GameServerStandIn(new File("stubs/server-files"), new File("src/main/assets"));
        System.setProperty("tod.server.url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            // Restart the app: resetHost and the Application's onCreate run start-up again, so the
            // stored German is applied from storage and not from the earlier click.
            resetHost();
            RuntimeEnvironment.getApplication().onCreate();
            startGame();
            DataManager data = DataManager.getInstance(activity);
            // Online tasks load asynchronously, so wait for the ready flag before reading category
            // 4.
            idleUntil(() -> data.isOnlineCategoryReady);
            assertEquals(5, data.taskCategoriesArray.get(4).tasksArray.size());
            assertEquals("Imitiere einen anderen Spieler, so gut du kannst", data.taskCategoriesArray.get(4).tasksArray.get(4).taskDescription);
        } finally {
            // Stop the server and clear the property even when an assertion fails, so later tests
            // do not point at this port.
            server.stop();
            System.clearProperty("tod.server.url");
        }
    }

    @Test
    public void storedSwitchStatesAreOnUntilSet() {
        // Seed stored user data that holds only enableSoundEffects set to "0"; the missing
        // enableSpeakTasks key must read as on.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
                .putString("UserDataDictionaryKey", "{\"Credits\":\"0\",\"enableSoundEffects\":\"0\"}").commit();
        startGame();
        tab(4);
        assertFalse(((Switch) activity.findViewById(R.id.soundEffectSwitch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.talkSwitch)).isChecked());
        assertTrue(UserDataManager.getInstance(activity).isSpeakTasksEnabled());
    }

    @Test
    public void languageNamesAndOnlineTasksFileNamesFollowTheStoredCode() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Locale device = Locale.getDefault();
        try {
            // Each case holds the stored code, the expected name and the expected file code. "iw"
            // is named Hebrew and written as "he" in the file name. An unlisted code such as "fr"
            // is named English but keeps its own code in the file name.
            String[][] cases = {{"en", "English", "en"}, {"de", "German", "de"}, {"es", "Spanish", "es"}, {"it", "Italian", "it"},
                    {"ru", "Russian", "ru"}, {"he", "Hebrew", "he"}, {"iw", "Hebrew", "he"}, {"pt", "Portuguese", "pt"}, {"fr", "English", "fr"}};
            for (String[] c : cases) {
                DataManager.getInstance(app).setStringForKey(c[0], "lang", app);
                assertEquals(c[1], TODUtils.getCurrentLanguageName(app));
                assertEquals("OnlineTasks-" + c[2] + ".plist", TODUtils.getOnlineTasksPlistFileName(app));
            }
            // With an empty stored code the name follows the JVM default locale, here Russian.
            DataManager.getInstance(app).setStringForKey("", "lang", app);
            Locale.setDefault(new Locale("ru"));
            assertEquals("Russian", TODUtils.getCurrentLanguageName(app));
            // the next start applies the stored language ("he" handed to Locale as "iw")
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lang", "he").commit();
            app.onCreate();
            assertEquals(new Locale("iw"), Locale.getDefault());
            assertEquals(new Locale("iw"), app.getResources().getConfiguration().locale);
        } finally {
            // Restore the JVM default locale so Russian or Hebrew does not leak into later tests.
            Locale.setDefault(device);
        }
    }

    @Test
    public void purchaseRateAndShareRowsGoToBillingTheStoreAndAChooser() {
        startGame();
        tab(4);
        activity.findViewById(R.id.removeAdsRow).performClick();
        idle();
        // The remove-ads click starts a billing flow that never completes here, so nothing is
        // bought, the app stays free and the banner stays visible.
        assertFalse(activity.bp.isPurchased("com.dratavel.truthordare.remove_ads"));
        assertTrue(TODUtils.isFreeApplication(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewContainer).getVisibility());
        activity.findViewById(R.id.restorePurchasesRow).performClick();
        idle();
        // Restoring with no purchases shows an alert titled kRestoreFailedText, read from the
        // appcompat alertTitle view.
        assertEquals(activity.getString(R.string.kRestoreFailedText), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        String store = "https://play.google.com/store/apps/details?id=com.dratavel.truthordare";
        activity.findViewById(R.id.rateRow).performClick();
        // The rate row first tries the market: URI for the package.
        assertEquals(Uri.parse("market://details?id=com.dratavel.truthordare"), shadowOf(activity).getNextStartedActivity().getData());
        // no market app: the web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With checkActivities on, startActivity only succeeds for intents that resolve.
        // Registering a browser for the web URL alone makes the market intent fail, so the row
        // must fall back to the Play Store web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        activity.findViewById(R.id.rateRow).performClick();
        assertEquals(Uri.parse(store), shadowOf(activity).getNextStartedActivity().getData());
        // Turn checking off again so later intents start without needing resolve info.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        activity.findViewById(R.id.shareRow).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; its text is the title, a blank
        // line and the web store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Truth or Dare\n\n" + store, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsShowsABubblePerCachedAdUpToEightAndClosesOnTheBackground() throws Exception {
        startGame();
        // Frames only as the clock moves: idling alone would run the bubbles' endless pulse for
        // ever. The clock must then move for layouts too (their sync barrier holds the queue).
        ShadowChoreographer.setPaused(true);
        UserDataManager user = UserDataManager.getInstance(activity);
        // startGame leaves eight cached native ads. Dropping indices 3 to 7 keeps three, so only
        // bubble1 to bubble3 should show.
        assertEquals(8, user.nativeAdsArray.size());
        user.nativeAdsArray.subList(3, 8).clear();
        activity.findViewById(R.id.plusButton).performClick();
        runAnimations(700);
        activity.findViewById(R.id.moreAppsRealButton).performClick();
        runAnimations(50);
        assertTrue(top() instanceof MoreAppsFragment);
        View background = activity.findViewById(R.id.moreAppsSemiBlackShowBg);
        // The background has no click listener until the opening finishes, so runUntil waits for
        // the listener to be set.
        assertFalse(background.hasOnClickListeners());
        runUntil(background::hasOnClickListeners);
        assertBubbles(3);
        // bubble2 belongs to the ad at index 1; one tap must record one impression and one click
        // on it.
        activity.findViewById(R.id.bubble2).performClick();
        NativeAdDetails ad = user.nativeAdsArray.get(1);
        assertEquals(1, ad.getImpressionCount());
        assertEquals(1, ad.getClickCount());
        // Tapping the background closes the screen; wait until the container is empty.
        background.performClick();
        runUntil(() -> top() == null);

        // 3 + 7 gives 10 ads, but there are only eight bubbles, and all eight must be visible.
        for (int i = 0; i < 7; i++) {
            user.nativeAdsArray.add(new NativeAdDetails("extra", 0));
        }
        tab(4);
        activity.findViewById(R.id.moreFreeGamesRow).performClick();
        runAnimations(50);
        View background2 = activity.findViewById(R.id.moreAppsSemiBlackShowBg);
        runUntil(background2::hasOnClickListeners);
        assertBubbles(8);

        // left with the back button while the bubbles still appear: their timer ends with the screen
        activity.onBackPressed();
        // Reopen and wait for the first bubble, so the back press below lands while bubbles are
        // still appearing.
        activity.findViewById(R.id.moreFreeGamesRow).performClick();
        runAnimations(50);
        runUntil(() -> activity.findViewById(R.id.bubble1).getVisibility() == View.VISIBLE);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on the screen's timer threads reach the default handler;
        // collect them here instead of losing them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            activity.onBackPressed();
            assertNull(top());
            // Give the timer threads real time to fire after the fragment has gone. Any crash they
            // cause is recorded, and the list must stay empty.
            Thread.sleep(400);
        } finally {
            // Restore the previous handler even if an assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aboutOpensFromSettingsAndBackClosesIt() {
        startGame();
        tab(4);
        activity.findViewById(R.id.aboutRow).performClick();
        idle();
        assertTrue(top() instanceof AboutFragment);
        activity.findViewById(R.id.aboutBackButton).performClick();
        idle();
        assertNull(top());
        activity.findViewById(R.id.aboutRow).performClick();
        idle();
        // The system back press must close About too, and the pager must stay on the settings
        // page, index 4.
        activity.onBackPressed();
        idle();
        assertNull(top());
        assertEquals(4, activity.viewPager.getCurrentItem());
    }

    /**
     * Bubbles 1 to shown must be VISIBLE and the rest INVISIBLE, not GONE. For example, shown 3
     * gives bubble1 to bubble3 visible and bubble4 to bubble8 invisible. top() must hold the
     * fragment.
     */
    private void assertBubbles(int shown) {
        int[] ids = {R.id.bubble1, R.id.bubble2, R.id.bubble3, R.id.bubble4, R.id.bubble5, R.id.bubble6, R.id.bubble7, R.id.bubble8};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i < shown ? View.VISIBLE : View.INVISIBLE, top().getView().findViewById(ids[i]).getVisibility());
        }
    }

    /** Runs the main looper with the clock moving while the screen's timer threads post their steps. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each moving the looper clock 50 ms and sleeping 20 ms, which is about
        // 10 s of looper time and 4 s of wall time. The final assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Fragment top() {
        // Null when no fragment sits in custom_fragment_container; the tests read that as the
        // overlay being closed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.custom_fragment_container);
    }

    private static int res(Drawable d) {
        // Robolectric's drawable shadow records the resource id a drawable was created from, so
        // flags can be compared as R.drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }
}
