/*
 * Wraps one Runnable as an ITask; the job is set after construction and is null until then.
 */
package com.sollario.reader_sdk.component.threading;

public class PSTask implements ITask
{
    private Runnable mJob;

    public Runnable getJob()
    {
        return mJob;
    }

    public void setJob(Runnable job)
    {
        mJob = job;
    }
}
