/*
 * Builds a fresh map on every call, so a caller may change the result freely. Each entry pairs a
 * drawable id (0 for none) with a string id. Keys are matched exactly, so "next" finds nothing.
 */
package com.sollario.feedapp.utilities;

import com.sollario.feedapp.R;
import com.sollario.feedapp.views.actions.ReaderActions;

import java.util.HashMap;
import java.util.Map;

/**
 * The toolbar values the reader handles (see FlutterReaderContainerActivity.onToolbarItemClicked)
 * and how their buttons look. A header action whose value is missing here gets no button.
 */
public class ToolbarActionHelper {

    public Map<String, ReaderActions> getToolbarAction() {
        Map<String, ReaderActions> actions = new HashMap<>();
        actions.put("BackButton", new ReaderActions(R.drawable.feed_ic_back, R.string.feed_action_back));
        actions.put("Next", new ReaderActions(R.drawable.feed_ic_next, R.string.feed_action_next));
        actions.put("Prev", new ReaderActions(R.drawable.feed_ic_prev, R.string.feed_action_prev));
        // "Prev" and "Previous" share one look, so either spelling from the host gets the same
        // button.
        actions.put("Previous", new ReaderActions(R.drawable.feed_ic_prev, R.string.feed_action_prev));
        actions.put("DoublePage", new ReaderActions(0, R.string.feed_action_doublepage));
        actions.put("TextSize", new ReaderActions(0, R.string.feed_action_textsize));
        actions.put("Share", new ReaderActions(0, R.string.feed_action_share));
        actions.put("Print", new ReaderActions(0, R.string.feed_action_print));
        actions.put("Bookmark", new ReaderActions(0, R.string.feed_action_bookmark));
        actions.put("Puzzle", new ReaderActions(0, R.string.feed_action_puzzle));
        actions.put("PageBrowser", new ReaderActions(0, R.string.feed_action_pages));
        // "PageBrowser" and "PageLabel" share one label.
        actions.put("PageLabel", new ReaderActions(0, R.string.feed_action_pages));
        actions.put("TextToSpeech", new ReaderActions(0, R.string.feed_action_tts));
        return actions;
    }
}
