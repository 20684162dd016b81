// Stand-in for the CameraView library's camera preview, which needs a device camera: a solid dark view
// that only tracks open/closed and tells its callbacks.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;

public class CameraView extends FrameLayout {
    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private boolean opened;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(30, 30, 34));
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    /**
     * Opens no device camera and shows no preview, unlike the library: it only marks the view
     * opened and calls each callback's onCameraOpened.
     */
    public void start() {
        if (opened) return;
        opened = true;
        for (Callback c : new ArrayList<>(callbacks)) c.onCameraOpened(this);
    }

    public void stop() {
        if (!opened) return;
        opened = false;
        for (Callback c : new ArrayList<>(callbacks)) c.onCameraClosed(this);
    }

    public boolean isCameraOpened() {
        return opened;
    }
}
