/*
 * Anything added in addParams lands in the action's live map, so every later observer sees it.
 */
package com.sollario.reader_sdk.component.action;

/**
 * The reader's observer: the action manager lets it add its parameters (e.g. the current edition and
 * page) to every action before any observer receives it.
 */
public interface ReaderActionListener extends IActionListener
{
    void addParams(Action action);
}
