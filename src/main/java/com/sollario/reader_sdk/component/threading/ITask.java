package com.sollario.reader_sdk.component.threading;

/**
 * A handle to a job queued on an IThreadManager, used to cancel it.
 */
public interface ITask
{
}
