// Stand-in for the StartApp ad network's native ad, which is not served here: a title and a solid-colour
// image; impressions and clicks are only counted and logged (no browser, no network).
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class NativeAdDetails {
    private final String title;
    private final int color;
    private Bitmap bitmap;
    private int impressions;
    private int clicks;

    public NativeAdDetails(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getImageBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
        }
        return bitmap;
    }

    public void sendImpression(Context context) {
        impressions++;
    }

    public void sendClick(Context context) {
        clicks++;
        Log.i("StartApp", "native ad click (stand-in): " + title);
    }

    public int getImpressionCount() {
        return impressions;
    }

    public int getClickCount() {
        return clicks;
    }
}
