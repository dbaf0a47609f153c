/*
 * Declares a queue that runs ITask jobs, with cancellation through removeFromQueue and a query of
 * active threads.
 */
package com.sollario.reader_sdk.component.threading;

public interface IThreadManager
{
    void addToQueue(ITask task);

    void addToQueue(ITask task, boolean singleQueue);

    /**
     * Cancels the task: a running job is interrupted, a waiting one never runs.
     */
    void removeFromQueue(ITask task);

    void getActiveThreads();
}
