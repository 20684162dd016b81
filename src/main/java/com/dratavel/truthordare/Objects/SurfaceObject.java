/*
 * Carries one surface's data as a plain mutable bean. Its getters and setters only read or assign
 * the public fields. Unlike the bottle entry, it also has a String type and a user-made flag.
 */
package com.dratavel.truthordare.Objects;

public class SurfaceObject
{
    public String localKey;
    public int surfaceID;
    /**
     * surfaceType is kept as free text rather than an int code, and it is stored without any
     * check.
     */
    public String surfaceType;
    public String surfaceDisplayName;
    public String surfaceImageName;
    /**
     * This starts false. Its getter is named getUserMade, whereas TaskObject's equivalent flag
     * uses isUserMade.
     */
    public boolean userMade;

    public String getLocalKey()
    {
        return localKey;
    }

    public void setLocalKey(String localKey)
    {
        this.localKey = localKey;
    }

    public int getSurfaceID()
    {
        return surfaceID;
    }

    public void setSurfaceID(int surfaceID)
    {
        this.surfaceID = surfaceID;
    }

    public String getSurfaceType()
    {
        return surfaceType;
    }

    public void setSurfaceType(String surfaceType)
    {
        this.surfaceType = surfaceType;
    }

    public String getSurfaceDisplayName()
    {
        return surfaceDisplayName;
    }

    public void setSurfaceDisplayName(String surfaceDisplayName)
    {
        this.surfaceDisplayName = surfaceDisplayName;
    }

    public String getSurfaceImageName()
    {
        return surfaceImageName;
    }

    public void setSurfaceImageName(String surfaceImageName)
    {
        this.surfaceImageName = surfaceImageName;
    }

    public boolean getUserMade()
    {
        return userMade;
    }

    public void setUserMade(boolean userMade)
    {
        this.userMade = userMade;
    }
}
