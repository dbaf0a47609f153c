/*
 * Observer interface the action manager notifies through handleAction.
 */
package com.sollario.reader_sdk.component.action;

public interface IActionListener
{
    /**
     * @return true when the action was handled
     */
    boolean handleAction(Action action);
}
