/*
 * Keeps the set of action listeners in the order they were added and sends each Action to them.
 * Listeners can be switched off without removal, and disabled ones are skipped unless the action
 * forces delivery. Adds and removes made while a notify pass is iterating are parked in
 * mModifiedObservers. They are applied once the outermost pass ends, and newly added listeners
 * then get the action they missed. One ReaderActionListener is held apart and may add parameters
 * to each action before any listener sees it. Every method catches its own exceptions and reports
 * them to ReaderManager.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Action Manager to keep track of all Observers and Actions
 */
public class PSActionManager implements IActionManager
{
    private static final String TAG = "PS_" + PSActionManager.class.getSimpleName();

    /**
     * LinkedHashSet keeps delivery in insertion order and ignores a second add of an equal
     * listener.
     */
    private final Set<IActionListener> mObservers = new LinkedHashSet<>();
    /**
     * Explicit on/off flags; a listener with no entry counts as enabled.
     */
    private final HashMap<IActionListener, Boolean> mEnabledObservers = new HashMap<>();
    /**
     * Changes parked during notify: true means add and false means remove. There is one entry per
     * listener, so the last call wins; an add then a remove in the same pass leaves only the
     * removal.
     */
    private final HashMap<IActionListener, Boolean> mModifiedObservers = new HashMap<>();
    /**
     * The most recently added ReaderActionListener. It is set at once, even when the add to the
     * set itself is deferred.
     */
    private ReaderActionListener mReaderActionObserver;

    /**
     * True while a notify pass iterates mObservers; addObserver and removeObserver park their
     * changes while it is set.
     */
    private volatile boolean mNotifying = false;

    /**
     * Returns the live set itself, the same one notify iterates.
     */
    @Override
    public Set<IActionListener> getObservers()
    {
        return mObservers;
    }

