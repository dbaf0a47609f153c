/*
 * Runs work off the UI thread on one of two executors, a pool of three threads for general jobs or
 * a single thread for jobs that must run one after another, and can also post work to the main
 * thread. submit wraps a Runnable in a PSTask whose job removes its own entry from mJobs when it
 * ends. addToQueue submits that job and records its Future in mJobs, keyed by the task, so
 * removeFromQueue can later cancel it by task. Exceptions inside these methods are caught and
 * passed to ReaderManager's error reporting instead of being thrown.
 */
package com.sollario.reader_sdk.component.threading;

import android.os.Looper;

import com.google.android.gms.tasks.TaskExecutors;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PSThreadManager implements IThreadManager{

    private final static String TAG = PSThreadManager.class.getSimpleName();

    /**
     * Holds the Future of each queued PSTask so removeFromQueue can cancel it; an entry leaves
     * either through cancellation or when the wrapped job finishes.
     */
    private final Map<ITask, Future> mJobs = Collections.synchronizedMap(new HashMap<>());

    private PSThreadManager(){
        //Empty
    }

    private static PSThreadManager mInstance;
    /**
     * Returns the shared instance and creates it on the first call; the private constructor makes
     * this the only way to get one.
     */
    public static PSThreadManager getInstance(){
        if (mInstance == null){
            mInstance = new PSThreadManager();
        }
        return mInstance;
    }

    /**
     * Serves jobs submitted with singleQueue false, so up to three of them run at the same time.
     */
    private ExecutorService mDefaultExecutorService = Executors.newFixedThreadPool(3);
    /**
     * Serves jobs submitted with singleQueue true, which run one at a time in submission order.
     */
    private final ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Runs jobs on the Android main thread.
     */
    private final Executor mUiExecutorService = TaskExecutors.MAIN_THREAD;

    /*
    Static helper functions
     */

    public static boolean isOnUiThread() {
        return isOnUiThread(null);
    }
    /**
     * Compares the given thread, or the calling thread when null is passed, with the thread of the
     * main Looper; true means that thread is the UI thread.
     */
    public static boolean isOnUiThread(Thread thread){
        Thread curThread = thread;
        if (curThread == null) {
            curThread = Thread.currentThread();
        }
        return Looper.getMainLooper().getThread() == curThread;
    }

    @Override
    public void addToQueue(ITask task) {
        try {
            addToQueue(task, false);
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void addToQueue(ITask task, boolean singleQueue) {
        try {
            // A task of any other ITask type is ignored, since only a PSTask carries a job to
            // submit.
            if (task instanceof PSTask) {
                PSTask psTask = (PSTask) task;
                // Submitted under the lock, so a job that ends at once removes its entry after the put
                synchronized (mJobs) {
                    Future future = (singleQueue ? mSingleExecutorService : mDefaultExecutorService).submit(psTask.getJob());
                    mJobs.put(psTask, future);
                }
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void removeFromQueue(ITask task) {
        try {
            // cancel(true) stops a job that has not started and interrupts one that is running; a
            // task that is unknown or has already finished has no entry and is skipped.
            Future future = mJobs.get(task);
            if (future != null) {
                future.cancel(true);
                synchronized (mJobs) {
                    mJobs.remove(task);
                }
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public ITask submit(final Runnable job, boolean singleQueue, boolean thenAdd){
        try {
            // The job goes to an executor when the caller is on the UI thread or thenAdd is true;
            // otherwise it runs at once on the caller's thread and null is returned. For example,
            // submit(job) called from a background thread runs job before it returns null.
            if (isOnUiThread() || thenAdd) {
                PSTask task = new PSTask();
                task.setJob(() -> {
                    try {
                        job.run();
                    } finally {
                        //Remove
                        synchronized (mJobs) {
                            // The entry is dropped once job.run() returns or throws.
                            mJobs.remove(task);
                        }
                    }
                });
                // The task exists before its job can run, so the finally block above removes the
                // same key that addToQueue puts.
                addToQueue(task, singleQueue);
                return task;
            } else {
                //Already on non-ui thread, perform task
                job.run();
            }
        }catch (Exception ex){
            // Also yields null when the job fails while running inline on the caller's thread.
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
            return null;
        }
        return null;
    }

    public ITask submit(final Runnable job, boolean singleQueue){
        return submit(job, singleQueue, false);
    }

    /**
     * Uses the three-thread pool.
     */
    public ITask submit(final Runnable job){
        return submit(job, false);
    }

    /**
     * Posts job to the main thread without an entry in mJobs, so removeFromQueue cannot cancel it.
     */
    public void submitOnUiThread(final Runnable job){
        mUiExecutorService.execute(job);
    }

    @Override
    public void getActiveThreads() {

    }
}
