/*
 * Robolectric tests for the shop overlay. The shop is opened through the Spin screen's plus
 * button, the Tasks tab or the surface list. The tests tap reward and product cells in
 * my_recycler_view and check credits in UserDataManager, the creditsLabel text, dialogs, and the
 * ad and billing counters. The dm and udm fields are set by the overridden startGame, so each test
 * calls it, directly or through openShopFromSpin, before using them. Cell timers tick in real
 * time, so waitFor alternates looper runs with short sleeps, and after each test stopTicks drops
 * the UserDataManager delegate.
 */
package com.dratavel.truthordare;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dratavel.truthordare.Fragments.ShopFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.DataManager.DataManager.ProductType;
import com.dratavel.truthordare.Managers.DataManager.DataManager.RewardType;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.RewardObject;
import com.facebook.share.widget.LikeView;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.tapjoy.TJPlacement;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shop, opened as the game opens it and driven through its cells. */
public class ShopTest extends GameTestBase {

    /**
     * Both managers are cached by startGame and stay null until it runs; stopTicks checks udm for
     * that reason.
     */
    private DataManager dm;
    private UserDataManager udm;

    @After
    public void stopTicks() {
        // Only touch udm if the test got as far as starting the game. Clearing delegate leaves the
        // shared UserDataManager no longer pointing at this test's fragment.
        if (udm != null) udm.delegate = null;
    }

    @Test
    public void everyRewardAndProductCellIsLaidOutWithItsNameAndAmount() {
        openShopFromSpin();
        // Mark adult tasks as bought, so its product cell shows kSoldOut below instead of a price.
        udm.userBoughtProductWithType(ProductType.ProductTypeAdultTasks, activity);
        List<RewardObject> rewards = dm.visibleRewardsArray(activity);
        assertTrue(activity.hasNativeAd);
        assertEquals(7, rewards.size());
        assertAllCellsLaidOut(rewards.size());
        for (int i = 0; i < rewards.size(); i++) {
            RewardObject r = rewards.get(i);
            assertEquals(String.valueOf(r.reward), text(cell(i), R.id.cellCoinsLabel));
            String action = text(cell(i), R.id.actionLabel);
            // Like cells show a sized LikeView and an empty action label. Time bonus labels are
            // skipped because they show a countdown. Every other label starts with the reward's
            // actionName.
            if (r.rewardType == RewardType.RewardTypeLike.intValue) {
                LikeView like = cell(i).findViewById(R.id.likeView);
                assertEquals(View.VISIBLE, like.getVisibility());
                assertTrue(like.getWidth() > 0 && like.getHeight() > 0);
                assertEquals("", action);
            } else if (r.rewardType != RewardType.RewardTypeTimeBonus.intValue) {
                assertTrue(action, action.startsWith(r.actionName));
            }
        }
        // A fresh user starts with zero credits.
        assertEquals("0", text(activity.findViewById(R.id.shopContainerView), R.id.creditsLabel));

        // Switch to the products tab; all six active products must fit on screen.
        activity.findViewById(R.id.shopTab).performClick();
        run(100);
        List<ProductObject> products = dm.activeProductsArray();
        assertEquals(6, products.size());
        assertAllCellsLaidOut(products.size());
        for (int i = 0; i < products.size(); i++) {
            ProductObject p = products.get(i);
            // Only the product bought above shows kSoldOut; every other cell shows its
            // productPrice as text.
            String expected = p.productType == ProductType.ProductTypeAdultTasks.intValue
                    ? activity.getString(R.string.kSoldOut) : String.valueOf(p.productPrice);
            assertEquals(expected, text(cell(i), R.id.cellCoinsLabel));
        }
    }

    @Test
    public void timeBonusCountsDownShakesUntilReadyThenPaysAndRestarts() {
        openShopFromSpin();
        int bonus = cellIndex(RewardType.RewardTypeTimeBonus);
        String readyIn = activity.getString(R.string.kTimeBonusReadyInText);
        // Wait for the countdown text and then for it to change, which proves the timer is
        // ticking.
        waitFor(() -> text(cell(bonus), R.id.actionLabel).startsWith(readyIn));
        String shown = text(cell(bonus), R.id.actionLabel);
        waitFor(() -> !text(cell(bonus), R.id.actionLabel).equals(shown));
        // A tap before the bonus is ready starts a shake animation on the label and pays nothing.
        tap(bonus);
        assertNotNull(cell(bonus).findViewById(R.id.actionLabel).getAnimation());
        assertEquals(0, udm.userCredits());

        // Set the remaining time to 1 so the next tick makes the bonus ready and shows its badge.
        udm.timeLeftForTimeBonus = 1;
        waitFor(() -> text(cell(bonus), R.id.actionLabel).equals(activity.getString(R.string.kTimeBonusReadyText)));
        assertEquals(View.VISIBLE, cell(bonus).findViewById(R.id.cellBadgeView).getVisibility());
        // Collecting pays 20 credits, restarts the countdown above 50 and hides the badge. A tap
        // during the new countdown pays nothing more.
        tap(bonus);
        assertEquals(20, udm.userCredits());
        waitFor(() -> "20".equals(creditsLabel()));
        assertTrue(udm.timeLeftForTimeBonus > 50);
        waitFor(() -> text(cell(bonus), R.id.actionLabel).startsWith(readyIn));
        assertEquals(View.INVISIBLE, cell(bonus).findViewById(R.id.cellBadgeView).getVisibility());
        tap(bonus);
        assertEquals(20, udm.userCredits());
    }

