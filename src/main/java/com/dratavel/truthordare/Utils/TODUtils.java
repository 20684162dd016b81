package com.dratavel.truthordare.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Static helpers only. The private constructor blocks instantiation.
 */
public class TODUtils
{
    private static final String[] LANGUAGE_CODES = {"de", "es", "it", "ru", "he", "pt"};
    private static final String[] LANGUAGE_NAMES = {"German", "Spanish", "Italian", "Russian", "Hebrew", "Portuguese"};

    private TODUtils()
    {
    }

    public static boolean isReachable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The stored "lang" code, else the device language. Hebrew is always "he", never "iw".
     */
    public static String getCurrentLanguage(Context context)
    {
        String lang = DataManager.getInstance(context).stringForKey("lang", context);
        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        return lang.equals("iw") ? "he" : lang;
    }

    /**
     * English name of the current language, "English" for any unlisted code. Lowercased, it
     * names the flag drawable.
     */
    public static String getCurrentLanguageName(Context context)
    {
        int i = Arrays.asList(LANGUAGE_CODES).indexOf(getCurrentLanguage(context));
        return (i < 0) ? "English" : LANGUAGE_NAMES[i];
    }

    public static Locale getLocalForCurrentLanguage(Context context)
    {
        return new Locale(getCurrentLanguage(context));
    }

    /**
     * The bundled asset name, also used for the copy in the Documents folder.
     */
    public static String getStoreSettingsPlistFileName(Context context)
    {
        return "StoreSettings.plist";
    }

    /**
     * Must equal DataManager.kOnlineTasksPlistFileName: the download is saved under this name
     * and read back under that one.
     */
    public static String getOnlineTasksPlistFileName(Context context)
    {
        return String.format("OnlineTasks-%s.plist", getCurrentLanguage(context));
    }

    public static String getStoreSettingsPlistUrl(Context context)
    {
        return serverUrl(context, "StoreSettings.plist");
    }

    public static String getOnlineSettingsPlistUrl(Context context)
    {
        return serverUrl(context, "OnlineSettings.plist");
    }

    public static String getOnlineTasksPlistUrl(Context context)
    {
        return serverUrl(context, getOnlineTasksPlistFileName(context));
    }

    /**
     * The system property "tod.server.url" overrides the kServerBaseUrl setting.
     */
    private static String serverUrl(Context context, String path)
    {
        String base = System.getProperty("tod.server.url", context.getString(R.string.kServerBaseUrl));
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * This build is the free one.
     */
    public static boolean isPaidVersion()
    {
        return false;
    }

    /**
     * True once the full version (unlock everything) or remove ads is owned.
     */
    public static boolean isUpgradedFromInApp(Context context)
    {
        UserDataManager userData = UserDataManager.getInstance(context);
        return userData.isPurchasedProductWithType(DataManager.ProductType.ProductTypeUnlockEverything)
                || userData.isPurchasedProductWithType(DataManager.ProductType.ProductTypeRemoveAds);
    }

    public static boolean isFreeApplication(Context context)
    {
        return !isPaidVersion() && !isUpgradedFromInApp(context);
    }

    public static boolean isOnlineTasksRestrictedViaInApp(Context context)
    {
        return !UserDataManager.getInstance(context).isPurchasedProductWithType(DataManager.ProductType.ProductTypeOnlineTasks);
    }

    /**
     * True without a camera or without the CAMERA permission.
     */
    public static boolean isCameraDisabled(Context context)
    {
        PackageManager pm = context.getPackageManager();
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        return !hasCamera || ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isEmulator()
    {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86");
    }

    /**
     * context must be an activity, because it shows a dialog.
     */
    public static void showNoInternetAlert(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.kNoInternetAlertTitle)
                .setMessage(R.string.kNoInternetAlertText)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
