/*
 * Drives the Tasks tab (tab 3) of a newly started game by clicks, then checks the screen,
 * DataManager and UserDataManager state, the saved TasksDataSource.plist, the last analytics hit
 * and the overlay in custom_fragment_container. openTasks calls resetHost() and startGame() each
 * time, so a second call in a test acts as a restart that must read saved data back, and it
 * re-reads root for the new activity. Helpers follow clicks with run(...) so animations and
 * fragment changes can settle before assertions. Dialogs are read through
 * ShadowDialog.getLatestDialog.
 */
package com.dratavel.truthordare;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dratavel.truthordare.Fragments.BuyInAppFragment;
import com.dratavel.truthordare.Fragments.ShopFragment;
import com.dratavel.truthordare.Fragments.SingleCategoryFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.DataManager.DataManager.ProductType;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.TaskObject;
import com.dratavel.truthordare.Utils.BraveTruthOrDareApplication;
import com.dratavel.truthordare.server.GameServerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Tasks tab and the buy-in-app dialog, driven through the real Tasks tab. */
public class TasksTest extends GameTestBase {

    /**
     * Set by openTasks; after a restart it points at the old view until openTasks runs again.
     */
    private View root;

    // ---- helpers -------------------------------------------------------------------------------

    private void openTasks() throws Exception {
        resetHost();
        startGame();
        tab(3);
        root = activity.tasksFragment.getView();
    }

    /** Starts the game with the server stand-in, so the online category is downloaded, and owns it. */
    private void openTasksWithOnlineCategory() throws Exception {
        // The server serves stubs/server-files and src/main/assets; port 0 lets it choose a free
        // port.
        GameServerStandIn server = new GameServerStandIn(new File("stubs/server-files"), new File("src/main/assets"));
        System.setProperty("tod.server.url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            openTasks();
            // Waits for the online category download to finish; the server stops in the finally
            // block, so later steps must not need it.
            idleUntil(() -> dm().isOnlineCategoryReady);
        } finally {
            System.clearProperty("tod.server.url");
            server.stop();
        }
        // Five categories once the download is in: kids, mature, adult, freaky and online at index
        // 4.
        assertEquals(5, dm().taskCategoriesArray.size());
        // Owning the online product lets the online tab switch pages without opening the shop.
        udm().userBoughtProductWithType(ProductType.ProductTypeOnlineTasks, activity);
    }

    /** Runs main-looper tasks one by one (the clock follows them) until the condition holds. */
    private static void stepUntil(java.util.function.BooleanSupplier condition) {
        // Capped at 2000 tasks, so a condition that never holds fails the assert instead of
        // looping forever.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(condition.getAsBoolean());
    }

    private DataManager dm() {
        return DataManager.getInstance(activity);
    }

    private UserDataManager udm() {
        return UserDataManager.getInstance(activity);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        run(100);
    }

    private String title() {
        return ((TextView) root.findViewById(R.id.topItem)).getText().toString();
    }

    private String expectedTitle(int category, int nameRes) {
        // Builds "(count) name", e.g. "(25) " plus the kids name for 25 tasks; the count comes
        // from DataManager, so it follows adds and deletes.
        return "(" + dm().taskCategoriesArray.get(category).tasksArray.size() + ") " + activity.getString(nameRes);
    }

    private RecyclerView list(int category) {
        // Searches the tasks fragment's child fragments for the page with this categoryId; a page
        // the inner pager has not created yields an AssertionError.
        for (Fragment f : activity.tasksFragment.getChildFragmentManager().getFragments())
            if (f instanceof SingleCategoryFragment && ((SingleCategoryFragment) f).categoryId == category)
                return ((SingleCategoryFragment) f).rv;
        throw new AssertionError("no page " + category);
    }

    private static View rowView(RecyclerView rv, int position) {
        // Scrolling first ensures a view holder exists, since findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String row(RecyclerView rv, int position) {
        return ((TextView) rowView(rv, position).findViewById(R.id.taskLabel)).getText().toString();
    }

