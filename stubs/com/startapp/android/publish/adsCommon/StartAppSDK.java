// Stand-in for the StartApp ad network's SDK entry point, which is not served here: init only logs.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("StartApp", "init (stand-in) " + appId);
    }
}
