/*
 * Reads text aloud one sentence at a time through the platform TextToSpeech engine, keyed by an id
 * the caller chooses. speakTTS splits the text into sentences, caches the list for that id in
 * mTTSArchive and speaks the sentence at mPlayValue. Each finished utterance comes back through
 * onDone to onTTSDone, which advances mPlayValue and speaks the next sentence until the list ends.
 * Only one id plays at a time (mCurrentId). mediaControl both drives the engine and sends a
 * TTS_ICONCHANGE action so the owner of the id can update its play icon. Nothing plays until
 * onInit reports success, and stopTTS with finalise releases the engine.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CustomTTSTalker implements TextToSpeech.OnInitListener{
    private static final String TAG = "PS_" + CustomTTSTalker.class.getSimpleName();

    /**
     * Set only by onInit, which the engine calls some time after the constructor. Every public
     * path checks it, and while it is false speakTTS shows a toast instead of speaking.
     */
    private boolean mTTSOk = false;
    /**
     * True from a play request until a pause, a stop or the end of the last sentence; speakTTS
     * reads it to choose between play and pause.
     */
    private boolean mIsPlaying = false;
    /**
     * Index of the next sentence to speak in the current id's list. It is kept across pauses and
     * reset to 0 on a new id, a stop or the end of the list.
     */
    private int mPlayValue = 0;
    /**
     * Id that currently owns the player; mediaControl and stopTTS ignore requests for any other
     * id.
     */
    private String mCurrentId = "";

    /**
     * Sentence lists cached per id, so replaying an id skips the split. stopTTS sets it to null
     * when it finalises.
     */
    private HashMap<String, ArrayList<String>> mTTSArchive;

    private TextToSpeech mTextToSpeech;

    private ReaderManager mReaderManager;

    public CustomTTSTalker(Context context) {
        try {
            mReaderManager = ReaderManager.getInstance();
            // The engine binds asynchronously and calls onInit on this object later.
            mTextToSpeech = new TextToSpeech(context, this);
            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    if (PSUtils.isDebug()) {
                        Log.d(TAG, "TTS onStart: " + utteranceId);
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    try {
                        // The utterance id passed to speak is the caller's id, so onTTSDone can
                        // look up the same sentence list with it.
                        onTTSDone(utteranceId);
                    } catch (Exception ex) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (PSUtils.isDebug()) {
                        Log.e(TAG, "TTS onError: " + utteranceId);
                    }
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    if (PSUtils.isDebug()) {
                        Log.e(TAG, "TTS onStop: " + utteranceId + " & interrupted: " + interrupted);
                    }
                }

            });
            mTTSArchive = new HashMap<>();
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                mTTSOk = true;
            } else {
                mTTSOk = false;
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void speakTTS(String id, String textToSpeak) {
        try {
            if (mTTSOk) {
                // Acts as a play/pause toggle. While playing (the engine's isSpeaking is false
                // between sentences and while unbound), it stops, and mPlayValue is kept so the
                // next call resumes at the same sentence.
                if (mIsPlaying) {
                    mIsPlaying = false;
                    mediaControl(mCurrentId, false);
                } else {
                    if (!id.equals(mCurrentId))
                        mPlayValue = 0;
                    mCurrentId = id;
                    mIsPlaying = true;
                    ArrayList<String> sentences = mTTSArchive.get(id);
                    // Text for an id that is already cached is ignored. Playback resumes from the
                    // current mPlayValue, which starts at 0 for another id.
                    if (sentences != null) {
                        mediaControl(id, true);
                    } else {
                        sentences = new ArrayList<>();
                        mPlayValue = 0;
                        // Splitting removes the periods, so the loop below adds one back. Example:
                        // "Hi there. A. Ok" gives "Hi there." and "Ok."; "A" is dropped because it
                        // is a single character.
                        String[] parts = textToSpeak.split("\\.");
                        for (String part : parts) {
                            part = part.trim();
                            if (isValidString(part)) {
                                sentences.add(part + ".");
                            }
                        }
                        mTTSArchive.put(id, sentences);
                        // mPlayValue was just set to 0, so the first sentence is spoken.
                        mediaControl(id, true);
                    }
                }
            } else {
                Context context = mReaderManager.getApplicationContext();
                PSUtils.displayToast(context, context.getResources().getString(R.string.popup_tts_notinitiated));
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void stopTTS(String id, boolean finalise) {
        try {
            // A stop for an id that is not current, or a stop before the engine is ready, leaves
            // playback alone.
            if (mTTSOk && id.equals(mCurrentId)) {
                if (mIsPlaying) {
                    mIsPlaying = false;
                    mediaControl(id, false);
                }
                // Unlike a pause through speakTTS, a stop forgets the position, so the next play
                // starts from the first sentence.
                mPlayValue = 0;
                if (finalise) {
                    mTTSArchive = null;
                    mTextToSpeech.shutdown();
                }
            } else if (finalise && !mTTSOk) {
                // An engine that failed to start is still bound until it is shut down
                mTextToSpeech.shutdown();
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    private void mediaControl(String id, boolean isPlaying) {
        try {
            // Requests for any id other than mCurrentId are dropped, and no icon action is sent
            // for them.
            if (mTTSOk && id.equals(mCurrentId)) {
                if (isPlaying) {
                    ArrayList<String> currentPlayList = mTTSArchive.get(id);
                    // mPlayValue must be a valid index into the list; otherwise get throws, and
                    // the catch below reports it without speaking.
                    String stringToSpeak = currentPlayList.get(mPlayValue);
                    mTextToSpeech.setLanguage(Locale.ENGLISH);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // QUEUE_FLUSH drops anything still queued, so the engine holds one
                        // sentence at a time and onDone drives the next.
                        mTextToSpeech.speak(stringToSpeak, TextToSpeech.QUEUE_FLUSH, null, id);
                    } else {
                        // Before API 21 the utterance id travels in the params map; without it the
                        // progress listener would not be told about this utterance.
                        HashMap<String, String> params = new HashMap<>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                        mTextToSpeech.speak(stringToSpeak, TextToSpeech.QUEUE_FLUSH, params);
                    }
                } else {
                    mTextToSpeech.stop();
                }
                // Sent for both play and stop; it carries the new play state and the id so the
                // matching popup can switch its icon.
                Action action = new Action();
                action.setName(Action.ActionName.TTS_ICONCHANGE);
                action.addParam(Action.ActionParam.TTS_BOOLEAN, isPlaying);
                action.addParam(Action.ActionParam.POPUP_ID, id);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    private void onTTSDone(String utteranceId) {
        try {
            if (mTTSOk) {
                if(PSUtils.isDebug()) {
                    Log.d(TAG, "TTS onDone: " + utteranceId);
                }
                boolean moreSpeak = false;
                boolean moreFinished = false;
                // While paused, mIsPlaying is false, so a done callback neither advances the
                // position nor restarts speech.
                if (mIsPlaying) {
                    // Moves past the sentence just finished. Example: with three sentences, a done
                    // at index 2 makes mPlayValue 3, which is not below 3, so playback ends and
                    // the position resets.
                    mPlayValue++;
                    if (mTTSArchive != null && mTTSArchive.size() > 0) {
                        ArrayList<String> currentPlayList = mTTSArchive.get(utteranceId);
                        if (currentPlayList != null && currentPlayList.size() > 0) {
                            if (mPlayValue < currentPlayList.size()) {
                                moreSpeak = true;
                            } else {
                                moreFinished = true;
                            }
                        }
                    }
                }
                if (moreSpeak) {
                    mediaControl(utteranceId, true);
                } else if (moreFinished) {
                    mPlayValue = 0;
                    mIsPlaying = false;
                    mediaControl(utteranceId, false);
                }
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Keeps a trimmed fragment only if at least two characters remain after removing regex
     * whitespace; for example "A" and " " are rejected and "Ok" is kept. The loop then rejects a
     * remainder made only of characters that Character.isWhitespace counts as whitespace but \s
     * does not match.
     */
    private boolean isValidString(String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return false;
            }

            String newText = text.replaceAll("\\s+", "");

            if (TextUtils.isEmpty(newText)) {
                return false;
            }

            if (newText.length() == 1) {
                return false;
            }

            char[] strArray = newText.toCharArray();

            int length = newText.length();
            int count = 0;
            for (int i = 0; i < length; i++) {
                if (Character.isWhitespace(strArray[i])) {
                    count += 1;
                }
            }
            return count != length;
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
        // Reached only after an exception, in which case the fragment is kept.
        return true;
    }

    /**
     * Lets callers check which id owns the player before calling stopTTS, which ignores other ids.
     */
    public String getCurrentId() {
        return mCurrentId;
    }

}
