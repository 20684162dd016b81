/*
 * Plain holder for one shop product: its id, type, name, price and four flags that decide where it
 * is offered. Fields are public and each setter only assigns, so parsing code and readers may use
 * either. The four flags start false and the name starts null until set.
 */
package com.dratavel.truthordare.Objects;

/**
 * Plain data holder with public fields. productType holds a DataManager.ProductType intValue.
 */
public class ProductObject
{
    public int productId;
    public int productType;
    public String productName;
    /**
     * A whole number. The shop test gives the user exactly this many credits before buying the
     * product.
     */
    public int productPrice;
    public boolean isPaidVersionFeature;
    public boolean isInAppUnlockable;
    public boolean isActive;
    public boolean isHidden;

    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    public int getProductType()
    {
        return productType;
    }

    public void setProductType(int productType)
    {
        this.productType = productType;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public int getProductPrice()
    {
        return productPrice;
    }

    public void setProductPrice(int productPrice)
    {
        this.productPrice = productPrice;
    }

    /**
     * Boolean setters use the "setIs" prefix, as in RewardObject.
     */
    public void setIsPaidVersionFeature(boolean paidVersionFeature)
    {
        // Only this flag and its three neighbours use the "setIs" form; the other setters follow
        // the field names.
        isPaidVersionFeature = paidVersionFeature;
    }

    public void setIsInAppUnlockable(boolean inAppUnlockable)
    {
        isInAppUnlockable = inAppUnlockable;
    }

    public void setIsActive(boolean active)
    {
        isActive = active;
    }

    public void setIsHidden(boolean hidden)
    {
        isHidden = hidden;
    }
}
