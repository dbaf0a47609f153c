/*
 * Holds the popup id and speech text it was last given, and turns them into an action for the
 * action manager when a button is tapped. The play label switches between play and pause only when
 * a caller reports the state through setSpeaking.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Play/pause and stop for the article being read aloud. It controls the speech a popup last sent
 * (setSpeech) by sending TTS_SPEAK (which plays or pauses) and TTS_STOP for that popup, and shows
 * the state TTS_ICONCHANGE reports (setSpeaking).
 */
public class PSTextToSpeechView extends LinearLayout {
    private static final String TAG = "PS_" + PSTextToSpeechView.class.getSimpleName();

    /**
     * Both buttons are plain TextViews built in code, not inflated from a layout.
     */
    private final TextView mPlayButton;
    private final TextView mStopButton;
    /**
     * Null until setSpeech gives a popup; while it is null both buttons are disabled.
     */
    private String mPopupId;
    private String mSpeech;

    public PSTextToSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12 dp in pixels: on a density-2 screen the padding is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        mPlayButton = new TextView(context);
        mPlayButton.setText(R.string.feed_tts_play);
        mPlayButton.setPadding(padding, padding, padding, padding);
        mPlayButton.setOnClickListener(view -> send(Action.ActionName.TTS_SPEAK));
        mStopButton = new TextView(context);
        mStopButton.setText(R.string.feed_tts_stop);
        mStopButton.setPadding(padding, padding, padding, padding);
        mStopButton.setOnClickListener(view -> send(Action.ActionName.TTS_STOP));
        addView(mPlayButton);
        addView(mStopButton);
        // Starts with no popup, so the buttons are disabled and dimmed until setSpeech is called.
        setSpeech(null, null);
    }

    /**
     * @param popupId the popup whose text is spoken; null disables the buttons
     */
    public void setSpeech(String popupId, String speech) {
        mPopupId = popupId;
        mSpeech = speech;
        mPlayButton.setEnabled(popupId != null);
        mStopButton.setEnabled(popupId != null);
        // Disabled buttons are drawn at 40 % opacity.
        mPlayButton.setAlpha(popupId != null ? 1f : 0.4f);
        mStopButton.setAlpha(popupId != null ? 1f : 0.4f);
    }

    public void setSpeaking(boolean speaking) {
        // Changes only the play button's label; a tap still sends TTS_SPEAK.
        mPlayButton.setText(speaking ? R.string.feed_tts_pause : R.string.feed_tts_play);
    }

    private void send(Action.ActionName name) {
        try {
            // Every action carries the current popup id, and mSpeech is read at tap time, so a
            // later setSpeech changes what is sent.
            Action action = new Action(name, TAG, Action.ActionParam.POPUP_ID, mPopupId);
            if (name == Action.ActionName.TTS_SPEAK) {
                action.addParam(Action.ActionParam.TTS_SPEECH, mSpeech);
            } else {
                // TTS_STOP gets the TTS_BOOLEAN param set to false in place of the speech text.
                action.addParam(Action.ActionParam.TTS_BOOLEAN, false);
            }
            ReaderManager.getInstance().getActionManager().notify(action);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }
}
