/*
 * Drives the game through MainActivity and checks the results: spinning by fling, tapping the
 * mission board, the side menu, the media gallery and video capture. The tests then check credits,
 * the task pool, ads, saved media, and what each step plays or speaks. recordSounds hooks the
 * media player shadow so that each played data source and each created player are collected in
 * order. Time is moved on with run, so animations and delayed steps finish before the asserts.
 * restartUserData clears the UserDataManager singleton, so the next getInstance rebuilds it from
 * stored data.
 */
package com.dratavel.truthordare;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dratavel.truthordare.Fragments.MediaFragment;
import com.dratavel.truthordare.Fragments.MoreAppsFragment;
import com.dratavel.truthordare.Fragments.ShopFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.MediaObject;
import com.dratavel.truthordare.Objects.RewardObject;
import com.dratavel.truthordare.Objects.TaskObject;
import com.startapp.android.publish.adsCommon.StartAppAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Spin, side menu, media gallery and task video, driven from MainActivity, then the rules
 * they rest on: the task pool's category, credits, the saved media list.
 */
public class PlayTest extends GameTestBase {

    /**
     * Filled by recordSounds in play order; it stays empty in tests that do not call it.
     */
    private final List<DataSource> sounds = new ArrayList<>();
    /**
     * One shadow per MediaPlayer created, in the order they were created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void flingShowsSpokenTaskAndTapPaysRetiresAndFliesCoin() {
        recordSounds();
        startGame();
        UserDataManager user = UserDataManager.getInstance(activity);
        // The play-task reward is read from settings, so credits are checked as multiples of it.
        int reward = DataManager.getInstance(activity).rewardObjectWithType(DataManager.RewardType.RewardTypePlayTask).reward;

        fling();
        assertEquals(View.VISIBLE, view(R.id.missionBoardContainer).getVisibility());
        String task = activity.spinFragment.missionText.getText().toString();
        // The shown task must be one of the selected category's texts, resolved through their
        // string resources.
        assertTrue(task, taskTexts().contains(task));
        // The spoken text is read only after 1000 ms of clock time has run.
        run(1000);
        assertEquals(task, shadowOf(activity.tts).getLastSpokenText());

        tapBoard();
        // 3000 ms lets the payment, the coin's flight and fade, and both sounds finish.
        run(3000);
        assertEquals(reward, user.userCredits());
        assertEquals(View.GONE, view(R.id.missionBoardContainer).getVisibility());
        // The coin flew to the shop button (its sound plays when the flight ends) and faded.
        assertEquals(View.INVISIBLE, view(R.id.coinIV).getVisibility());
        // success plays first and coin_single second, and each is compared as the android.resource
        // Uri of its raw id.
        assertEquals(Arrays.asList(sound(R.raw.success), sound(R.raw.coin_single)), sounds);
        // each sound played to its end and its player was released
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        // Sound effects and speech off: the next play pays but plays and speaks nothing.
        user.setSoundEffectsEnabled(false, activity);
        user.setSpeakTasksEnabled(false, activity);
        sounds.clear();
        shadowOf(activity.tts).clearLastSpokenText();
        fling();
        // A task is not repeated until the pool is used up, so the second spin must show another
        // text.
        assertFalse(task.equals(activity.spinFragment.missionText.getText().toString()));
        tapBoard();
        run(3000);
        assertEquals(2 * reward, user.userCredits());
        assertTrue(sounds.isEmpty());
        // Cleared before the spin, so null proves nothing was spoken since.
        assertNull(shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void everyTaskOnceThenAllPlayedDialogAndAdEveryThirdTask() {
        startGame();
        // showCount is static and keeps its value across tests, so it is reset here to count only
        // this test's ads.
        StartAppAd.showCount = 0;
        int perAd = DataManager.getInstance(activity).storeSettingsObject.numberOfTasksPerAd;
        Set<String> all = taskTexts();
        // Round 1 ends with "Shuffle": the pool is full again for round 2, which ends with "Choose new".
        for (int round = 0; round < 2; round++) {
            Set<String> played = new HashSet<>();
            for (int i = 1; i <= all.size(); i++) {
                fling();
                // add returns false for a repeat, so a task shown twice within one round fails
                // here.
                assertTrue(played.add(activity.spinFragment.missionText.getText().toString()));
                tapBoard();
                run(3000);
                // Ads follow the running total over both rounds: with 3 tasks per ad and 4 tasks a
                // round, task 3 of round 1 gives (4 + 3) / 3 = 2 ads.
                assertEquals((round * all.size() + i) / perAd, StartAppAd.showCount);
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The all-played dialog shows only after the last task of the round, never before.
                assertEquals(i == all.size(), dialog != null && dialog.isShowing());
            }
            assertEquals(all, played);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Round 0 presses the positive button and stays on page 0; round 1 presses the neutral
            // button, which moves to page 3.
            dialog.getButton(round == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            assertEquals(round == 0 ? 0 : 3, activity.viewPager.getCurrentItem());
        }
        assertEquals(3, activity.tabbar.getSelectedTab());
    }

    @Test
    public void sideMenuOpensClosesTakesScreenshotAndOpensScreens() {
        recordSounds();
        startGame();
        View camera = view(R.id.cameraRealButton);
        // The menu buttons take no clicks until plusButton opens the menu; the second press closes
        // it and the third opens it again for the camera.
        assertFalse(camera.isClickable());
        view(R.id.plusButton).performClick();
        assertTrue(camera.isClickable() && view(R.id.mediaRealButton).isClickable());
        view(R.id.plusButton).performClick();
        assertFalse(camera.isClickable());
        view(R.id.plusButton).performClick();

        camera.performClick();
        run(3000);
        // The screenshot leaves no fragment in the overlay container.
        assertEquals(0, container().getChildCount());
        assertEquals(Arrays.asList(sound(R.raw.camera_shutter)), sounds);
        List<MediaObject> media = UserDataManager.getInstance(activity).mediaArray;
        assertEquals(1, media.size());
        MediaObject shot = media.get(0);
        // mediaType 0 marks an image; addVideo uses 1 for a video.
        assertEquals(0, shot.mediaType);
        File documents = activity.getDir("Documents", Activity.MODE_PRIVATE);
        // Both the full image and its -thumb copy are written to Documents.
        assertTrue(new File(documents, shot.mediaFileName + ".jpg").length() > 0);
        assertTrue(new File(documents, shot.mediaFileName + "-thumb.jpg").length() > 0);
        assertEquals(Uri.fromFile(new File(documents, shot.mediaFileName + ".jpg")), shot.mediaURI);
        // The list is stored under MediaArrayKey right away, without an explicit saveMediaArray.
        assertTrue(DataManager.getInstance(activity).stringForKey("MediaArrayKey", activity).contains(shot.mediaFileName));

        view(R.id.shopRealButton).performClick();
        run(1000);
        assertTrue(top() instanceof ShopFragment);
        activity.findViewById(R.id.shopCloseButton).performClick();
        run(1000);
        assertNull(top());
        view(R.id.mediaRealButton).performClick();
        run(1000);
        assertTrue(top() instanceof MediaFragment);
        activity.findViewById(R.id.mediaCloseButton).performClick();
        run(1000);
        assertNull(top());
        // The looper is not run here: the bubbles pulse for ever, and Robolectric would run that to no end.
        view(R.id.moreAppsRealButton).performClick();
        // Commits the fragment transaction without idling the looper, for the reason given above.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(top() instanceof MoreAppsFragment);
    }

    @Test
    public void galleryShowsItemsOpensSharesAndDeletes() {
        startGame();
        openMedia();
        MediaFragment media = (MediaFragment) top();
        // With no media saved, the empty-state container is shown.
        assertEquals(View.VISIBLE, media.getView().findViewById(R.id.noMediaContainer).getVisibility());
        activity.findViewById(R.id.mediaCloseButton).performClick();
        run(1000);

        activity.createMediaObjectForImage(Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888));
        // The video goes straight into the in-memory list; only the image was made through the
        // activity.
        addVideo(Uri.parse("content://media/external/video/media/7"));
        openMedia();
        media = (MediaFragment) top();
        RecyclerView grid = media.getView().findViewById(R.id.mediaRecyclerView);
        assertEquals(View.INVISIBLE, media.getView().findViewById(R.id.noMediaContainer).getVisibility());
        // Two cells, image first: it has no play icon and the video has one.
        assertEquals(2, grid.getChildCount());
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.mediaImageView)).getDrawable());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.playIcon).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.playIcon).getVisibility());

        // The image: shown full size, shared through a chooser.
        grid.getChildAt(0).findViewById(R.id.mediaCellTouchArea).performClick();
        run(1000);
        // Page 1 of the gallery's pager shows the single item; page 0 is the grid.
        assertEquals(1, media.viewPager.getCurrentItem());
        ImageView image = media.singleMediaFragment.imageView;
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        View single = media.singleMediaFragment.getView();
        single.findViewById(R.id.shareMediaButton).performClick();
        // getNextStartedActivity removes the intent it returns, so the video share below reads the
        // next one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", shared.getType());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content Uri to a copy named temporary_file.jpg on external
        // storage; the query's name and size must match that copy.
        assertEquals("content", stream.getScheme());
        File copy = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
        try (Cursor c = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(copy.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(copy.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertTrue(copy.length() > 0);

        // Deleted: gone from the saved list and the grid.
        single.findViewById(R.id.deleteMediaButton).performClick();
        run(1000);
        // Deleting returns the pager to the grid.
        assertEquals(0, media.viewPager.getCurrentItem());
        List<MediaObject> saved = UserDataManager.getInstance(activity).mediaArray;
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).mediaType);
        // The stored list no longer holds any item of type 0.
        assertFalse(DataManager.getInstance(activity).stringForKey("MediaArrayKey", activity).contains("\"mediaType\":0"));
        assertEquals(1, grid.getChildCount());

        // The video: played through its Uri, shared as mp4.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        grid.getChildAt(0).findViewById(R.id.mediaCellTouchArea).performClick();
        run(1000);
        VideoView video = media.singleMediaFragment.mVideoView;
        assertEquals(View.VISIBLE, video.getVisibility());
        ShadowVideoView shadowVideo = shadowOf(video);
        // The video plays from its content Uri, with no file copy.
        assertEquals("content://media/external/video/media/7", shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        single.findViewById(R.id.shareMediaButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        // A video is shared through its own saved Uri.
        assertEquals(saved.get(0).mediaURI, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // the game closed with the gallery open
        controller.pause().stop().destroy();
    }

    @Test
    public void movieButtonAsksForCameraOrFilmsTaskIntoVideoItem() {
        startGame();
        fling();
        view(R.id.movieButton).performClick();
        // Without camera permission the button requests CAMERA with request code 2.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(2, request.requestCode);
        // Removes the permission dialog's intent, so the next call below returns the capture
        // intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog's intent
        run(1000);

        // Adds the camera feature, the permission, and an activity that resolves
        // ACTION_VIDEO_CAPTURE.
        grantCamera();
        View board = view(R.id.missionBoardContainer);
        // The board's size before recording, to check that it shrinks back afterwards.
        int width = board.getWidth();
        int height = board.getHeight();
        Uri video = Uri.parse("content://media/external/video/media/42");
        // A frame at time 0 for the video Uri, so a thumbnail can be made from it.
        ShadowMediaMetadataRetriever.addFrame(activity, video, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Cancelled, then filmed: either way the board shrinks back and the task is closed (paid).
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // The cancelled pass has already closed the task, so the second pass needs a new spin.
            if (result == Activity.RESULT_OK) {
                fling();
            }
            assertEquals(View.VISIBLE, board.getVisibility());
            view(R.id.movieButton).performClick();
            run(1000);
            // While recording, the board spans the window's width and the tab bar's bottom edge is
            // at the window's bottom.
            assertEquals(activity.getWindow().getDecorView().getWidth(), board.getWidth());
            assertEquals(activity.getWindow().getDecorView().getHeight(), onScreen(activity.tabbar).bottom);
            ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
            // RESULT_OK carries the video Uri as data; the cancel carries no intent.
            shadowOf(activity).receiveResult(capture.intent, result, result == Activity.RESULT_OK ? new Intent().setData(video) : null);
            // 4000 ms lets the board shrink back and the task close.
            run(4000);
            assertEquals(width, board.getWidth());
            assertEquals(height, board.getHeight());
            assertEquals(View.GONE, board.getVisibility());
        }
        // Both passes paid, cancel and film alike: twice the play reward.
        assertEquals(2 * DataManager.getInstance(activity).rewardObjectWithType(DataManager.RewardType.RewardTypePlayTask).reward,
                UserDataManager.getInstance(activity).userCredits());
        List<MediaObject> media = UserDataManager.getInstance(activity).mediaArray;
        // Only the filmed pass added a media item, of type 1 with the captured Uri.
        assertEquals(1, media.size());
        assertEquals(1, media.get(0).mediaType);
        assertEquals(video, media.get(0).mediaURI);
        assertTrue(new File(activity.getDir("Documents", Activity.MODE_PRIVATE), media.get(0).mediaFileName + "-thumb.jpg").length() > 0);
    }

    // ---- the rules they rest on ----

    @Test
    public void taskPoolIsFedBySelectedCategory() {
        startGame();
        DataManager data = DataManager.getInstance(activity);
        // Category 2 and then category 1 are stored under kSelectedCategoryId; each must feed the
        // next spin.
        for (int category : new int[]{2, 1}) {
            data.setIntegerForKey(category, "kSelectedCategoryId", activity);
            // Leaving and coming back to Spin refills the pool from the selected category.
            activity.tabbar.getChildAt(3).performClick();
            activity.tabbar.getChildAt(0).performClick();
            idle();
            fling();
            String shown = activity.spinFragment.missionText.getText().toString();
            boolean found = false;
            for (TaskObject task : data.getCategoryObjectWithId(data.getCategoryIdForInt(category), activity).tasksArray) {
                // The shown text is compared with each task's string resource named by localKey;
                // |= keeps found true once any task matches.
                found |= shown.equals(activity.getString(activity.getResources().getIdentifier(task.localKey, "string", activity.getPackageName())));
            }
            assertTrue(shown, found);
            tapBoard();
            // The task is closed before the next category, so the board is hidden for the next
            // spin.
            run(3000);
        }
    }

    @Test
    public void creditsAddRemoveAndSurviveRestartAndPlayRewardMustBeActive() throws Exception {
        startGame();
        UserDataManager user = UserDataManager.getInstance(activity);
        assertEquals(0, user.userCredits());
        // 30 − 12 = 18, then 18 − 20 = −2: the balance may go negative; adding 7 gives 5.
        user.addUserCredits(30, activity);
        user.removeCredits(12, activity);
        assertEquals(18, user.userCredits());
        user.removeCredits(20, activity);
        assertEquals(-2, user.userCredits());
        user.addUserCredits(7, activity);
        // The reloaded manager reads 5, so each change was stored.
        assertEquals(5, restartUserData().userCredits());

        DataManager data = DataManager.getInstance(activity);
        RewardObject play = data.rewardObjectWithType(DataManager.RewardType.RewardTypePlayTask);
        // The bundled play-task reward is 5.
        assertEquals(5, play.reward);
        play.isActive = false;
        // An inactive reward is not returned: the lookup yields null.
        assertNull(data.rewardObjectWithType(DataManager.RewardType.RewardTypePlayTask));
    }

    @Test
    public void savedMediaListSurvivesRestartWithItsUris() throws Exception {
        startGame();
        activity.createMediaObjectForImage(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        addVideo(Uri.parse("content://media/external/video/media/9"));
        UserDataManager user = UserDataManager.getInstance(activity);
        // Saved explicitly, since addVideo changes only the in-memory list.
        user.saveMediaArray(activity);
        List<MediaObject> before = user.mediaArray;

        List<MediaObject> after = restartUserData().mediaArray;
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(before.get(i).mediaFileName, after.get(i).mediaFileName);
            assertEquals(before.get(i).mediaType, after.get(i).mediaType);
            assertEquals(before.get(i).mediaURI, after.get(i).mediaURI);
        }
        // The image is stored with a file Uri, the video with its content Uri.
        assertEquals("file", after.get(0).mediaURI.getScheme());
        assertEquals("content", after.get(1).mediaURI.getScheme());
    }

    /** A new UserDataManager, as after a restart of the app: it reads what was stored. */
    private UserDataManager restartUserData() throws Exception {
        // Clears the same static field that resetHost clears, but leaves DataManager in place.
        Field field = UserDataManager.class.getDeclaredField("userDataManager");
        field.setAccessible(true);
        field.set(null, null);
        return UserDataManager.getInstance(activity);
    }

