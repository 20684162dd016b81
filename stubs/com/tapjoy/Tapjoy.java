// Stand-in for the Tapjoy offer-wall SDK, which is not served here: placements answer locally.
package com.tapjoy;

public class Tapjoy {
    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }
}
