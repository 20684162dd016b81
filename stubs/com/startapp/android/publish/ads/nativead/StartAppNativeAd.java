// Stand-in for the StartApp ad network's native-ad loader, which is not served here: loading always
// succeeds with local ads of different solid colours.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, Color.GRAY, Color.rgb(255, 128, 0)};
    private final ArrayList<NativeAdDetails> ads = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    /**
     * Builds the ads locally and always posts onReceiveAd, never onFailedToReceiveAd, unlike
     * StartApp, which fetches ads over the network and can fail.
     */
    public void loadAd(NativeAdPreferences prefs, final AdEventListener listener) {
        ads.clear();
        int n = prefs != null ? prefs.adsNumber : COLORS.length;
        for (int i = 0; i < n; i++) ads.add(new NativeAdDetails("Ad " + (i + 1), COLORS[i % COLORS.length]));
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveAd(this));
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return ads;
    }
}
