// Stand-in for the Tapjoy offer-wall placement, which is not served here: a request succeeds at once with
// content available; showing it opens and closes nothing but calls the listener. Static counters for tests.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    public static int requestCount;
    public static int showCount;

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
    }

    public void requestContent() {
        requestCount++;
        contentAvailable = true;
        if (listener != null) {
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        }
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void showContent() {
        if (!contentAvailable) return;
        contentAvailable = false;
        showCount++;
        Log.i("Tapjoy", "showContent (stand-in) " + name);
        if (listener != null) {
            listener.onContentShow(this);
            listener.onContentDismiss(this);
        }
    }
}