    @Test
    public void watchingTheRewardedVideoPaysOnceItEndsAndNoneOfflineSaysSo() {
        openShopFromSpin();
        int shown = StartAppAd.showCount;
        // Remove the active network, so after about a second the tap shows the no-ads alert.
        // StartAppAd.showCount stays the same and no credits are paid.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(cellIndex(RewardType.RewardTypeWatchAd));
        run(1100);
        assertEquals(activity.getString(R.string.kNoAdsAvailableAlertTitle), dialogTitle());
        assertEquals(shown, StartAppAd.showCount);
        assertEquals(0, udm.userCredits());
        // Dismiss the alert with the neutral button, then restore the saved network before trying
        // again.
        button(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(cm).setActiveNetworkInfo(network);

        tap(cellIndex(RewardType.RewardTypeWatchAd));
        run(100);
        // Online, the ad is shown at once, but the 30 credits arrive only after another second of
        // looper time.
        assertEquals(shown + 1, StartAppAd.showCount);
        assertEquals(0, udm.userCredits());
        run(1000);
        assertEquals(30, udm.userCredits());
        waitFor(() -> "30".equals(creditsLabel()));
    }

    @Test
    public void theBackButtonClosesTheShopAndItsReceiversAndTicksGoWithIt() {
        openShopFromSpin();
        // Back removes the shop, and its fragment must no longer be the UserDataManager delegate.
        activity.onBackPressed();
        idle();
        assertNull(shop());
        assertFalse(udm.delegate instanceof ShopFragment);
        // A purchase callback that arrives after the shop has closed must run through idling
        // without throwing.
        activity.onProductPurchased("com.example.truthordare.treasure_chest", null);
        idle();
    }

    @Test
    public void treasureChestGoesToBillingUnpaidAndTheOfferWallIsRequested() {
        openShopFromSpin();
        // The treasure chest goes to in-app billing, which does not complete here, so credits and
        // the label stay at zero.
        tap(cellIndex(RewardType.RewardTypeTreasureChest));
        run(500);
        assertEquals(0, udm.userCredits());
        assertEquals("0", creditsLabel());

        // An offer wall tap must raise TJPlacement.requestCount by exactly one.
        int requested = TJPlacement.requestCount;
        tap(cellIndex(RewardType.RewardTypeOfferWall));
        assertEquals(requested + 1, TJPlacement.requestCount);
    }

    @Test
    public void freeGamePaysOnlyAfterTheWaitAwayUpToItsLimit() throws Exception {
        openShopFromSpin();
        int game = cellIndex(RewardType.RewardTypeDownloadFreeGame);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline, the free game cell shows the no-internet alert instead of offering a game.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(game);
        assertEquals(activity.getString(R.string.kNoInternetAlertTitle), dialogTitle());
        shadowOf(cm).setActiveNetworkInfo(network);

        tap(game);
        // Online, the offer names 50 coins, and accepting clicks one cached native ad.
        assertTrue(dialogText().contains("50 coins"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, adClicks());
        // A pause and resume simulates coming back from the store. Coming back before the wait is
        // over shows the install error and pays nothing.
        returnToGame();
        assertEquals(activity.getString(R.string.kFreeGameInstallErrorAlertTitle), dialogTitle());
        assertEquals(0, udm.userCredits());

        // With no wait and a limit of one free game, the next accept pays 50 on return. The cell
        // then says kThanks, and another tap shows the already-downloaded alert without paying.
        dm.storeSettingsObject.freeGameWaitTime = 0;
        dm.storeSettingsObject.maxNumberOfFreeGames = 1;
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, adClicks());
        Thread.sleep(1100);
        returnToGame();
        assertEquals(50, udm.userCredits());
        waitFor(() -> "50".equals(creditsLabel()));
        assertEquals(activity.getString(R.string.kThanks), text(cell(game), R.id.actionLabel));
        tap(game);
        assertEquals(activity.getString(R.string.kAlreadyDownloadedFreeGameInThisVersionAlertTitle), dialogTitle());
        assertEquals(50, udm.userCredits());
    }

    @Test
    public void buyingFromTasksTakesThePriceAndOpensTheBoughtCategoryOnClose() {
        startGame();
        // Tapping product 0 below costs 100, so 150 leaves 50.
        udm.addUserCredits(150, activity);
        activity.tabbar.getChildAt(3).performClick();
        run(100);
        // Tapping the mature category on the Tasks tab (tabbar child 3) opens the shop on its
        // products tab.
        activity.findViewById(R.id.matureTab).performClick();
        run(1500);
        assertNotNull(shop());
        assertTrue(((RadioButton) activity.findViewById(R.id.shopTab)).isChecked());
        assertEquals("150", creditsLabel());

        tap(0);
        assertEquals(50, udm.userCredits());
        assertTrue(udm.isPurchasedProductWithType(ProductType.ProductTypeMatureTasks));
        waitFor(() -> "50".equals(creditsLabel()));
        assertEquals(activity.getString(R.string.kSoldOut), text(cell(0), R.id.cellCoinsLabel));

        // Closing the shop after the purchase returns to Tasks with the mature category selected,
        // stored as kSelectedCategoryId 1.
        activity.findViewById(R.id.shopCloseButton).performClick();
        run(1500);
        assertNull(shop());
        assertTrue(((RadioButton) activity.findViewById(R.id.matureTab)).isChecked());
        assertEquals(1, (int) dm.integerForKey("kSelectedCategoryId", activity));
    }

    @Test
    public void tooFewCreditsShakesThePriceAndSuggestsAnUnpaidInAppBuy() {
        startGame();
        // Give the device a camera and grant the camera permission, so tapping the Camera surface
        // opens the shop.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        udm.addUserCredits(100, activity);
        activity.tabbar.getChildAt(2).performClick();
        run(100);
        RecyclerView surfaces = activity.findViewById(R.id.surfaceRecyclerView);
        // Find the Camera row by its surfaceType instead of relying on a fixed position.
        for (int i = 0; i < dm.surfaceTypesArray.size(); i++) {
            if (dm.surfaceTypesArray.get(i).surfaceType.equals("Camera")) {
                surfaces.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.surfaceCellTouchArea).performClick();
            }
        }
        run(1500);
        assertNotNull(shop());
        int mirror = dm.activeProductsArray().indexOf(dm.productObjectWithType(ProductType.ProductTypeMirrorSurface));
        // The mirror surface shows 250, more than the 100 credits, so the price shakes and an
        // in-app purchase is suggested. Accepting goes to billing, which does not complete, so the
        // product stays unbought and credits stay at 100.
        tap(mirror);
        assertNotNull(cell(mirror).findViewById(R.id.priceContainerView).getAnimation());
        assertEquals(activity.getString(R.string.kSuggestInAppAlertTitle), dialogTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        run(100);
        assertFalse(udm.isPurchasedProductWithType(ProductType.ProductTypeMirrorSurface));
        assertEquals(100, udm.userCredits());
        assertEquals("250", text(cell(mirror), R.id.cellCoinsLabel));

        // Closing by the dimmed background must leave the Camera surface unselected.
        activity.findViewById(R.id.semiBlackShowBg).performClick();
        run(1500);
        assertNull(shop());
        assertNotEquals("Camera", surfaceTypeOf(dm.stringForKey("kSelectedSurfaceId", activity)));
    }

    @Test
    public void removeAdsBoughtWithCreditsHidesTheBannerAndIsNotBoughtTwice() {
        startGame();
        // Buying remove ads leaves 100 of the 600 credits, so it costs 500.
        udm.addUserCredits(600, activity);
        openShopFromSpin();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewContainer).getVisibility());
        activity.findViewById(R.id.shopTab).performClick();
        run(100);
        int removeAds = dm.activeProductsArray().indexOf(dm.productObjectWithType(ProductType.ProductTypeRemoveAds));
        tap(removeAds);
        assertEquals(100, udm.userCredits());
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());
        waitFor(() -> "100".equals(creditsLabel()));
        // With the banner GONE, the tab bar must reach the bottom of the window.
        assertEquals(activity.getWindow().getDecorView().getHeight(), onScreen(activity.tabbar).bottom);

        // A second tap shakes the sold-out price, charges nothing and opens no dialog.
        tap(removeAds);
        assertNotNull(cell(removeAds).findViewById(R.id.priceContainerView).getAnimation());
        assertEquals(100, udm.userCredits());
        assertEquals(activity.getString(R.string.kSoldOut), text(cell(removeAds), R.id.cellCoinsLabel));
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.semiBlackShowBg).performClick();
        run(1500);
        assertNull(shop());
    }

    // --- helpers ---

    private void openShopFromSpin() {
        // Start the game only if the test has not already, so a test can start it first, e.g. to
        // add credits.
        if (activity == null) startGame();
        activity.findViewById(R.id.plusButton).performClick();
        // Wait out the plus menu's animation; the shop button must be clickable before it is
        // tapped, and the shop opens on its coins tab.
        run(700);
        View shopButton = activity.findViewById(R.id.shopRealButton);
        assertTrue(shopButton.isClickable());
        shopButton.performClick();
        run(1500);
        assertNotNull(shop());
        assertTrue(((RadioButton) activity.findViewById(R.id.coinsTab)).isChecked());
    }

    @Override
    protected com.dratavel.truthordare.MainActivity.MainActivity startGame() {
        // Cache the managers of the new activity for the tests and for stopTicks.
        super.startGame();
        dm = DataManager.getInstance(activity);
        udm = UserDataManager.getInstance(activity);
        return activity;
    }

    private ShopFragment shop() {
        // Search every attached fragment instead of one container; returns null when no
        // ShopFragment is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShopFragment) return (ShopFragment) f;
        }
        return null;
    }

    private View cell(int position) {
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Only rows that are laid out have a holder, so a position off screen or not yet bound
        // fails here with its index.
        assertNotNull("cell " + position + " not laid out", holder);
        return holder.itemView;
    }

    private void tap(int position) {
        // Wait until the cell's touch area is clickable, then look the cell up again and click it.
        waitFor(() -> cell(position).findViewById(R.id.shopCellTouchArea).isClickable());
        cell(position).findViewById(R.id.shopCellTouchArea).performClick();
    }

    private int cellIndex(RewardType type) {
        // Uses the index in visibleRewardsArray as the cell position; throws AssertionError when
        // no visible reward has that type.
        List<RewardObject> rewards = dm.visibleRewardsArray(activity);
        for (int i = 0; i < rewards.size(); i++) if (rewards.get(i).rewardType == type.intValue) return i;
        throw new AssertionError(type + " not shown");
    }

    private void assertAllCellsLaidOut(int count) {
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        assertEquals(count, rv.getAdapter().getItemCount());
        int[] at = new int[2];
        rv.getLocationInWindow(at);
        // The list must end inside the decor view, and each cell must have a height and end within
        // the list, so every cell is on screen at once.
        assertTrue(at[1] + rv.getHeight() <= activity.getWindow().getDecorView().getHeight());
        for (int i = 0; i < count; i++) {
            assertTrue(cell(i).getHeight() > 0 && cell(i).getBottom() <= rv.getHeight());
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String creditsLabel() {
        return ((TextView) activity.findViewById(R.id.creditsLabel)).getText().toString();
    }

    private int adClicks() {
        int clicks = 0;
        // Sum the clicks over all cached native ads, so the test need not know which ad a free
        // game uses.
        for (NativeAdDetails ad : udm.nativeAdsArray) clicks += ad.getClickCount();
        return clicks;
    }

    private String surfaceTypeOf(String id) {
        for (com.dratavel.truthordare.Objects.SurfaceObject s : dm.surfaceTypesArray) {
            // The selected surface id is stored as a string, so it is compared with
            // String.valueOf(surfaceID); returns null when no surface matches.
            if (String.valueOf(s.surfaceID).equals(id)) return s.surfaceType;
        }
        return null;
    }

    private void returnToGame() {
        // Pause, resume, then run 300 ms of looper time so any work and dialogs triggered by the
        // resume are processed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        run(300);
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog exists and is still showing; the cast needs it to be an
        // appcompat AlertDialog.
        assertTrue(d != null && d.isShowing());
        return (AlertDialog) d;
    }

    private static String dialogTitle() {
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String dialogText() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(int which) {
        // Click the given dialog button, then run 100 ms so its effects are processed.
        dialog().getButton(which).performClick();
        run(100);
    }

    /** Runs the main looper with time advancing until the condition holds (timers tick in real time). */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 150 rounds of 100 ms looper time plus a 20 ms sleep, about 15 s of looper time and
        // 3 s of wall time, before the final assert fails.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            run(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so an interrupt fails the test as an
                // AssertionError.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
