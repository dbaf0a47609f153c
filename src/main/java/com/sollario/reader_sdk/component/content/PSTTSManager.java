/*
 * Speaks popup articles as an action observer: the constructor builds the CustomTTSTalker and
 * registers with the action manager. handleAction then passes the popup id, and for speaking the
 * text, from the action's params to the talker. Any exception is reported instead of thrown.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.widget.CustomTTSTalker;

import java.util.HashMap;

/**
 * Speaks popup articles through CustomTTSTalker. ReaderManager builds it at start, after the action
 * manager, so it observes that from the start and its engine is ready by the first TTS_SPEAK.
 */
public class PSTTSManager implements ITTSManager {

    private static final String TAG = "PS_" + PSTTSManager.class.getSimpleName();

    private CustomTTSTalker mTalker;

    public PSTTSManager(Application application) {
        try {
            // The talker is created before registering, so when creation throws the manager never
            // registers and mTalker stays null.
            mTalker = new CustomTTSTalker(application);
            ReaderManager.getInstance().getActionManager().addObserver(this);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public boolean handleAction(Action action) {
        try {
            HashMap<Action.ActionParam, Object> params = action.getParams();
            // Any action other than TTS_SPEAK and TTS_STOP falls through and returns false.
            switch (action.getName()) {
                case TTS_SPEAK:
                    // Params that are not Strings throw ClassCastException, which is reported, and
                    // the method returns false.
                    mTalker.speakTTS((String) params.get(Action.ActionParam.POPUP_ID), (String) params.get(Action.ActionParam.TTS_SPEECH));
                    return true;
                case TTS_STOP:
                    mTalker.stopTTS((String) params.get(Action.ActionParam.POPUP_ID), false);
                    return true;
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return false;
    }
}