    /**
     * Returns false for a null observer and true for any observer never passed to enableObserver
     * or disableObserver.
     */
    @Override
    public synchronized boolean isEnabled(IActionListener observer)
    {
        try
        {
            if (mEnabledObservers != null && observer != null)
            {
                //Grab the observer from the map
                Boolean result = mEnabledObservers.get(observer);

                //If no result - default to enabled
                if (result == null)
                    return true;

                return result;
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }

        return false;
    }

    @Override
    public synchronized void addObserver(IActionListener observer)
    {
        try
        {
            // During notify the add is parked; the outermost notify later inserts the listener and
            // sends it the current action.
            if (mNotifying)
                mModifiedObservers.put(observer, true);
            else if (mObservers != null)
                mObservers.add(observer);

            if (observer instanceof ReaderActionListener)
                mReaderActionObserver = (ReaderActionListener) observer;
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    public synchronized void removeObserver(IActionListener observer)
    {
        try
        {
            // Only the set removal is parked during notify. The enabled flag and the reader action
            // reference are dropped at once.
            if (mNotifying)
                mModifiedObservers.put(observer, false);
            else if (mObservers != null)
                mObservers.remove(observer);

            if (mEnabledObservers != null)
                mEnabledObservers.remove(observer);

            removeReaderActionObserver(observer);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    /**
     * Clears the held reader action listener only when it is the very instance being removed.
     */
    protected void removeReaderActionObserver(IActionListener observer)
    {
        try
        {
            if (observer == mReaderActionObserver)
                mReaderActionObserver = null;
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    public synchronized void removeAllObservers()
    {
        try
        {
            // Each removal also clears that listener's enabled flag. When called during notify,
            // the set removals are parked like single removes.
            if (mObservers != null)
            {
                // Iterate over a copy since removeObserver modifies the set
                for (IActionListener listener : new ArrayList<>(mObservers))
                    removeObserver(listener);
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    public synchronized void disableObserver(IActionListener observer)
    {
        try
        {
            enableObserver(observer, false);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    public synchronized void enableObserver(IActionListener observer)
    {
        try
        {
            enableObserver(observer, true);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    /**
     * Records the flag for any non-null observer, even one not yet in the set, so a flag set
     * before addObserver takes effect once it is added.
     */
    @Override
    public synchronized void enableObserver(IActionListener observer, boolean enabled)
    {
        try
        {
            if (observer != null)
                mEnabledObservers.put(observer, enabled);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    /**
     * Delivers the action to each listener in set order. Only in the outermost call does it then
     * apply the parked changes. Nothing happens when the set is empty, parked changes included.
     */
    @Override
    public synchronized void notify(Action action)
    {
        // A notify from inside an observer (reportError sends one) leaves the deferred changes to
        // the outer notify, which is still iterating mObservers
        boolean nested = mNotifying;
        try
        {
            if (mObservers != null && mObservers.size() > 0)
            {
                mNotifying = true;

                //Special Case for ReaderActionListener
                if (mReaderActionObserver != null)
                {
                    //Adds parameters if necessary - otherwise does nothing
                    mReaderActionObserver.addParams(action);
                }

                // The set is iterated directly, which is why changes arriving meanwhile are parked
                // rather than applied here.
                for (IActionListener observer : mObservers)
                    notify(observer, action);

                if (nested)
                    return;

                // Notifying is over, so the pending changes below must apply to the observer set
                mNotifying = false;

                //Now deal with any changes while we were notifying
                for (Map.Entry<IActionListener, Boolean> entry : mModifiedObservers.entrySet())
                {
                    IActionListener key = entry.getKey();

                    // Applied with mNotifying false, so addObserver really inserts. The new
                    // listener then receives this same action, having missed it in the loop above.
                    if (entry.getValue()) //Add
                    {
                        addObserver(key);
                        notify(key, action);
                    }
                    else //Remove
                    {
                        removeObserver(key);
                    }
                }

                // Cleared only after every parked entry is applied, so the next pass starts with
                // none.
                mModifiedObservers.clear();
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
        finally
        {
            // A nested call leaves the flag set for the outer call to reset.
            if (!nested)
                mNotifying = false;
        }
    }

    /**
     * Delivers to one listener if it is enabled or the action is forced. An exception from the
     * listener is reported here, so delivery to the remaining listeners in the loop continues.
     */
    public synchronized void notify(IActionListener observer, Action action)
    {
        try
        {
            if (isEnabled(observer) || action.isForceNotify()) //If enabled or we force it
            {
                observer.handleAction(action);
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    /**
     * Helper method to retrieve the correct OnClickListener from an Action for buttons that need to do a notify call on a click event
     *
     * @param action - The action to get the listener for
     * @return The OnClickListner, or null if the action has no name
     */
    @Override
    public View.OnClickListener getOnActionClickedListener(final Action action)
    {
        View.OnClickListener result = null;
        try
        {
            if (action != null && action.getName() != null)
            {
                // The listener captures this action and sends the same instance through notify on
                // every click.
                result = view -> notify(action);
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }

        return result;
    }

    /**
     * Helper method to report an unsupported action - displays a toast in debug builds
     *
     * @param context - used to display Toast
     * @param action  - used to check name
     */
    @Override
    public void handleNotSupported(Context context, Action action)
    {
        try
        {
            if (action != null)
            {
                Action.ActionName name = action.getName();

                // The toast needs both a debug build and a context; the log line is written either
                // way.
                if (PSUtils.isDebug() && context != null)
                    PSUtils.displayToast(context, name.getConfigName() + " not supported");

                Log.d(TAG, "Action not found: " + name.getConfigName());
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    /**
     * Helper method to report an unsupported action
     *
     * @param action - used to check name
     */
    @Override
    public void handleNotSupported(Action action)
    {
        try
        {
            // Passing a null context means this overload only logs.
            handleNotSupported(null, action);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    public Action.ActionName translateSystemActionToUserAction(Action action)
    {
        try
        {
            // A name with a non-empty config name is already a user action and is returned as is.
            // Otherwise a system event maps to the user action behind it, for example
            // BOOKMARK_REMOVED to ADD_BOOKMARK. Any other name, or a null action, yields null.
            Action.ActionName actionName = action.getName();

            if (!TextUtils.isEmpty(actionName.getConfigName()))
                return actionName;
            else
            {
                switch (actionName)
                {
                    case UPDATED_FIT_TO_WIDTH:
                        return Action.ActionName.TOGGLE_FIT_TO_WIDTH;

                    case DOWNLOAD_EDITION_STARTED:
                    case DOWNLOAD_EDITION_FINISHED:
                    case DOWNLOAD_EDITION_FAILED:
                    case DELETED_EDITION:
                        return Action.ActionName.DOWNLOAD_EDITION;

                    case BOOKMARK_ADDED:
                    case BOOKMARK_REMOVED:
                        return Action.ActionName.ADD_BOOKMARK;

                    case PAGE_SAVED:
                    case PAGE_DELETED:
                        return Action.ActionName.DOWNLOAD_PAGE;
                }
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }

        return null;
    }
}
