/*
 * Checks PSThreadManager's threading rules through the order of entries in mDone. Plain submit
 * moves work off the UI thread, and submitOnUiThread posts back instead of running inline. Off the
 * UI thread, a single-queue submit runs inline unless a further flag asks for queueing. The single
 * queue runs tasks one at a time in submission order, and removeFromQueue interrupts a running
 * task and drops a waiting one. mDone is synchronized because workers and the test thread both
 * write to it.
 */
package com.sollario.reader_sdk;

import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static org.junit.Assert.*;

import com.sollario.reader_sdk.component.threading.ITask;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Job 4: background work through PSThreadManager. */
@RunWith(RobolectricTestRunner.class)
public class PSThreadManagerTest {

    /**
     * The manager is a singleton, so every test here shares it.
     */
    private final PSThreadManager mThreads = PSThreadManager.getInstance();
    private final List<String> mDone = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void workLeavesTheUiThreadAndItsResultComesBack() throws Exception {
        ITask task = mThreads.submit(() -> {
            String worker = PSThreadManager.isOnUiThread() ? "ui" : "worker";
            // Records which thread ran each half: the submitted task off the UI thread, its posted
            // part on it.
            mThreads.submitOnUiThread(() -> mDone.add(worker + " then " + (PSThreadManager.isOnUiThread() ? "ui" : "worker")));
        });
        assertNotNull(task);
        waitFor(() -> !mDone.isEmpty());
        assertEquals("worker then ui", mDone.get(0));

        mThreads.submitOnUiThread(() -> mDone.add("posted"));
        mDone.add("caller");
        waitFor(() -> mDone.size() == 3);
        // The post from the test thread must not run inline, so the caller's entry lands before
        // "posted".
        assertEquals("posted after the caller goes on", "posted", mDone.get(2));
    }

    @Test
    public void offTheUiThreadWorkRunsInlineUnlessAdded() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> {
            Thread caller = Thread.currentThread();
            // From a non-UI thread, a single-queue submit must run on the caller's thread and
            // return null. Adding the third flag must queue it elsewhere and return a task.
            assertNull(mThreads.submit(() -> mDone.add(Thread.currentThread() == caller ? "inline" : "queued"), true));
            assertNotNull(mThreads.submit(() -> mDone.add(Thread.currentThread() == caller ? "inline" : "queued"), true, true));
            return null;
        }).get();
        waitFor(() -> mDone.size() == 2);
        assertEquals("inline", mDone.get(0));
        assertEquals("queued", mDone.get(1));
    }

    @Test
    public void singleQueueRunsOneAtATimeInOrder() throws Exception {
        for (int i = 0; i < 5; i++) {
            final int n = i;
            mThreads.submit(() -> {
                mDone.add("start " + n);
                try {
                    // The sleep widens each task's run, so any overlap would show as a start
                    // before the previous end.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mDone.add("end " + n);
            }, true);
        }
        waitFor(() -> mDone.size() == 10);
        for (int i = 0; i < 5; i++) {
            // Task i must own positions 2i and 2i+1; for example, task 2 fills indices 4 and 5.
            assertEquals("start " + i, mDone.get(2 * i));
            assertEquals("end " + i, mDone.get(2 * i + 1));
        }
    }

    @Test
    public void cancelInterruptsARunningTaskAndDropsAWaitingOne() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch never = new CountDownLatch(1);
        ITask running = mThreads.submit(() -> {
            started.countDown();
            try {
                // The latch is never counted down, so only an interrupt ends the wait early; the
                // timeout keeps the test from hanging.
                never.await(20, TimeUnit.SECONDS);
                mDone.add("not interrupted");
            } catch (InterruptedException e) {
                mDone.add("interrupted");
            }
        }, true);
        ITask waiting = mThreads.submit(() -> mDone.add("cancelled task ran"), true);
        mThreads.submit(() -> mDone.add("next"), true);
        // Waiting until the task has started makes the second cancel hit a running task, not a
        // queued one.
        assertTrue(started.await(20, TimeUnit.SECONDS));

        // The waiting task is dropped before the running one is cancelled, so it can't start when
        // the queue moves on.
        mThreads.removeFromQueue(waiting);
        mThreads.removeFromQueue(running);
        waitFor(() -> mDone.contains("next"));
        // The dropped task never runs, and the queue still goes on to "next".
        assertEquals(java.util.Arrays.asList("interrupted", "next"), mDone);
    }
}
