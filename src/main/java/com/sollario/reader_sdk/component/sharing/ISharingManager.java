/*
 * Declares the sharing entry points; the four-argument form shares without an image.
 */
package com.sollario.reader_sdk.component.sharing;

import android.content.Context;
import android.net.Uri;

/**
 * Shares a title, a description and a link, optionally with an image, through the system chooser.
 */
public interface ISharingManager {

    /**
     * PSSharingManager forwards this form with a null image Uri.
     */
    void share(Context context, String title, String description, String link);

    /**
     * @param imageUri a content Uri the receiver may read (e.g. from the FileProvider), or null
     */
    void share(Context context, String title, String description, String link, Uri imageUri);
}
