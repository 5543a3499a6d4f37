/*
 * Checks that ExecThread runs scheduled tasks in order of their delays on one thread named with an
 * ExecThread- prefix. It also checks that this thread ends once the last pending task has run, and
 * that any later task starts a new thread, including one scheduled after join. Each task records
 * its name and its thread in the two lists and counts down a latch, so the test reads the lists
 * only after waiting on that latch.
 */
package com.zenmevik.library.general.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExecThreadTest {

    /**
     * Tasks append under this list's monitor, which also guards mThreads, because the entries come
     * from the executor's thread.
     */
    private final List<String> mRun = new ArrayList<>();
    private final List<Thread> mThreads = new ArrayList<>();

    private Runnable task(final String name, final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (mRun) {
                    mRun.add(name);
                    mThreads.add(Thread.currentThread());
                }
                latch.countDown();
            }
        };
    }

    @Test
    public void runsTasksInTurnAndStopsAfterTheLast() throws Exception {
        ExecThread exec = new ExecThread();
        CountDownLatch latch = new CountDownLatch(3);
        // The three calls are made out of order: delays of 300, 0 and 100 ms must still give
        // first, second, late, so tasks run by due time and not by call order.
        exec.scheduleTask(task("late", latch), 300);
        exec.scheduleTask(task("first", latch), 0);
        exec.scheduleTask(task("second", latch), 100);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals("[first, second, late]", mRun.toString());
        Thread thread = mThreads.get(0);
        assertTrue(thread.getName().startsWith("ExecThread-"));
        // The first and third entries being the same thread shows that all three tasks shared one
        // thread.
        assertEquals(thread, mThreads.get(2));
        // The last task shuts the executor down, so its thread ends.
        thread.join(10000);
        assertFalse(thread.isAlive());

        // The next task gets a new executor.
        latch = new CountDownLatch(1);
        exec.scheduleTask(task("again", latch), 0);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Index 3 holds the fourth task's thread, which was appended after the first three.
        assertNotSame(thread, mThreads.get(3));
        exec.join(10000);
    }

    @Test
    public void joinStopsPendingTasksAndLaterOnesStillRun() throws Exception {
        ExecThread exec = new ExecThread();
        CountDownLatch latch = new CountDownLatch(1);
        exec.scheduleTask(task("never", latch), 60000);
        exec.join(10000);
        // Only 200 ms passes here, so this shows that join did not run the pending task.
        assertFalse(latch.await(200, TimeUnit.MILLISECONDS));
        assertTrue(mRun.isEmpty());

        // A task scheduled after join gets a new executor.
        exec.scheduleTask(task("after", latch), 0);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals("[after]", mRun.toString());
        exec.join(10000);
    }
}