    // ---- helpers ----

    private View view(int id) {
        // Looks inside the spin fragment's view, where the board and menu buttons live.
        return activity.spinFragment.getView().findViewById(id);
    }

    private android.view.ViewGroup container() {
        return activity.findViewById(R.id.custom_fragment_container);
    }

    private Fragment top() {
        // The fragment now in the overlay container, or null when none is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.custom_fragment_container);
    }

    private void tapBoard() {
        View text = activity.spinFragment.missionText;
        long t = SystemClock.uptimeMillis();
        // A down and an up at (20, 20), 50 ms apart, make a tap through the text's touch handling
        // rather than performClick.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    private Set<String> taskTexts() {
        Set<String> texts = new HashSet<>();
        // The selected category's texts, each read from the string resource named by its localKey.
        for (TaskObject task : DataManager.getInstance(activity).selectedCategoryObject(activity).tasksArray) {
            texts.add(activity.getString(activity.getResources().getIdentifier(task.localKey, "string", activity.getPackageName())));
        }
        return texts;
    }

    private void openMedia() {
        view(R.id.plusButton).performClick();
        view(R.id.mediaRealButton).performClick();
        run(1000);
        // The third press closes the side menu again, after the gallery has had 1000 ms to open.
        view(R.id.plusButton).performClick();
    }

    private void addVideo(Uri uri) {
        MediaObject video = new MediaObject();
        video.mediaFileName = "video";
        video.mediaType = 1;
        video.mediaURI = uri;
        // Added only in memory; saveMediaArray must run for it to be stored.
        UserDataManager.getInstance(activity).mediaArray.add(video);
    }

    private void grantCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        // The resolver entry lets the capture intent find an activity to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
    }

    private void recordSounds() {
        // Each data source is recorded as it is handed to a player, with the same 100 ms media
        // info as resetHost's provider.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private DataSource sound(int raw) {
        return DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + raw);
    }
}
