// Stand-in for the StartApp ad network's interstitial / rewarded-video ad, which is not served here:
// local only; loadAd succeeds while the game sees a network (TODUtils.isReachable), else fails;
// showAd counts the show and "plays" a loaded video to completion.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.dratavel.truthordare.Utils.TODUtils;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    /** Number of ads shown by any StartAppAd (for tests). */
    public static int showCount;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdMode mode = AdMode.AUTOMATIC;
    private boolean loaded;
    private VideoListener videoListener;
    private final Context context;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdEventListener listener) {
        loadAd(AdMode.AUTOMATIC, listener);
    }

    public void loadAd(AdMode mode, final AdEventListener listener) {
        this.mode = mode;
        loaded = TODUtils.isReachable(context);
        if (listener != null) main.post(loaded ? () -> listener.onReceiveAd(this) : () -> listener.onFailedToReceiveAd(this));
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean showAd() {
        if (!loaded) return false;
        loaded = false;
        showCount++;
        Log.i("StartApp", "showAd (stand-in) " + mode);
        final VideoListener l = videoListener;
        if (mode == AdMode.REWARDED_VIDEO && l != null) main.post(l::onVideoCompleted);
        return true;
    }
}
