/*
 * Robolectric tests that drive the game through its tabs: choosing a bottle on the Bottles pager,
 * choosing a surface on the Surfaces grid, the mirror surface with and without camera access and
 * purchase, and how a stored surface id maps to the Spin background. Each test starts the game
 * through the base class, switches tabs and clicks views. It then checks stored preference
 * strings, the selected page and tab, and the resource ids behind drawables. The helpers at the
 * end find the Surfaces fragment by the pager's tag and read resource ids through Robolectric
 * shadows.
 */
package com.dratavel.truthordare;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavel.truthordare.Fragments.ShopFragment;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Bottles and surfaces, through the Bottles and Surfaces tabs. */
public class BottlesSurfacesTest extends GameTestBase {

    /**
     * Stored surface ids differ from these positions: wood at position 0 is stored as "10", sand
     * at 4 as "3" and mirror at 5 as "4".
     */
    private static final int WOOD = 0, SAND = 4, MIRROR = 5; // grid positions in the plist order

    @Test
    public void bottlesPageWithArrowsAndSwipesAndTapReturnsToSpin() {
        startGame();
        UserDataManager user = UserDataManager.getInstance(activity);
        assertEquals(R.drawable.wine, spinBottleRes()); // default bottle 1
        tab(1);
        ViewPager pager = activity.findViewById(R.id.bottleViewPager);
        ImageView left = activity.findViewById(R.id.leftBottleButton), right = activity.findViewById(R.id.rightBottleButton);
        // The pager opens on page 1, matching bottle 1, so neither arrow is dimmed yet.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, left.getAlpha(), 0);
        left.performClick();
        idle();
        // The left arrow steps to bottle 0 and dims to 0.5 on the first page.
        assertEquals(0, user.selectedBottleId());
        assertEquals(0.5f, left.getAlpha(), 0);
        // Five right clicks from bottle 0 reach bottle 5, where the right arrow dims and the left
        // one is full again.
        for (int i = 0; i < 5; i++) {
            right.performClick();
            idle();
        }
        assertEquals(5, user.selectedBottleId());
        assertEquals(0.5f, right.getAlpha(), 0);
        assertEquals(1f, left.getAlpha(), 0);
        // Dragging right by 80% of the width settles one page back, on bottle 4, which also undims
        // the right arrow.
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        runAnimations(1000);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, user.selectedBottleId());
        assertEquals(1f, right.getAlpha(), 0);
        // saved for the next start
        assertTrue(DataManager.getInstance(activity).stringForKey("UserDataDictionaryKey", activity).contains("\"kSelectedBottleID\":\"4\""));

        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". The
        // Bottles fragment is found in the activity's manager, and bottle page 4 in its child
        // manager.
        activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.bottleViewPager + ":4").getView().performClick();
        idle();
        // Tapping a bottle returns to Spin; the tab bar follows through the page change listener
        // and the bottle is now beer.
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(0, activity.tabbar.getSelectedTab());
        assertEquals(R.drawable.beer, spinBottleRes());
    }

    @Test
    public void surfacesGridChoosesAnImageSurfaceShownBehindTheBottle() {
        startGame();
        DataManager data = DataManager.getInstance(activity);
        // nothing chosen: wood floor, stored as surface 10
        assertEquals("10", data.stringForKey("kSelectedSurfaceId", activity));
        assertEquals(R.drawable.wood_floor, res(((ImageView) activity.findViewById(R.id.back)).getDrawable()));
        tab(2);
        assertEquals("Wood floor", title());
        RecyclerView grid = activity.findViewById(R.id.surfaceRecyclerView);
        // Six surfaces, with a visible label only on the selected one.
        assertEquals(6, grid.getAdapter().getItemCount());
        int[] thumbs = {R.drawable.wood_floor_thumb, R.drawable.felt_thumb, R.drawable.carpet_thumb,
                R.drawable.tiles_thumb, R.drawable.sand_thumb, R.drawable.mirror};
        for (int i = 0; i < thumbs.length; i++) {
            assertEquals(thumbs[i], res(((ImageView) cell(i).findViewById(R.id.surfaceImageView)).getDrawable()));
            assertEquals(i == WOOD ? 1f : 0f, cell(i).findViewById(R.id.selectedLabel).getAlpha(), 0);
        }
        // Tapping sand stores id "3", jumps to Spin and shows the sand image behind the bottle.
        cell(SAND).findViewById(R.id.surfaceCellTouchArea).performClick();
        idle();
        assertEquals("3", data.stringForKey("kSelectedSurfaceId", activity));
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(0, activity.tabbar.getSelectedTab());
        assertEquals(R.drawable.sand, res(((ImageView) activity.findViewById(R.id.back)).getDrawable()));
        // Back on the grid, the label has moved from wood to sand.
        tab(2);
        assertEquals("Beach sand", title());
        assertEquals(1f, cell(SAND).findViewById(R.id.selectedLabel).getAlpha(), 0);
        assertEquals(0f, cell(WOOD).findViewById(R.id.selectedLabel).getAlpha(), 0);
    }

    @Test
    public void mirrorSurfaceWithoutCameraShowsTheAlertAndAsksForPermission() {
        startGame();
        tab(2);
        // With no camera, the mirror cell shows its detail label, and opening the tab has already
        // asked for CAMERA.
        assertEquals(View.VISIBLE, cell(MIRROR).findViewById(R.id.detailLabel).getVisibility());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        cell(MIRROR).findViewById(R.id.surfaceCellTouchArea).performClick();
        idle();
        // Tapping the mirror then only shows the no-camera alert: the selection stays "10" and the
        // Surfaces tab stays open.
        assertEquals(activity.getString(R.string.kNoCameraAccessAlertTitle), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("10", DataManager.getInstance(activity).stringForKey("kSelectedSurfaceId", activity));
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void mirrorSurfaceNeedsItsProductBoughtInTheShopThenRunsTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature and permission are set before startGame, so the game finds a usable
        // camera from the start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startGame();
        DataManager data = DataManager.getInstance(activity);
        UserDataManager user = UserDataManager.getInstance(activity);
        tab(2);
        // With a camera, the mirror cell runs a live preview while its tab is open.
        assertTrue(preview().isCameraOpened());
        // The mirror is not bought yet, so tapping it opens the shop in prizes mode on the mirror
        // product without changing the selection.
        cell(MIRROR).findViewById(R.id.surfaceCellTouchArea).performClick();
        runAnimations(600);
        ShopFragment shop = (ShopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.custom_fragment_container);
        assertEquals(ShopFragment.ShopMode.ShopModePrizes.intValue, shop.mode);
        assertEquals(DataManager.ProductType.ProductTypeMirrorSurface.intValue, shop.product.productType);
        assertEquals("10", data.stringForKey("kSelectedSurfaceId", activity));

        // Exactly the price in credits is added, which is enough for the purchase.
        user.addUserCredits(shop.product.productPrice, activity);
        RecyclerView products = activity.findViewById(R.id.my_recycler_view);
        // The product's index in visibleProductsArray is used as its adapter position in the shop
        // list.
        products.findViewHolderForAdapterPosition(data.visibleProductsArray().indexOf(shop.product)).itemView
                .findViewById(R.id.shopCellTouchArea).performClick();
        runAnimations(2000);
        assertTrue(user.isPurchasedProductWithType(DataManager.ProductType.ProductTypeMirrorSurface));
        activity.findViewById(R.id.shopCloseButton).performClick();
        runAnimations(2000);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.custom_fragment_container));
        // After the shop closes the mirror is selected, stored as "4".
        assertEquals("4", data.stringForKey("kSelectedSurfaceId", activity));
        assertEquals("Mirror", title());

        // leaving the tab stops the preview; Spin runs the camera behind the bottle
        CameraView background = activity.findViewById(R.id.cameraBackground);
        // Leaving the tab closes the preview and opens the Spin background camera; returning swaps
        // them back.
        tab(0);
        assertFalse(preview().isCameraOpened());
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(background.isCameraOpened());
        tab(2);
        assertTrue(preview().isCameraOpened());
        assertFalse(background.isCameraOpened());
        // Choosing the mirror while it is already bought goes straight to Spin, where only the
        // background camera runs.
        cell(MIRROR).findViewById(R.id.surfaceCellTouchArea).performClick();
        idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertFalse(preview().isCameraOpened());
        assertTrue(background.isCameraOpened());
    }

    @Test
    public void storedSurfaceIdIsParsedWoodFloorMapsToItsDrawableAndSurfacesFirstStoresZero() {
        // The preference file "MyPreferences" is written directly before startGame so the game
        // starts from this stored id.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);
        prefs.edit().putString("kSelectedSurfaceId", "10").commit();
        startGame();
        assertEquals(R.drawable.wood_floor, res(((ImageView) activity.findViewById(R.id.back)).getDrawable()));
        prefs.edit().remove("kSelectedSurfaceId").commit();
        // Detaching and attaching rebuilds the Surfaces view, which now finds no stored id and
        // writes "0".
        activity.getSupportFragmentManager().beginTransaction().detach(surfaces()).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(surfaces()).commitNow();
        assertEquals("0", prefs.getString("kSelectedSurfaceId", null));
        tab(2);
        // Id 0 is the green table, shown on Spin as felt.
        assertEquals("Green table", title());
        tab(0);
        assertEquals(R.drawable.felt, res(((ImageView) activity.findViewById(R.id.back)).getDrawable()));
    }

    private int spinBottleRes() {
        ImageView bottle = activity.findViewById(R.id.bottle);
        // The bottle bitmap was made from another bitmap decoded from a resource, so two shadow
        // steps lead back to the resource id.
        return shadowOf(shadowOf(((BitmapDrawable) bottle.getDrawable()).getBitmap()).getCreatedFromBitmap()).getCreatedFromResId();
    }

    private static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private String title() {
        // The Surfaces screen shows the selected surface's name in topItem.
        return ((TextView) surfaces().getView().findViewById(R.id.topItem)).getText().toString();
    }

    private Fragment surfaces() {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2");
    }

    private View cell(int position) {
        RecyclerView grid = activity.findViewById(R.id.surfaceRecyclerView);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private CameraView preview() {
        // The preview lives inside the mirror cell, so it is found through that cell.
        return cell(MIRROR).findViewById(R.id.cameraView);
    }
}
