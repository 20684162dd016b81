/*
 * Checks the download of store settings and online tasks from a local HTTP server that serves
 * files from the folders it is given. The app finds that server through the tod.server.url system
 * property. Each test writes plist files into a temporary folder and starts the server on a free
 * port. It then starts the game and idles the main looper until a downloaded effect appears.
 * Finally it asserts on credits, DataManager's categories, the copy saved in the app's Documents
 * dir and the server's list of requested names. stopServer undoes the server and the property
 * after each test.
 */
package com.dratavel.truthordare;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dratavel.truthordare.Fragments.SingleCategoryFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.TaskObject;
import com.dratavel.truthordare.Utils.TODUtils;
import com.dratavel.truthordare.server.GameServerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dratavel.truthordare.Managers.DataManager.DataManager.ProductType.ProductTypeOnlineTasks;
import static com.dratavel.truthordare.Managers.DataManager.DataManager.RewardType.RewardTypePlayTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store settings and online tasks from the server stand-in. */
public class OnlineContentTest extends GameTestBase {

    /**
     * Both paths are relative to the test run's working directory; ASSETS is read both by the
     * server and by store().
     */
    private static final File STUB_FILES = new File("stubs/server-files"), ASSETS = new File("src/main/assets");
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned only by serve, so it is still null in a test that fails before serving; stopServer
     * checks for that.
     */
    private GameServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // Cleared so that a later test which never calls serve cannot reach this test's port.
        System.clearProperty("tod.server.url");
    }

    @Test
    public void storeSettingsFromServerShowInShopAndGrantInitialCredits() throws Exception {
        File dir = tmp.newFolder();
        // Version 1.0, 40 free credits and a renamed play task, so every value that arrives can be
        // told apart from the bundled file.
        write(dir, "StoreSettings.plist", store("1.0", 40, "Play online"));
        serve(dir, STUB_FILES);
        startGame();
        UserDataManager user = UserDataManager.getInstance(activity);
        // The download ends on another thread; the balance leaves zero only once the downloaded
        // settings have been applied.
        idleUntil(() -> user.userCredits() != 0);

        assertEquals(40, user.userCredits());
        // The download is also kept under the same name in Documents.
        assertTrue(read(new File(docs(), "StoreSettings.plist")).contains("Play online"));
        // The temporary folder is listed first in serve, and the assertions above expect its
        // StoreSettings.plist to be the one served.
        assertTrue(server.requested.contains("StoreSettings.plist"));
        activity.findViewById(R.id.shopRealButton).performClick();
        idle();
        assertTrue(texts(activity.findViewById(R.id.my_recycler_view)).contains("Play online"));
    }

    @Test
    public void onlineTasksFromServerListUnderTasksAndPlayOnSpin() throws Exception {
        serve(STUB_FILES, ASSETS);
        startGame();
        DataManager data = DataManager.getInstance(activity);
        idleUntil(() -> data.isOnlineCategoryReady);

        // StoreSettings requests are filtered out, so this pins the online order: the settings
        // first, then the tasks file for language "en".
        assertEquals(Arrays.asList("OnlineSettings.plist", "OnlineTasks-en.plist"), onlineRequests());
        assertTrue(new File(docs(), "OnlineTasks-en.plist").exists());
        // The four bundled categories plus the online one, at index 4 with categoryId 4.
        assertEquals(5, data.taskCategoriesArray.size());
        assertEquals(4, data.taskCategoriesArray.get(4).categoryId);
        List<String> online = new ArrayList<>();
        for (TaskObject t : data.taskCategoriesArray.get(4).tasksArray) online.add(t.taskDescription);

        tab(3);
        // The purchase is granted directly on the user manager, so the online tab can open without
        // going through the store.
        UserDataManager.getInstance(activity).userBoughtProductWithType(ProductTypeOnlineTasks, activity);
        View tasks = activity.tasksFragment.getView();
        tasks.findViewById(R.id.onlineTab).performClick();
        idle();
        ViewPager pager = tasks.findViewById(R.id.viewpager);
        assertEquals(4, pager.getCurrentItem());
        // The header shows the category's task count in brackets, then its name: 5 tasks give "(5)
        // Online".
        assertEquals("(5) Online", ((TextView) tasks.findViewById(R.id.topItem)).getText().toString());
        RecyclerView rows = ((SingleCategoryFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(4)).rv;
        assertEquals(5, rows.getAdapter().getItemCount());
        // texts() sees only rows that have been laid out, so the check is containment; the
        // non-empty check keeps it from passing with no rows at all.
        assertTrue(online.containsAll(texts(rows)) && !texts(rows).isEmpty());

        tab(0);
        fling();
        TextView mission = activity.findViewById(R.id.missionText);
        idleUntil(() -> mission.getText().length() > 0);
        List<String> upper = new ArrayList<>();
        // The mission text is compared against upper-cased descriptions, because the assertion
        // below expects it in upper case.
        for (String s : online) upper.add(s.toUpperCase());
        assertTrue(mission.getText().toString(), upper.contains(mission.getText().toString()));
    }

    @Test
    public void serverDownKeepsBundledDataAndOfflineRequestsNothing() throws Exception {
        int port;
        // Binding to port 0 yields a free port; closing the socket right away leaves nothing
        // listening there, so every download is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("tod.server.url", "http://127.0.0.1:" + port + "/");
        startGame();
        // Two failed downloads are expected, each reported by a toast; only the latest is checked
        // for the "Download error" prefix.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error"));
        DataManager data = DataManager.getInstance(activity);
        // The bundled data stays: four categories, no online category, the default play-task name
        // and no initial credits.
        assertEquals(4, data.taskCategoriesArray.size());
        assertFalse(data.isOnlineCategoryReady);
        assertEquals("Play a task", data.rewardObjectWithType(RewardTypePlayTask).actionName);
        assertEquals(0, UserDataManager.getInstance(activity).userCredits());

        serve(STUB_FILES, ASSETS);
        // With no active network isReachable is false, so this second start must not contact the
        // server that is now running.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(TODUtils.isReachable(app));
        startGame();
        // Without this wait the empty request list below could pass only because a download had
        // not run yet.
        drainDownloads();
        assertTrue(server.requested.isEmpty());
        // Still two: the offline start adds no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void storeVersionNewerOrEqualReplacesOlderKeepsAndCreditsComeOnce() throws Exception {
        docs().mkdirs();
        // A saved 2.0 copy exists in Documents before the first start.
        write(docs(), "StoreSettings.plist", store("2.0", 70, "Saved task"));
        File dir = tmp.newFolder();
        // The server offers the older 1.9 with 500 credits; the assertions below expect the saved
        // 2.0 to be kept.
        write(dir, "StoreSettings.plist", store("1.9", 500, "Older task"));
        serve(dir, STUB_FILES);
        startGame();
        UserDataManager user = UserDataManager.getInstance(activity);
        DataManager data = DataManager.getInstance(activity);
        idleUntil(() -> user.userCredits() != 0);
        // 70 comes from the saved 2.0 file, not from the server's 500.
        assertEquals(70, user.userCredits());
        assertEquals("Saved task", data.rewardObjectWithType(RewardTypePlayTask).actionName);

        write(dir, "StoreSettings.plist", store("2.0", 999, "Equal task"));
        // No resetHost here, so data and user are the same singletons as before, and the
        // equal-version settings must reach them.
        startGame();
        idleUntil(() -> "Equal task".equals(data.rewardObjectWithType(RewardTypePlayTask).actionName));
        assertEquals("Equal task", data.rewardObjectWithType(RewardTypePlayTask).actionName);
        // The balance stays 70, not 70 + 999: the equal version replaces the settings but grants
        // no credits again.
        assertEquals(70, user.userCredits());
    }

    @Test
    public void onlineTasksSavedUnderTheNameEqualVersionKeepsItNewerReplacesIt() throws Exception {
        // Storing "de" under the key lang makes the tasks file name OnlineTasks-de.plist, as the
        // next line checks.
        DataManager.getInstance(app).setStringForKey("de", "lang", app);
        assertEquals("OnlineTasks-de.plist", TODUtils.getOnlineTasksPlistFileName(app));
        File dir = tmp.newFolder();
        write(dir, "OnlineSettings.plist", online("1.0", null));
        write(dir, "OnlineTasks-de.plist", online("1.0", "Singe ein Lied"));
        serve(dir, ASSETS);
        // Counts the onlineCategoryStatus broadcasts, so each load of the online category can be
        // waited for by number.
        AtomicInteger loaded = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.incrementAndGet();
            }
        }, new IntentFilter("onlineCategoryStatus"));
        startGame();
        DataManager data = DataManager.getInstance(activity);
        idleUntil(() -> loaded.get() == 1);
        assertTrue(new File(docs(), "OnlineTasks-de.plist").exists());
        assertEquals("Singe ein Lied", data.taskCategoriesArray.get(4).tasksArray.get(0).taskDescription);

        // The Tasks tab refreshes once the online product is bought; an equal version keeps the saved file.
        write(dir, "OnlineTasks-de.plist", online("1.0", "Tanze"));
        UserDataManager.getInstance(activity).userBoughtProductWithType(ProductTypeOnlineTasks, activity);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("iapProductPurchased"));
        idleUntil(() -> loaded.get() == 2);
        assertEquals(5, data.taskCategoriesArray.size());
        assertEquals("Singe ein Lied", data.taskCategoriesArray.get(4).tasksArray.get(0).taskDescription);
        // The third request is the settings alone: version 1.0 equals the saved one, so the tasks
        // file is not fetched again.
        assertEquals(Arrays.asList("OnlineSettings.plist", "OnlineTasks-de.plist", "OnlineSettings.plist"), onlineRequests());

        // On the next start a newer server version replaces the saved tasks with the download.
        write(dir, "OnlineSettings.plist", online("2.0", null));
        write(dir, "OnlineTasks-de.plist", online("2.0", "Spiele Luftgitarre"));
        // Clears the manager singletons and the broadcast manager (dropping the counting receiver
        // too), so the next start reads the saved files like a fresh launch.
        resetHost();
        startGame();
        DataManager next = DataManager.getInstance(activity);
        idleUntil(() -> next.isOnlineCategoryReady);
        // Index 4 comes after the three earlier requests and the new settings request, so this is
        // the tasks download of the second launch.
        assertEquals("OnlineTasks-de.plist", onlineRequests().get(4));
        assertEquals(5, next.taskCategoriesArray.size());
        assertEquals(1, next.taskCategoriesArray.get(4).tasksArray.size());
        assertEquals("Spiele Luftgitarre", next.taskCategoriesArray.get(4).tasksArray.get(0).taskDescription);
        // The saved file now holds the downloaded 2.0 content.
        assertTrue(read(new File(docs(), "OnlineTasks-de.plist")).contains("<string>2.0</string>"));
    }

    private void serve(File... folders) throws IOException {
        server = new GameServerStandIn(folders);
        // start(0) lets the server choose a free port and returns it; the URL ends in "/" so file
        // names can be appended directly.
        System.setProperty("tod.server.url", "http://127.0.0.1:" + server.start(0) + "/");
    }

    private List<String> onlineRequests() {
        List<String> names = new ArrayList<>(server.requested);
        // Removes every StoreSettings request, leaving only the online requests in the order they
        // were made.
        names.removeIf("StoreSettings.plist"::equals);
        return names;
    }

    private File docs() {
        // getDir creates the directory when it is missing, so tests can write here before the game
        // starts.
        return app.getDir("Documents", Context.MODE_PRIVATE);
    }

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The bundled store settings with another version, free initial credits and play-task name. */
    private static String store(String version, int credits, String playTaskName) throws IOException {
        // Edits the bundled text: the first StoreVersion string, the first InitialCreditsFree
        // integer, and every "Play a task"; $1 keeps the matched key and opening tag.
        return read(new File(ASSETS, "StoreSettings.plist"))
                .replaceFirst("(<key>StoreVersion</key>\\s*<string>)[^<]*", "$1" + version)
                .replaceFirst("(<key>InitialCreditsFree</key>\\s*<integer>)\\d+", "$1" + credits)
                .replace("Play a task", playTaskName);
    }

    /** An online settings plist, or with a task an online tasks plist of one category with it. */
    private static String online(String version, String task) {
        // Empty when task is null, so the plist holds only Version.
        String tasks = task == null ? "" : "<key>TasksCategories</key><array><dict><key>CategoryID</key><integer>4</integer>"
                + "<key>CategoryName</key><string>Online</string><key>CategoryDisplayName</key><string>Online</string>"
                + "<key>LocalKey</key><string>onlineCat</string><key>Tasks</key><array><dict><key>TaskDescription</key>"
                + "<string>" + task + "</string><key>SoundFileName</key><string></string><key>IsUserMade</key><false/>"
                + "<key>LocalKey</key><string></string></dict></array></dict></array>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Version</key><string>"
                + version + "</string>" + tasks + "</dict></plist>";
    }

    /** Idles until every download queued so far has finished and reported on the main thread. */
    private static void drainDownloads() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs one task at a time in order, so this marker runs only after
        // every download queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        idleUntil(done::get);
    }
}
