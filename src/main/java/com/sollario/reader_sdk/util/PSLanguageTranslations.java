package com.sollario.reader_sdk.util;

/**
 * Texts in the publication's language that override the bundled string resources. A null or empty
 * field keeps the resource text; getInstance() is null until translations are set.
 */
public class PSLanguageTranslations
{
    private static PSLanguageTranslations sInstance;

    public String noInternet;
    public String tryRefresh;
    public String bookmarkAdded;
    public String bookmarkRemoved;
    public String failedToAddBookmark;
    public String failedToRemoveBookmark;

    public static PSLanguageTranslations getInstance()
    {
        return sInstance;
    }

    public static void setInstance(PSLanguageTranslations translations)
    {
        sInstance = translations;
    }
}
