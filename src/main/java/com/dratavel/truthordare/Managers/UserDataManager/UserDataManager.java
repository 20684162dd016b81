/*
 * Holds the app's per-user state in a string map and a media list, both saved as JSON through
 * DataManager: credits, bought products, rating, sharing, like and login flags, sound and speech
 * settings, the free-game download count and the selected bottle. One shared instance is built
 * from the application context. Its constructor loads or seeds the stored data and starts a
 * one-second countdown on a Timer thread. Each setter changes the map and then rewrites the whole
 * map under one key. The video-ad and offerwall helpers start third-party placements, and finished
 * videos and timer ticks are reported through the delegate.
 */
package com.dratavel.truthordare.Managers.UserDataManager;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Objects.MediaObject;
import com.dratavel.truthordare.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UserDataManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UserDataManager userDataManager = null;
    /**
     * Receives adDidFinishPlaying and timeBonusTimerDidTick, and may be null, in which case both
     * events are dropped. Tick calls arrive on the Timer's background thread, not the UI thread.
     */
    public UserDataManagerDelegate delegate;

    /**
     * Public and changed in place by callers. Changes reach storage only when saveMediaArray is
     * called.
     */
    public ArrayList<MediaObject> mediaArray;

    /**
     * Copied once from the store settings when the instance is built, so later changes to those
     * settings are not seen here.
     */
    public int primaryInterstitialAdNetworkType;

    /**
     * Both Uri adapters are registered for the same type, so Uri values in the stored data are
     * written as plain strings and read back as Uri objects.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Uri.class, new UriSerializer())
            .registerTypeAdapter(Uri.class, new UriDeserializer())
            .create();

    /**
     * Every value is a string, and flags use several encodings: "1"/"0", "YES", and "true"/"false"
     * written with %b. Each reader has to match its own writer. The whole map is saved as one JSON
     * object under UserDataDictionaryKey.
     */
    public HashMap<String, String> userDataDictionary = new HashMap<String, String>();

    // StartApp
    public NativeAdDetails nativeAd;
    public ArrayList<NativeAdDetails> nativeAdsArray = new ArrayList<>();

    public boolean nativeAdShowing;


    /**
     * Synchronized so two threads cannot build two instances. Only the application context is
     * kept, so the singleton holds no activity. The context argument is ignored after the first
     * call.
     */
    public static synchronized UserDataManager getInstance(Context hostContext) {
        if (userDataManager == null) {
            userDataManager = new UserDataManager(hostContext.getApplicationContext());
        }
        return userDataManager;
    }

    // Time bonus
    public int timeLeftForTimeBonus;
    /**
     * Non-null while a countdown is running; killTimeBonusTimer sets it back to null.
     */
    private Timer timeBonusTimer;

    private UserDataManager(Context context) {

        String userDataString = DataManager.getInstance(context).stringForKey("UserDataDictionaryKey", context);
        // A missing, empty or "[]" value counts as no saved data. The seeded defaults are written
        // back at once so later reads find a stored map.
        if (userDataString == null || userDataString.equals("") || userDataString.equals("[]")) {
            userDataDictionary = createInitialUserDataDictionary();
            String userDataDictionaryJSON = gson.toJson(userDataDictionary);
            DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
        } else {
            Type typeOfHashMap = new TypeToken<HashMap<String, String>>(){}.getType();
            userDataDictionary = gson.fromJson(userDataString, typeOfHashMap);
        }

        String mediaArrayString = DataManager.getInstance(context).stringForKey("MediaArrayKey", context);
        // Here only null or empty counts as missing. The empty list is still saved so that the key
        // exists.
        if (mediaArrayString == null || mediaArrayString.equals("")) {
            mediaArray = new ArrayList<MediaObject>();
            String mediaArrayInJSON = gson.toJson(mediaArray);
            DataManager.getInstance(context).setStringForKey(mediaArrayInJSON, "MediaArrayKey", context);
        } else {
            Type typeOfMediaArray = new TypeToken<ArrayList<MediaObject>>(){}.getType();
            mediaArray = gson.fromJson(mediaArrayString, typeOfMediaArray);
        }

        // The countdown starts from the configured cycle length and drops by one per tick. It is
        // not reloaded when the timer is reset.
        timeLeftForTimeBonus = DataManager.getInstance(context).storeSettingsObject.timeBonusCycleInSeconds;

        primaryInterstitialAdNetworkType = DataManager.getInstance(context).storeSettingsObject.primaryInterstitialAdNetworkType;

        if (timeBonusTimer != null) {
            killTimeBonusTimer();
        }

        // Delay 0 with a 1000 ms period runs the first tick at once, on the Timer's own thread.
        timeBonusTimer = new Timer();
        timeBonusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countDownForTimeBonus();
            }
        }, 0, 1 * 1000);
    }


    /**
     * Seeds a new user with zero credits and two flags set to "0". Other keys are added on first
     * use by their setters.
     */
    private HashMap<String, String> createInitialUserDataDictionary() {
        HashMap<String, String> initialDic = new HashMap<String, String>();
        initialDic.put("Credits", "0");
        initialDic.put("DidRecieveInitialCredits", "0");
        initialDic.put("DidDismissNoReviewMessage", "0");
        return initialDic;
    }

    public void addUserCredits(int amount, Context context) {
        // Reads the current total, adds the amount and saves the whole map. Example: Credits "5"
        // with amount 3 stores "8"; amount -10 stores "-5", since no lower bound is applied.
        // Credits must hold an integer string, or Integer.parseInt throws NumberFormatException.
        int currentAmount = Integer.parseInt(userDataDictionary.get("Credits"));
        String credits = String.valueOf(amount + currentAmount);
        userDataDictionary.put("Credits", credits);
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public void removeCredits(int amount, Context context) {
        addUserCredits(-amount, context);
    }

    public int userCredits() {
        return Integer.parseInt(userDataDictionary.get("Credits"));
    }

    public boolean isPurchasedProductWithType(DataManager.ProductType productType) {
        // Only the key's presence counts, not its value. Every type without its own case,
        // including ProductTypeNone, shares the key "UNKNOWN".
        return userDataDictionary.get(productTypeStringForProductType(productType)) != null;
    }

    public DataManager.ProductType getProductTypeForInt(int productType) {
        // Maps stored integer codes to product types. Codes 0 to 8 each name one type, and both 6
        // and any out-of-range value give ProductTypeNone. Example: 5 gives ProductTypeRemoveAds.
        switch (productType) {
            case 0:
                return DataManager.ProductType.ProductTypeMatureTasks;
            case 1:
                return DataManager.ProductType.ProductTypeAdultTasks;
            case 2:
                return DataManager.ProductType.ProductTypeFreakyTasks;
            case 3:
                return DataManager.ProductType.ProductTypeOnlineTasks;
            case 4:
                return DataManager.ProductType.ProductTypeMirrorSurface;
            case 5:
                return DataManager.ProductType.ProductTypeRemoveAds;
            case 6:
                return DataManager.ProductType.ProductTypeNone;
            case 7:
                return DataManager.ProductType.ProductTypeUnlockEverything;
            case 8:
                return DataManager.ProductType.ProductTypeUnlimitedTasks;
            default:
                return DataManager.ProductType.ProductTypeNone;
        }
    }

    /**
     * context must be a MainActivity, because it is cast for analytics tracking and ad removal.
     * Any other Context throws ClassCastException after the purchase has already been saved.
     */
    public void userBoughtProductWithType(DataManager.ProductType productType, Context context) {
        userDataDictionary.put(productTypeStringForProductType(productType), "YES");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);

        ((MainActivity)context).trackAnalytics("Shop", "Product Buy", productTypeStringForProductType(productType), "Shop");

        // Buying ProductTypeRemoveAds also hides the ad views at once; other products only record
        // the purchase.
        if (productType == DataManager.ProductType.ProductTypeRemoveAds) {
            ((MainActivity)context).removeAdViews();
        }
    }

    private String productTypeStringForProductType(DataManager.ProductType productType) {
        // These strings double as map keys, so renaming one would make earlier purchases read as
        // not bought. Types with no case keep "UNKNOWN".
        String productTypeString = "UNKNOWN";
        switch (productType) {
            case ProductTypeMatureTasks:
                productTypeString = "ProductTypeMatureTasks";
                break;
            case ProductTypeAdultTasks:
                productTypeString = "ProductTypeAdultTasks";
                break;
            case ProductTypeFreakyTasks:
                productTypeString = "ProductTypeFreakyTasks";
                break;
            case ProductTypeMirrorSurface:
                productTypeString = "ProductTypeMirrorSurface";
                break;
            case ProductTypeOnlineTasks:
                productTypeString = "ProductTypeOnlineTasks";
                break;
            case ProductTypeRemoveAds:
                productTypeString = "ProductTypeRemoveAds";
                break;
            case ProductTypeUnlockEverything:
                productTypeString = "ProductTypeUnlockEverything";
                break;
            case ProductTypeUnlimitedTasks:
                productTypeString = "ProductTypeUnlimitedTasks";
                break;
        }
        return productTypeString;
    }

    public boolean userDidDismissPleaseRateAlert() {
        // Boolean.parseBoolean is true only for "true", ignoring case. So the seeded "0", and the
        // "0" written by setUserRateForCurrentVersion, both read as false.
        return Boolean.parseBoolean(userDataDictionary.get("DidDismissNoReviewMessage"));
    }

    public void setUserDidDismissPleaseRateAlert(boolean didDismiss, Context context) {
        // %b writes "true" or "false", the form that userDidDismissPleaseRateAlert parses.
        userDataDictionary.put("DidDismissNoReviewMessage", String.format("%b", didDismiss));
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public void setUserRateForCurrentVersion(Context context) {
        // Records version 13 as rated and sets the dismissed flag back to "0", which reads as
        // false.
        userDataDictionary.put("LastRatedVersion", String.valueOf(13));
        userDataDictionary.put("DidDismissNoReviewMessage", "0");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean userDidRateCurrentVersion() {
        int version = 13;
        String lastRatedVersion = userDataDictionary.get("LastRatedVersion");
        // True when the stored version is at least 13; a missing entry gives false. Example: "12"
        // gives false, while "13" or "14" gives true. Integer.valueOf throws NumberFormatException
        // on a non-numeric entry.
        if (lastRatedVersion != null && Integer.valueOf(lastRatedVersion) >= version) {
            return true;
        }
        return false;
    }

    /**
     * context must be a MainActivity, since it is cast for analytics. That tracking happens right
     * after the load starts, before it is known whether an ad will arrive.
     */
    public void showVideoAd(Context context) {
        // A new StartAppAd is made on each call. The load listener shows the ad as soon as it
        // arrives; a failed load shows the no-ads alert instead.
        final StartAppAd rewardedVideo = new StartAppAd(context);
        // When the rewarded video finishes, this listener forwards the event through
        // adDidFinishPlaying to the delegate.
        rewardedVideo.setVideoListener(() -> adDidFinishPlaying());
        rewardedVideo.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                rewardedVideo.showAd();
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // Uses the same Context passed to showVideoAd, so that context must still be able
                // to host a dialog when the load fails.
                showNoAdsAvailableAlert(context);
            }
        });
        ((MainActivity)context).trackAnalytics("Shop", "User Chose Video Ad", "StartApp", "Shop");
    }

    public void adDidFinishPlaying() {
        // With no delegate set, the finished-video event is dropped.
        if (delegate != null) {
            delegate.adDidFinishPlaying();
        }
    }

    public void setUserLike(Context context) {
        userDataDictionary.put("UserLike", "1");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean userDidLike() {
        String didLike = userDataDictionary.get("UserLike");
        // Only the exact string "1" counts; a missing key reads as false.
        return "1".equals(didLike);
    }

    public void setUserLogin(Context context) {
        userDataDictionary.put("UserLogin", "1");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean userDidLogin() {
        String didLogin = userDataDictionary.get("UserLogin");
        // Uses the same "1" encoding as the like flag; a missing key means not logged in.
        return "1".equals(didLogin);
    }

    public void setUserShareCurrentVersionOnFacebook(Context context) {
        // Stores 13 as the last shared version. userShareCurrentVersionOnFacebook reports true
        // while the stored value is 13 or more.
        userDataDictionary.put("LastShareOnFacebookVersion", String.valueOf(13));
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean userShareCurrentVersionOnFacebook() {
        String lastShareOnFacebookVersion = String.valueOf(13);
        String oldLastShareOnFacebookVersion = userDataDictionary.get("LastShareOnFacebookVersion");
        // Both sides are parsed as integers, so the comparison is numeric. Example: "9" gives
        // false and "13" gives true; a missing entry gives false.
        if (oldLastShareOnFacebookVersion != null && Integer.valueOf(oldLastShareOnFacebookVersion) >= Integer.valueOf(lastShareOnFacebookVersion)) {
            return true;
        }
        return false;
    }

    /**
     * context is cast to MainActivity for analytics, which is tracked as soon as the request is
     * made.
     */
    public void showTapJoyOfferWall(Context context) {
        // Requests the placement named "Offerwall" and shows its content from onContentReady once
        // the SDK has it. The other callbacks and the video listener take no action.
        TJPlacement offerwallPlacement = Tapjoy.getPlacement("Offerwall", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                if (!tjPlacement.isContentAvailable()) {
                }
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                tjPlacement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {

            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {

            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

            }
        });
        offerwallPlacement.setVideoListener(new TJPlacementVideoListener() {
            @Override
            public void onVideoStart(TJPlacement tjPlacement) {

            }

            @Override
            public void onVideoError(TJPlacement tjPlacement, String s) {

            }

            @Override
            public void onVideoComplete(TJPlacement tjPlacement) {

            }
        });
        // Both listeners are attached before the request, so its callbacks reach them.
        offerwallPlacement.requestContent();

        ((MainActivity)context).trackAnalytics("Shop", "User chose Offerwall", null, "Shop");
    }

    // Instagram
    public void setUserShareOnInstagramForCurrentVersion(Context context) {
        // Same pattern as the Facebook share: stores 13 as the last shared version.
        userDataDictionary.put("LastShareOnInstagramVersion", String.valueOf(13));
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean userShareCurrentVersionOnInstagram() {
        String lastShareOnInstagramVersion = String.valueOf(13);
        String oldLastShareOnInstagramVersion = userDataDictionary.get("LastShareOnInstagramVersion");
        // Numeric comparison against 13; a missing entry gives false.
        if (oldLastShareOnInstagramVersion != null && Integer.valueOf(oldLastShareOnInstagramVersion) >= Integer.valueOf(lastShareOnInstagramVersion)) {
            return true;
        }
        return false;
    }
    // End Instagram


    public void showNoAdsAvailableAlert(Context context) {
        // The title comes from a string resource, and the single neutral OK button only dismisses
        // the dialog. context must be able to show a dialog, such as an activity.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.kNoAdsAvailableAlertTitle));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public void showNoOffersAvailableAlert(Context context) {
        // Same layout as the no-ads alert, with a different title string.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.kNoOffersAvailableAlertTitle));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Time Bonus
    private synchronized void countDownForTimeBonus() {
        // Runs once per second on the Timer thread. Example: a 60-second cycle ticks at 0 s, 1 s
        // and so on, reaching 0 on the 60th tick about 59 s after the start, and then the timer
        // stops. The delegate is told on every tick, including the last.
        timeLeftForTimeBonus--;
        if (delegate != null) {
            delegate.timeBonusTimerDidTick();
        }
        // Using <= 0 also stops a timer restarted when the count is already zero or below.
        // Example: a reset at 0 ticks once to -1 and then stops.
        if (timeLeftForTimeBonus <= 0) {
            killTimeBonusTimer();
        }
    }

    private synchronized void killTimeBonusTimer() {
        // This also runs from inside the timer's own task when the count ends. Timer.cancel allows
        // that and lets the current run finish. Synchronized with resetTimeBonusTimer, which runs
        // on the UI thread.
        timeBonusTimer.cancel();
        // Null marks that no timer is running, which resetTimeBonusTimer checks before starting a
        // new one.
        timeBonusTimer = null;
    }

    /**
     * Stops any running countdown and starts a new one that ticks at once, continuing from the
     * current timeLeftForTimeBonus. To begin a full cycle, timeLeftForTimeBonus has to be set
     * before calling this.
     */
    public synchronized void resetTimeBonusTimer() {
        if (timeBonusTimer != null) {
            killTimeBonusTimer();
        }

        timeBonusTimer = new Timer();
        timeBonusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countDownForTimeBonus();
            }
        }, 0, 1 * 1000);
    }

    public void setUserDownloadedFreeGame(Context context) {
        int downloadFreeGamesSum = 0;
        // A missing or empty count starts from 0, so the first call stores "1". A non-numeric
        // value throws NumberFormatException.
        String downloadFreeGamesSumString = userDataDictionary.get("DownloadFreeGameSum");
        if (downloadFreeGamesSumString != null && !downloadFreeGamesSumString.equals("")) {
            downloadFreeGamesSum = Integer.parseInt(downloadFreeGamesSumString);
        }
        downloadFreeGamesSum ++;
        userDataDictionary.put("DownloadFreeGameSum", String.valueOf(downloadFreeGamesSum));
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean userDidReachLimitForFreeGames(Context context) {
        // Compares the stored download count with the store setting. Example: with a max of 3, a
        // count of "3" gives true and "2" gives false. A max of 0 gives true even with no
        // downloads.
        int maxNumberOfFreeGames = DataManager.getInstance(context).storeSettingsObject.maxNumberOfFreeGames;
        int downloadFreeGamesSum = 0;
        String downloadFreeGamesSumString = userDataDictionary.get("DownloadFreeGameSum");
        if (downloadFreeGamesSumString != null && !downloadFreeGamesSumString.equals("")) {
            downloadFreeGamesSum = Integer.parseInt(downloadFreeGamesSumString);
        }
        if (downloadFreeGamesSum >= maxNumberOfFreeGames) {
            return true;
        } else {
            return false;
        }
    }

    public int getNumberOfInstalledGames() {
        // Reads the same DownloadFreeGameSum counter, returning 0 when it is missing or empty.
        String downloadFreeGamesSumString = userDataDictionary.get("DownloadFreeGameSum");
        if (downloadFreeGamesSumString != null && !downloadFreeGamesSumString.equals("")) {
            return Integer.parseInt(downloadFreeGamesSumString);
        } else {
            return 0;
        }
    }

    public void setSoundEffectsEnabled(boolean enable, Context context) {
        // Stored as "1" or "0".
        userDataDictionary.put("enableSoundEffects", enable ? "1" : "0");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean isSoundEffectsEnabled() {
        // A missing key means enabled, so sound stays on until it is turned off. Any value other
        // than "1" reads as off.
        return userDataDictionary.get("enableSoundEffects") == null ? true : userDataDictionary.get("enableSoundEffects").equals("1");
    }

    public void setSpeakTasksEnabled(boolean enable, Context context) {
        userDataDictionary.put("enableSpeakTasks", enable ? "1" : "0");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public boolean isSpeakTasksEnabled() {
        // Same default-on rule as the sound effects setting.
        return userDataDictionary.get("enableSpeakTasks") == null ? true : userDataDictionary.get("enableSpeakTasks").equals("1");
    }

    public void setUserDidRecieveInitialCredits(Context context) {
        // Writes "YES" under UserDidRecieveInitialCredits, a separate key from the seeded
        // DidRecieveInitialCredits entry.
        userDataDictionary.put("UserDidRecieveInitialCredits", "YES");
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }


    public void playSound(int soundId, Context context) {
        // Each call makes its own player. The completion listener releases it after one
        // non-looping play, so players do not pile up.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();

            }
        });
    }


    public void setSelectedBottleId(int selectedBottleId, Context context) {
        // Stored as a decimal string; selectedBottleId returns 1 when nothing is stored.
        userDataDictionary.put("kSelectedBottleID", String.valueOf(selectedBottleId));
        String userDataDictionaryJSON = gson.toJson(userDataDictionary);
        DataManager.getInstance(context).setStringForKey(userDataDictionaryJSON, "UserDataDictionaryKey", context);
    }

    public int selectedBottleId() {
        return userDataDictionary.get("kSelectedBottleID") != null ? Integer.parseInt(userDataDictionary.get("kSelectedBottleID")) : 1;
    }

    public void saveMediaArray(Context context) {
        // Writes the whole current list, replacing what was stored before. Uri values go through
        // UriSerializer.
        String mediaArrayInJSON = gson.toJson(mediaArray);
        DataManager.getInstance(context).setStringForKey(mediaArrayInJSON, "MediaArrayKey", context);
    }



    // ----------------------------------------------------------------------- //
    private class UriSerializer implements JsonSerializer<Uri> {

        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {

            // Stores the Uri as its full string form.
            return new JsonPrimitive(src.toString());
        }
    }

    // ----------------------------------------------------------------------- //

    private class UriDeserializer implements JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement src, Type srcType, JsonDeserializationContext context) throws JsonParseException {
            // Inverse of UriSerializer: rebuilds the Uri from the stored string with Uri.parse.
            return Uri.parse(src.getAsString());
        }

    }
}
