/*
 * Keeps a set of IActionListener observers, each enabled or disabled, and delivers Actions to them
 * through notify. getOnActionClickedListener turns an action into a view click handler, and
 * handleNotSupported deals with actions that cannot run here. translateSystemActionToUserAction
 * maps reported events back to the user action they answer.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.view.View;

import java.util.Set;

public interface IActionManager
{
    Set<IActionListener> getObservers();

    boolean isEnabled(IActionListener observer);

    void addObserver(IActionListener observer);

    void removeObserver(IActionListener observer);

    void removeAllObservers();

    void disableObserver(IActionListener observer);

    void enableObserver(IActionListener observer);

    void enableObserver(IActionListener observer, boolean enabled);

    void notify(Action action);

    View.OnClickListener getOnActionClickedListener(Action action);

    void handleNotSupported(Context context, Action action);

    void handleNotSupported(Action action);

    /**
     * @return the user action a system action relates to (e.g. BOOKMARK_ADDED gives ADD_BOOKMARK), a user
     * action itself, or null
     */
    Action.ActionName translateSystemActionToUserAction(Action action);
}
