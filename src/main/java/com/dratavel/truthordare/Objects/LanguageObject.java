package com.dratavel.truthordare.Objects;

/**
 * Plain data holder: an English language name and its code, such as "German" and "de".
 */
public class LanguageObject
{
    public String languageName;
    public String languageCode;

    public String getLanguageName()
    {
        return languageName;
    }
}
