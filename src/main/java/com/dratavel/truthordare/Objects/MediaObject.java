package com.dratavel.truthordare.Objects;

import android.net.Uri;

/**
 * One saved image (mediaType 0) or video (1). Stored with Gson, so fields stay plain. Image files
 * are "<mediaFileName>.jpg" and "<mediaFileName>-thumb.jpg" in the private Documents folder.
 */
public class MediaObject
{
    public String mediaFileName;
    public int mediaType;
    public Uri mediaURI;

    public String getMediaFileName()
    {
        return mediaFileName;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    public Uri getMediaURI()
    {
        return mediaURI;
    }
}
