package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.action.IActionListener;

/**
 * Text-to-speech for popup articles, driven by the TTS_SPEAK and TTS_STOP actions.
 */
public interface ITTSManager extends IActionListener {
}
