/*
 * Callback for a shop screen closing, which passes the last purchased product and whether rewards
 * were seen.
 */
package com.dratavel.truthordare.Fragments;

import com.dratavel.truthordare.Objects.ProductObject;

public interface ShopViewDelegate {
    void shopViewDidDismissWithLastPurchasedProductDidSawRewards(ProductObject productObject, boolean didSawRewards);
}
