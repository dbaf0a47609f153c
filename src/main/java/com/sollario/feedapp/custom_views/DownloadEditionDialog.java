/*
 * Builds its whole view in code: a message above two text buttons. Download changes the message
 * and asks the SDK's edition manager for the edition held in mEditionGuid. The callbacks post
 * their changes onto the view's thread. setEditionGuid has to be called before Download is tapped,
 * or a null guid is passed on.
 */
package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Offers to download the edition for offline reading through the edition manager. "Not now" and a
 * finished download hide it; a failed download says so and leaves it open.
 */
public class DownloadEditionDialog extends LinearLayout {
    private static final String TAG = "PS_" + DownloadEditionDialog.class.getSimpleName();

    private final TextView mMessage;
    private String mEditionGuid;

    public DownloadEditionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 12 dp converted to px. Example: at density 2.0 this is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        mMessage = new TextView(context);
        mMessage.setText(R.string.feed_download_question);
        mMessage.setPadding(padding, padding, padding, padding);
        LinearLayout buttons = new LinearLayout(context);
        TextView download = new TextView(context);
        download.setText(R.string.feed_download_yes);
        download.setPadding(padding, padding, padding, padding);
        download.setOnClickListener(view -> downloadEdition());
        TextView notNow = new TextView(context);
        notNow.setText(R.string.feed_download_no);
        notNow.setPadding(padding, padding, padding, padding);
        // Hides the panel only. A download already started is left to run.
        notNow.setOnClickListener(view -> setVisibility(GONE));
        buttons.addView(download);
        buttons.addView(notNow);
        addView(mMessage);
        addView(buttons);
    }

    public void setEditionGuid(String editionGuid) {
        mEditionGuid = editionGuid;
    }

    private void downloadEdition() {
        try {
            // Changed before the call so the running text shows even if a callback comes at once.
            mMessage.setText(R.string.feed_download_running);
            ReaderManager.getInstance().getEditionManager().downloadEdition(mEditionGuid, new LoadingCallback() {
                @Override
                public void loaded(boolean launched) {
                    // post runs the change on the view's UI thread, whatever thread calls back.
                    // The launched flag is not used.
                    post(() -> setVisibility(GONE));
                }

                @Override
                public void failed(ContentException exception) {
                    // The panel stays visible with both buttons active, so the user can tap
                    // Download again.
                    post(() -> mMessage.setText(R.string.feed_download_failed));
                }
            });
        } catch (Exception e) {
            // If the call throws, the message keeps the running text.
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }
}
