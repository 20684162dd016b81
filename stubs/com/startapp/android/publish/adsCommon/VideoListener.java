// Stand-in for the StartApp ad network's rewarded-video listener, which is not served here.
package com.startapp.android.publish.adsCommon;

public interface VideoListener {
    void onVideoCompleted();
}
