/*
 * Builds one ACTION_SEND intent from the given texts and an optional image, and starts it through
 * a chooser titled with the title. Every failure is reported to ReaderManager instead of being
 * thrown.
 */
package com.sollario.reader_sdk.component.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Sends an ACTION_SEND chooser: the subject is the title, the text is the description and the link.
 */
public class PSSharingManager implements ISharingManager {

    private static final String TAG = "PS_" + PSSharingManager.class.getSimpleName();

    @Override
    public void share(Context context, String title, String description, String link) {
        // Same as sharing with no image, so the intent stays text/plain.
        share(context, title, description, link, null);
    }

    @Override
    public void share(Context context, String title, String description, String link, Uri imageUri) {
        try {
            StringBuilder text = new StringBuilder();
            // Empty or null parts are skipped, and a newline goes only between two present parts:
            // description A and link L give A, a newline, then L, while a link alone gives just L.
            if (!TextUtils.isEmpty(description))
                text.append(description);
            if (!TextUtils.isEmpty(link))
                text.append(text.length() > 0 ? "\n" : "").append(link);

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (imageUri != null) {
                // With an image the type becomes image/jpeg, replacing text/plain; the subject and
                // text extras stay.
                send.setType("image/jpeg");
                send.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Lets the chosen app read the content Uri passed as the stream.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Intent chooser = Intent.createChooser(send, title);
            // Starting an activity from a non-Activity context needs a new task.
            if (!(context instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
