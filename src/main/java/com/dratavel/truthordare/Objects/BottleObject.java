/*
 * Carries one bottle's data as a plain mutable bean. It has four public fields, and each getter or
 * setter just reads or assigns one of them with no checks. Because the fields are public, writing
 * a field directly has the same effect as calling its setter.
 */
package com.dratavel.truthordare.Objects;

public class BottleObject
{
    public String localKey;
    public int bottleId;
    public String bottleDisplayName;
    public String bottleImageName;

    public String getLocalKey()
    {
        return localKey;
    }

    public void setLocalKey(String localKey)
    {
        this.localKey = localKey;
    }

    public int getBottleId()
    {
        return bottleId;
    }

    public void setBottleId(int bottleId)
    {
        this.bottleId = bottleId;
    }

    public String getBottleDisplayName()
    {
        return bottleDisplayName;
    }

    public void setBottleDisplayName(String bottleDisplayName)
    {
        this.bottleDisplayName = bottleDisplayName;
    }

    public String getBottleImageName()
    {
        return bottleImageName;
    }

    public void setBottleImageName(String bottleImageName)
    {
        this.bottleImageName = bottleImageName;
    }
}
