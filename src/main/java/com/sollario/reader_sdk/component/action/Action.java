/*
 * An Action is a name, the tag of its sender and a map of parameters, passed to the action
 * manager's observers together with the force-notify flag. ActionName splits into user actions and
 * system actions. User actions get a config name derived from the constant's name when the enum is
 * initialised. System actions get an empty config name, so fromConfigName never returns them. The
 * copy constructor gives the copy its own map, so parameters added to one action do not appear in
 * the other, though the values themselves are shared.
 */
package com.sollario.reader_sdk.component.action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * A named event or command sent through the IActionManager, with its parameters.
 * Parameter values must be Serializable for the action to be.
 */
public class Action implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ActionName
    {
        // User actions: the config names them, e.g. OPEN_NEXT_PAGE is "openNextPage"
        OPEN_NEXT_PAGE,
        OPEN_PREVIOUS_PAGE,
        TOGGLE_FIT_TO_WIDTH,
        TOGGLE_MENU,
        TOGGLE_NAVBAR_VISIBILITY,
        TOGGLE_PAGEBROWSER,
        TOGGLE_TTS_DIALOG,
        FONT_ADJUSTER,
        SHARE_PAGE,
        PRINT_PAGE,
        DOWNLOAD_EDITION,
        DOWNLOAD_PAGE,
        ADD_BOOKMARK,
        REMOVE_BOOKMARK,
        REMOVE_ALL_BOOKMARKS,
        REMOVE_ALL_BOOKMARKS_FOR_EDITION,
        OPEN_BOOKMARK,
        LONG_PRESS_BOOKMARK,
        OPEN_POPUP,
        OPEN_CUSTOM_VIEW,
        CLOSE_VIEW,
        DO_SEARCH,
        CANCEL_ACTION_MODE,
        ACT_ON_SELECTION,
        TTS_SPEAK,
        TTS_STOP,
        NOT_SUPPORTED,
        // System actions: events the SDK reports; they have no config name
        THROWN_ERROR(true),
        TEXT_SIZE_CHANGED(true),
        TTS_ICONCHANGE(true),
        UPDATED_FIT_TO_WIDTH(true),
        DOWNLOAD_EDITION_STARTED(true),
        DOWNLOAD_EDITION_FINISHED(true),
        DOWNLOAD_EDITION_FAILED(true),
        DELETED_EDITION(true),
        BOOKMARK_ADDED(true),
        BOOKMARK_REMOVED(true),
        PAGE_SAVED(true),
        PAGE_DELETED(true);

        private final String mConfigName;

        ActionName()
        {
            // A constant with no argument is a user action and gets a derived config name.
            this(false);
        }

        ActionName(boolean system)
        {
            if (system)
            {
                mConfigName = "";
                return;
            }

            StringBuilder builder = new StringBuilder();
            // Words after the first are capitalised, so TOGGLE_FIT_TO_WIDTH splits into toggle,
            // fit, to and width and becomes toggleFitToWidth. Locale.ROOT keeps the lowercasing
            // the same whatever the device locale.
            for (String word : name().toLowerCase(Locale.ROOT).split("_"))
                builder.append(builder.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
            mConfigName = builder.toString();
        }

        /**
         * The name the config JSON uses; empty for system actions.
         */
        public String getConfigName()
        {
            return mConfigName;
        }

        /**
         * @return the user action the config names so, or null when there is none
         */
        public static ActionName fromConfigName(String configName)
        {
            // Null or empty input returns null at once, which is why system actions, with their
            // empty names, can never match.
            if (configName != null && !configName.isEmpty())
            {
                // A linear scan over every constant on each call; the first match wins.
                for (ActionName name : values())
                {
                    if (name.mConfigName.equals(configName))
                        return name;
                }
            }

            return null;
        }
    }

    public enum ActionParam
    {
        EXCEPTION,
        EDITION,
        EDITION_GUID,
        PAGE_GUID,
        PAGE_NUM,
        PAGE_TYPE,
        POPUP_ID,
        BOOKMARK,
        CUSTOM_VIEW,
        URI,
        QUERY,
        STATE,
        TAB_NUM,
        VISIBILITY,
        TTS_BOOLEAN,
        TTS_SPEECH
    }

    private ActionName mName;
    private String mTag;
    /**
     * Each param key holds one value. Adding the same key again replaces it, and HashMap accepts a
     * null value.
     */
    private HashMap<ActionParam, Object> mParams = new HashMap<>();
    private boolean mForceNotify;

    public Action()
    {
    }

    public Action(ActionName name, String tag)
    {
        mName = name;
        mTag = tag;
    }

    public Action(ActionName name, String tag, ActionParam param, Object value)
    {
        this(name, tag);
        addParam(param, value);
    }

    public Action(Action other)
    {
        mName = other.mName;
        mTag = other.mTag;
        // A new map with the same entries, so later addParam calls on either action leave the
        // other unchanged; mutable values are still shared.
        mParams = new HashMap<>(other.mParams);
        mForceNotify = other.mForceNotify;
    }

    public ActionName getName()
    {
        return mName;
    }

    public void setName(ActionName name)
    {
        mName = name;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<ActionParam, Object> getParams()
    {
        return mParams;
    }

    public void addParam(ActionParam param, Object value)
    {
        mParams.put(param, value);
    }

    /**
     * A forced action also reaches disabled observers.
     */
    public boolean isForceNotify()
    {
        return mForceNotify;
    }

    public void setForceNotify(boolean forceNotify)
    {
        mForceNotify = forceNotify;
    }

    @Override
    public String toString()
    {
        // Prints, for example, ADD_BOOKMARK from someTag {PAGE_NUM=3}, with the map's entries as
        // key=value.
        return mName + " from " + mTag + " " + mParams;
    }
}