    private Fragment overlay() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.custom_fragment_container);
    }

    private void openBoard() {
        click(R.id.addButton);
        // The extra wait lets the board finish opening before text is typed into it.
        run(1500);
    }

    private void addTask(String text) {
        openBoard();
        ((EditText) root.findViewById(R.id.tasksMissionTextEdit)).setText(text);
        click(R.id.saveTaskButton);
        run(1500);
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last, so callers read it right after the action that
        // opens it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle(AlertDialog d) {
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        run(100);
    }

    private Map<String, String> lastHit() {
        // The tracker's lastHit holds the fields of the most recent analytics hit, read here by
        // the keys "category" and "action".
        return ((BraveTruthOrDareApplication) activity.getApplication()).getDefaultTracker().lastHit;
    }

    private NSDictionary savedPlist() throws Exception {
        return (NSDictionary) PropertyListParser.parse(new File(activity.getDir("Documents", 0), "TasksDataSource.plist"));
    }

    /** Descriptions of the user-made tasks in the saved TasksDataSource.plist. */
    private List<String> savedUserTasks() throws Exception {
        List<String> found = new ArrayList<>();
        // Walks each category's Tasks in file order and keeps descriptions whose IsUserMade is
        // true.
        for (Object c : ((NSArray) savedPlist().get("TasksCategories")).getArray())
            for (Object t : ((NSArray) ((NSDictionary) c).get("Tasks")).getArray())
                if (((NSNumber) ((NSDictionary) t).get("IsUserMade")).boolValue())
                    found.add(((NSDictionary) t).get("TaskDescription").toString());
        return found;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the given type, checking the view
        // itself before its children, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    // ---- category tabs ------------------------------------------------------------------

    @Test
    public void lockedCategoriesOpenTheShopOnTheirProductAndTheBoughtOneIsSelectedAndPlayed() throws Exception {
        openTasks();
        assertEquals(expectedTitle(0, R.string.childrenCat), title());
        // Locked tabs in order; clicking tab i must open the shop on product type i in prizes
        // mode.
        int[] tabs = {R.id.matureTab, R.id.adultTab, R.id.freakyTab, R.id.onlineTab};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            ShopFragment shop = (ShopFragment) overlay();
            assertEquals(i, shop.product.productType);
            assertEquals(ShopFragment.ShopMode.ShopModePrizes.intValue, shop.mode);
            // The click must not switch: kids stays checked, page 0 stays shown and
            // kSelectedCategoryId stays 0.
            assertTrue(((RadioButton) root.findViewById(R.id.kidsTab)).isChecked());
            assertFalse(((RadioButton) root.findViewById(tabs[i])).isChecked());
            assertEquals(0, activityTasksPage());
            assertEquals(0, (int) dm().integerForKey("kSelectedCategoryId", activity));
            // The shop opened from the online tab is left open for the purchase below.
            if (i == 3) break;
            run(1500);
            shop.getView().findViewById(R.id.shopCloseButton).performClick();
            run(1500);
            assertNull(overlay());
            assertEquals(0, activityTasksPage());
        }
        // buy the online tasks with credits in the shop that opened, then close it
        udm().addUserCredits(150, activity);
        run(1500);
        ShopFragment shop = (ShopFragment) overlay();
        RecyclerView products = shop.getView().findViewById(R.id.my_recycler_view);
        // The row's position is the product's index in activeProductsArray, the list the shop
        // shows.
        products.findViewHolderForAdapterPosition(dm().activeProductsArray().indexOf(shop.product))
                .itemView.findViewById(R.id.shopCellTouchArea).performClick();
        run(1500);
        assertTrue(udm().isPurchasedProductWithType(ProductType.ProductTypeOnlineTasks));
        assertEquals(0, udm().userCredits());
        shop.getView().findViewById(R.id.shopCloseButton).performClick();
        // Closing the shop after the purchase selects the online tab: page 4 and a saved
        // kSelectedCategoryId of 4.
        run(2000);
        assertNull(overlay());
        assertTrue(((RadioButton) root.findViewById(R.id.onlineTab)).isChecked());
        assertEquals(4, activityTasksPage());
        assertEquals(4, (int) dm().integerForKey("kSelectedCategoryId", activity));

        // an owned category switches at once; kids is free; Spin plays the selected one
        udm().userBoughtProductWithType(ProductType.ProductTypeMatureTasks, activity);
        click(R.id.matureTab);
        assertNull(overlay());
        assertEquals(1, activityTasksPage());
        assertEquals(expectedTitle(1, R.string.matureCat), title());
        tab(0);
        // Spin must play the mature category's own task list, not a copy, as assertEquals compares
        // the list read by reflection.
        assertEquals(dm().taskCategoriesArray.get(1).tasksArray, spinTasks());
        // Returns to Tasks by clicking tab-bar child 3 directly, then kids must switch at once
        // because it is free.
        activity.tabbar.getChildAt(3).performClick();
        click(R.id.kidsTab);
        assertEquals(0, (int) dm().integerForKey("kSelectedCategoryId", activity));
        assertEquals(expectedTitle(0, R.string.childrenCat), title());
    }

    private int activityTasksPage() {
        return ((android.support.v4.view.ViewPager) root.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @SuppressWarnings("unchecked")
    private List<TaskObject> spinTasks() throws Exception {
        // Reads SpinFragment's private randomTasksArray by name, so renaming that field breaks
        // this test.
        Field f = activity.spinFragment.getClass().getDeclaredField("randomTasksArray");
        f.setAccessible(true);
        return (List<TaskObject>) f.get(activity.spinFragment);
    }

    // ---- add a task ---------------------------------------------------------------------

    @Test
    public void addedTaskIsListedSavedAndSurvivesARestart() throws Exception {
        openTasks();
        int before = dm().taskCategoriesArray.get(0).tasksArray.size();
        openBoard();
        View board = root.findViewById(R.id.tasksMissionBoardContainer);
        assertEquals(View.VISIBLE, board.getVisibility());
        // After openBoard's wait the board is visible with no animation still running.
        assertTrue(board.getAnimation() == null || board.getAnimation().hasEnded());
        ((EditText) root.findViewById(R.id.tasksMissionTextEdit)).setText("Dance <on> the table & sing");
        click(R.id.saveTaskButton);
        run(1500);
        assertEquals(View.INVISIBLE, board.getVisibility());
        RecyclerView rv = list(0);
        assertEquals(before + 1, rv.getAdapter().getItemCount());
        // The list scrolls so the new last row, at position before, is the last visible item.
        assertEquals(before, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
        // Text with markup-like characters must be shown exactly as typed.
        assertEquals("Dance <on> the table & sing", row(rv, before));
        assertEquals(expectedTitle(0, R.string.childrenCat), title());
        assertTrue(title().startsWith("(" + (before + 1) + ")"));
        assertEquals(java.util.Collections.singletonList("Dance <on> the table & sing"), savedUserTasks());
        NSDictionary saved = savedPlist();
        // Saving a task also writes BottleTypes and SurfaceTypes, which the restart below reads
        // back.
        assertNotNull(saved.get("BottleTypes"));
        assertNotNull(saved.get("SurfaceTypes"));

        // empty text and cancel save nothing
        addTask("");
        openBoard();
        ((EditText) root.findViewById(R.id.tasksMissionTextEdit)).setText("Not this one");
        click(R.id.cancelTaskButton);
        run(1500);
        assertEquals(before + 1, rv.getAdapter().getItemCount());
        assertEquals(1, dm().getUserMadeTasks().size());

        // restart: the saved task is read back with the bottles and surfaces
        openTasks();
        assertEquals(6, dm().bottleTypesArray.size());
        assertFalse(dm().surfaceTypesArray.isEmpty());
        TaskObject back = dm().taskCategoriesArray.get(0).tasksArray.get(before);
        assertTrue(back.isUserMade);
        assertEquals("Dance <on> the table & sing", back.taskDescription);
        assertEquals("Dance <on> the table & sing", row(list(0), before));
        assertEquals(expectedTitle(0, R.string.childrenCat), title());
    }

    @Test
    public void theTaskLimitOpensTheBuyInAppDialogUnlessUnlimitedTasksOrEverythingIsOwned() throws Exception {
        openTasks();
        // The limit comes from the store settings, so the loop adapts if that setting changes.
        int limit = dm().storeSettingsObject.numberOfTasksAllowedToCreate;
        udm().userBoughtProductWithType(ProductType.ProductTypeMatureTasks, activity);
        for (int i = 0; i < limit; i++) {
            // The last task goes into mature (bought above) to show that the limit counts user
            // tasks across all categories.
            if (i == limit - 1) click(R.id.matureTab); // the limit counts the user tasks of every category
            addTask("Mine " + i);
        }
        assertLimitDialogOpens();
        udm().userBoughtProductWithType(ProductType.ProductTypeUnlimitedTasks, activity);
        addTask("Beyond the limit");
        assertNull(overlay());
        // Unlimited tasks lets one more be saved, so limit + 1 user tasks are in the file.
        assertEquals(limit + 1, savedUserTasks().size());

        // restart with no purchases: the saved tasks still count; unlock-everything lifts the limit
        activity.getSharedPreferences("MyPreferences", 0).edit().clear().commit();
        openTasks();
        assertLimitDialogOpens();
        udm().userBoughtProductWithType(ProductType.ProductTypeUnlockEverything, activity);
        addTask("Beyond it again");
        assertNull(overlay());
        assertEquals(limit + 2, savedUserTasks().size());
    }

    private void assertLimitDialogOpens() {
        // Counted first so the check at the end proves the dialog added no task.
        int userTasks = dm().getUserMadeTasks().size();
        click(R.id.addButton);
        assertTrue(overlay() instanceof BuyInAppFragment);
        assertEquals(BuyInAppFragment.BuyInAppMode.BuyInAppModeUnlimitedTasks.intValue, ((BuyInAppFragment) overlay()).mode);
        // The board must stay hidden while the limit dialog is up.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.tasksMissionBoardContainer).getVisibility());
        // Tapping the dimmed background closes the dialog without any purchase.
        overlay().getView().findViewById(R.id.buyInAppsemiBlackShowBg).performClick();
        run(1500);
        assertNull(overlay());
        assertEquals(userTasks, dm().getUserMadeTasks().size());
    }

    // ---- delete a task ------------------------------------------------------------------

    @Test
    public void deletingATaskAsksThenRemovesAndSavesButNeverTheLastOne() throws Exception {
        openTasks();
        RecyclerView rv = list(0);
        int count = rv.getAdapter().getItemCount();
        String first = row(rv, 0), second = row(rv, 1);
        rowView(rv, 0).performClick();
        assertEquals(first, dialogTitle(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(count, rv.getAdapter().getItemCount());

        // Confirms deletion of the first row until one is left; after the first delete, the old
        // second row must be first.
        for (int left = count; left > 1; left--) {
            rowView(rv, 0).performClick();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(left - 1, rv.getAdapter().getItemCount());
            assertEquals(expectedTitle(0, R.string.childrenCat), title());
            if (left == count) assertEquals(second, row(rv, 0));
        }
        // The saved kids category keeps exactly the one remaining task.
        NSDictionary kids = (NSDictionary) ((NSArray) savedPlist().get("TasksCategories")).objectAtIndex(0);
        assertEquals(1, ((NSArray) kids.get("Tasks")).count());

        // Confirming delete on the last task shows the kDontLeaveEmptyCategoryText dialog instead
        // and keeps the task.
        rowView(rv, 0).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.kDontLeaveEmptyCategoryText), dialogTitle(dialog()));
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(1, dm().taskCategoriesArray.get(0).tasksArray.size());
    }

    // ---- reset to default ---------------------------------------------------------------

    @Test
    public void resetRestoresTheBundledTasksInEveryPageAndTheTitle() throws Exception {
        openTasksWithOnlineCategory();
        // Counts taken before any edits, to compare with after the reset.
        int kids = list(0).getAdapter().getItemCount(), mature = list(1).getAdapter().getItemCount();
        int online = list(4).getAdapter().getItemCount();
        String firstMature = row(list(1), 0);
        addTask("My own kids task");
        udm().userBoughtProductWithType(ProductType.ProductTypeMatureTasks, activity);
        click(R.id.matureTab);
        addTask("My own mature task");
        // Deleting the first mature task means the reset must also bring back removed bundled
        // tasks, checked through firstMature.
        rowView(list(1), 0).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Resets from the online tab, so the title afterwards must be the online one.
        click(R.id.onlineTab);

        click(R.id.resetButton);
        // Declining the reset leaves both user tasks saved.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, savedUserTasks().size());
        click(R.id.resetButton);
        assertEquals(activity.getString(R.string.kResetAlertTitle), dialogTitle(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(kids, list(0).getAdapter().getItemCount());
        assertEquals(mature, list(1).getAdapter().getItemCount());
        assertEquals(firstMature, row(list(1), 0));
        assertEquals(online, list(4).getAdapter().getItemCount());
        assertEquals(expectedTitle(4, R.string.onlineCat), title());
        assertTrue(dm().getUserMadeTasks().isEmpty());
        assertTrue(savedUserTasks().isEmpty());
        // The reset save still writes bottle types along with the tasks.
        assertNotNull(savedPlist().get("BottleTypes"));

        // Restart to show the reset was saved, not only applied on screen.
        openTasks();
        assertEquals(mature, list(1).getAdapter().getItemCount());
        assertTrue(dm().getUserMadeTasks().isEmpty());
    }

    // ---- online tab suggestions ---------------------------------------------------------

    @Test
    public void onlineTabSendsASuggestionToAnalyticsDropsBlankAndNeedsInternet() throws Exception {
        openTasksWithOnlineCategory();
        click(R.id.onlineTab);
        assertNull(overlay());
        assertEquals(expectedTitle(4, R.string.onlineCat), title());
        assertEquals(dm().taskCategoriesArray.get(4).tasksArray.size(), list(4).getAdapter().getItemCount());

        click(R.id.addButton);
        AlertDialog d = dialog();
        assertEquals(activity.getString(R.string.kSuggestOnlineTaskTitle), dialogTitle(d));
        // The suggestion field is found by type, the first EditText in the dialog's view tree.
        find(d.getWindow().getDecorView(), EditText.class).setText("Juggle three oranges");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Online Task suggestion", lastHit().get("category"));
        assertEquals("Juggle three oranges", lastHit().get("action"));
        int tasks = dm().taskCategoriesArray.get(4).tasksArray.size();

        // A blank suggestion sends no hit (the same map object stays last) and adds no task
        // anywhere.
        Map<String, String> hit = lastHit();
        click(R.id.addButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertSame(hit, lastHit());
        assertEquals(tasks, dm().taskCategoriesArray.get(4).tasksArray.size());
        assertTrue(dm().getUserMadeTasks().isEmpty());

        // With no active network, the add button shows the kNoInternetAlertTitle dialog.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.addButton);
        assertEquals(activity.getString(R.string.kNoInternetAlertTitle), dialogTitle(dialog()));
    }

    // ---- buy-in-app dialog -------------------------------------------------------------

    @Test
    public void buyInAppDialogShowsItsOffersGoesToBillingAndCloses() throws Exception {
        openTasks();
        // Filling the quota makes the next add open the buy-in-app dialog.
        for (int i = 0; i < dm().storeSettingsObject.numberOfTasksAllowedToCreate; i++) addTask("Mine " + i);
        // Clicked without a run() wait, so stepUntil can catch the container visible while the
        // panel is still dropping in.
        root.findViewById(R.id.addButton).performClick();
        stepUntil(() -> overlay() != null && overlay().getView() != null
                && overlay().getView().findViewById(R.id.buyInAppContainerView).getVisibility() == View.VISIBLE);
        View dialog = overlay().getView();
        ViewGroup hook = dialog.findViewById(R.id.buy_background_hook);
        assertEquals(0, hook.getChildCount()); // the panel is only dropping in
        run(1500);
        // Once the drop-in ends, the hook holds six children at full alpha.
        assertEquals(6, hook.getChildCount());
        assertEquals(1f, hook.getAlpha(), 0f);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buyInAppContainerView).getVisibility());
        assertEquals(activity.getString(R.string.kLimitReachedText).toUpperCase(), ((TextView) dialog.findViewById(R.id.textLabel)).getText().toString());
        TextView buy = dialog.findViewById(R.id.buyButton), unlimited = dialog.findViewById(R.id.buyUnlimitedBuyButton);
        assertEquals(dm().storeSettingsObject.buyUpgradeButtonText, buy.getText().toString());
        assertEquals(activity.getString(R.string.kBuyUnlimitedTasksButtonText), unlimited.getText().toString());
        assertTrue(unlimited.getHeight() > 0 && buy.getHeight() > 0);
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.mainImageView).getBackground()).isRunning());
        View screen = activity.getWindow().getDecorView();
        // The close button's point from onScreen must lie within the window bounds.
        assertTrue(new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(onScreen(dialog.findViewById(R.id.closeButton))));

        buy.performClick();
        // Both buttons send their analytics hits, yet neither product is owned afterwards and the
        // dialog stays open.
        assertEquals("Buy InApp button (dialog)", lastHit().get("action"));
        unlimited.performClick();
        assertEquals("UNLIMITED TASKS (tasks dialog)", lastHit().get("action"));
        run(500);
        assertFalse(udm().isPurchasedProductWithType(ProductType.ProductTypeUnlimitedTasks));
        assertFalse(udm().isPurchasedProductWithType(ProductType.ProductTypeUnlockEverything));
        assertTrue(overlay() instanceof BuyInAppFragment);

        dialog.findViewById(R.id.buyInAppsemiBlackShowBg).performClick();
        run(1500);
        assertNull(overlay());
        // Closing empties the hook, so a reopened dialog starts from zero children.
        assertEquals(0, hook.getChildCount());

        // a purchase broadcast closes it too
        click(R.id.addButton);
        run(1500);
        assertTrue(overlay() instanceof BuyInAppFragment);
        // Any iapProductPurchased local broadcast closes the dialog; the productId value "x" is
        // not checked.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("iapProductPurchased").putExtra("productId", "x"));
        run(1500);
        assertNull(overlay());

        // rebuilt by the system, it keeps its mode; the back button closes it for good
        click(R.id.addButton);
        run(1500);
        // Recreation replaces the activity, so the field must be re-read; the overlay comes back
        // in limit-reached mode.
        controller.recreate();
        activity = controller.get();
        run(1500);
        assertEquals(activity.getString(R.string.kLimitReachedText).toUpperCase(), ((TextView) overlay().getView().findViewById(R.id.textLabel)).getText().toString());
        activity.onBackPressed();
        idle();
        assertNull(overlay());
        // A purchase callback after the back press, with no dialog left, must run without error.
        activity.onProductPurchased("x", null);
        idle();
    }
}
