// Stand-in for the StartApp ad network's Ad base type, which is not served here.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
