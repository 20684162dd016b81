/*
 * Checks DataManager's reward and product lists against the bundled StoreSettings.plist, then
 * against an edited copy saved to the app's Documents directory and reloaded. The visible reward
 * list also depends on activity state (hasNativeAd, installed packages) and the ShouldShowGallery
 * setting, while the active lists follow IsActive. The expected orders show that both lists keep
 * file order, with appended entries last.
 */
package com.dratavel.truthordare;

import android.content.pm.PackageInfo;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.RewardObject;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The store settings rules the shop's two tabs rest on (DataManager's reward and product filters). */
public class StoreRulesTest extends GameTestBase {

    @Test
    public void rewardAndProductFiltersFollowTheStoreSettings() throws Exception {
        startGame();
        DataManager dm = DataManager.getInstance(activity);
        // Shipped rewards: time bonus 0, watch ad 4, chest 5, offer wall 7, free game 10, like 2, play task 6.
        List<Integer> shipped = Arrays.asList(0, 4, 5, 7, 10, 2, 6);
        // The bundled file alone yields these seven reward types in this order.
        assertEquals(shipped, rewardTypes(dm.visibleRewardsArray(activity)));

        // Added: instagram 8, gallery 9, rate 1 (not hidden in the file), an inactive hidden share 3,
        // an active paid-version product 7 and an active hidden product 8.
        NSDictionary store = (NSDictionary) PropertyListParser.parse(new File("src/main/assets/StoreSettings.plist"));
        store.put("Rewards", append(store.get("Rewards"), reward(8, true, false), reward(9, true, false),
                reward(1, true, false), reward(3, false, true)));
        store.put("Products", append(store.get("Products"), product(7, true, false, true), product(8, true, true, false)));
        save(dm, store);
        // Adding entries leaves the visible list unchanged: the new active rewards 8, 9 and 1 do
        // not show yet, and the hidden, inactive share is left out.
        assertEquals(shipped, rewardTypes(dm.visibleRewardsArray(activity)));
        // Hidden or not, active rewards all appear here in file order, so the three added active
        // ones follow the shipped seven and inactive type 3 is dropped.
        assertEquals(Arrays.asList(0, 4, 5, 7, 10, 2, 6, 8, 9, 1), rewardTypes(dm.activeRewardsArray()));
        // The appended rate reward can be looked up by its type, and type 1 is the rate-on-store
        // entry.
        assertEquals(1, dm.rewardObjectWithType(DataManager.RewardType.RewardTypeRateOnAppStore).rewardType);

        // Without a native ad, type 10 (free game) leaves the visible list and the other six keep
        // their order.
        activity.hasNativeAd = false;
        assertEquals(Arrays.asList(0, 4, 5, 7, 2, 6), rewardTypes(dm.visibleRewardsArray(activity)));

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Robolectric's shadow package manager now reports Instagram as installed; together with
        // ShouldShowGallery, types 8 and 9 then show at the end.
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        store.put("ShouldShowGallery", true);
        save(dm, store);
        assertEquals(Arrays.asList(0, 4, 5, 7, 2, 6, 8, 9), rewardTypes(dm.visibleRewardsArray(activity)));

        // The free app lists paid-version products; the tab shows active ones, hidden or not.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 7, 8), productTypes(dm.activeProductsArray()));
        // Hidden product 8 is dropped from the visible list, while paid-version product 7 stays in
        // both lists.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 7), productTypes(dm.visibleProductsArray()));
    }

    private void save(DataManager dm, NSDictionary store) throws Exception {
        // Saves under getDir("Documents", 0); the assertions after each save rely on
        // loadStoreSettings reading this file back.
        PropertyListParser.saveAsXML(store, new File(activity.getDir("Documents", 0), "StoreSettings.plist"));
        dm.loadStoreSettings(activity);
    }

    private static NSArray append(NSObject array, NSDictionary... items) {
        // Copies the parsed entries into a new list and builds a new NSArray, so added items
        // always go last, which fixes their place in the expected lists.
        List<NSObject> all = new ArrayList<>(Arrays.asList(((NSArray) array).getArray()));
        all.addAll(Arrays.asList(items));
        return new NSArray(all.toArray(new NSObject[0]));
    }

    private static NSDictionary reward(int type, boolean active, boolean hidden) {
        NSDictionary d = new NSDictionary();
        // Ids are 100 + type, e.g. 108 for type 8, so each added reward gets its own id.
        d.put("RewardId", 100 + type);
        d.put("ActionName", "Reward " + type);
        d.put("RewardType", type);
        d.put("Reward", 10);
        d.put("IsInApp", false);
        d.put("IsConsumable", false);
        d.put("IsActive", active);
        d.put("IsHidden", hidden);
        return d;
    }

    private static NSDictionary product(int type, boolean active, boolean hidden, boolean paidVersion) {
        NSDictionary d = new NSDictionary();
        d.put("ProductId", 100 + type);
        d.put("ProductType", type);
        d.put("ProductName", "Product " + type);
        d.put("ProductPrice", 10);
        d.put("IsPaidVersionProduct", paidVersion);
        d.put("IsInAppUnlockable", false);
        d.put("IsActive", active);
        d.put("IsHidden", hidden);
        return d;
    }

    private static List<Integer> rewardTypes(List<RewardObject> rewards) {
        List<Integer> types = new ArrayList<>();
        for (RewardObject r : rewards) types.add(r.rewardType);
        return types;
    }

    private static List<Integer> productTypes(List<ProductObject> products) {
        List<Integer> types = new ArrayList<>();
        for (ProductObject p : products) types.add(p.productType);
        return types;
    }
}
