/*
 * Holds per-publication replacements for a few user-facing messages. getInstance() is the single
 * access point, so callers must accept a null result and fall back to their resource text.
 */
package com.sollario.reader_sdk.util;

/**
 * Texts in the publication's language that override the bundled string resources; a null or empty
 * field keeps the resource text. Nothing sets translations, so getInstance() is null.
 */
public class PSLanguageTranslations
{
    public String noInternet;
    public String tryRefresh;
    public String bookmarkAdded;
    public String bookmarkRemoved;
    public String failedToAddBookmark;
    public String failedToRemoveBookmark;

    /**
     * Always returns null, so every caller takes its string-resource branch.
     */
    public static PSLanguageTranslations getInstance()
    {
        return null;
    }
}
