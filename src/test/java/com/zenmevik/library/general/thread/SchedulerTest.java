/*
 * Checks that Scheduler sends delayed async work to a thread named with an ExecThread- prefix, and
 * sends UI work to the main looper, where delayed UI work waits until the looper's clock reaches
 * its delay.
 */
package com.zenmevik.library.general.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Test
    public void dispatchesToTheBackgroundOrTheUi() throws Exception {
        final List<String> threads = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        Scheduler.dispatchDelayAsync(new Runnable() {
            @Override
            public void run() {
                threads.add(Thread.currentThread().getName());
                latch.countDown();
            }
        }, 10);
        // The countdown happens-before await returns, so the plain list write is visible to this
        // read.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertTrue(threads.get(0).startsWith("ExecThread-"));

        final List<String> ran = new ArrayList<>();
        Scheduler.dispatchUI(new Runnable() {
            @Override
            public void run() {
                // Records whether the task ran on the main looper, not just that it ran.
                ran.add("now " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        Scheduler.dispatchUI(new Runnable() {
            @Override
            public void run() {
                ran.add("later");
            }
        }, 1000);
        // idle runs only tasks that are already due, so the 1000 ms task stays queued until
        // idleFor advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[now true]", ran.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[now true, later]", ran.toString());
    }
}
