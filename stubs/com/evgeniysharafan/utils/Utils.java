// Stand-in for the evgeniysharafan utils library, which is not served here: only the SDK check the app uses.
package com.evgeniysharafan.utils;

import android.os.Build;

public class Utils {
    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= 17;
    }
}
