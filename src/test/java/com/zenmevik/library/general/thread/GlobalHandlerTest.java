/*
 * Checks how GlobalHandler hands work to the main looper or to the shared worker thread under
 * Robolectric, where the test itself runs on the main thread. Each recorded task appends its name
 * and the name of the thread it ran on, so the list shows both order and placement. Main-looper
 * posts run only when the test drives the looper with idle or idleFor, while worker posts run on
 * their own and are awaited through a latch.
 */
package com.zenmevik.library.general.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
public class GlobalHandlerTest {

    private final List<String> mRan = new ArrayList<>();

    private Runnable record(final String name, final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (mRan) {
                    mRan.add(name + "@" + Thread.currentThread().getName());
                }
                latch.countDown();
            }
        };
    }

    @Test
    public void handsWorkToTheMainOrTheWorkerThread() throws Exception {
        String main = Thread.currentThread().getName();
        // A latch with a count of zero makes countDown do nothing, for tasks the test checks
        // through the looper instead of a wait.
        CountDownLatch none = new CountDownLatch(0);
        // On the main thread runOrPost2UI runs inline; the posts wait for the main looper.
        GlobalHandler.post2UI(record("post", none));
        GlobalHandler.postDelayed2UI(record("delayed", none), 500);
        GlobalHandler.runOrPost2UI(record("inline", none));
        assertEquals("[inline@" + main + "]", mRan.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Advancing the clock by 500 ms runs both posts in queue order, and the 500 ms delayed
        // task is due by the end of that span.
        assertEquals("[inline@" + main + ", post@" + main + ", delayed@" + main + "]", mRan.toString());

        mRan.clear();
        final CountDownLatch latch = new CountDownLatch(3);
        GlobalHandler.post2Thread(record("worker", latch));
        GlobalHandler.runOrPost2Thread(record("fromMain", latch));
        // From the worker thread itself, runOrPost2Thread runs inline, and runOrPost2UI posts.
        GlobalWorkerHandler.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                GlobalHandler.runOrPost2UI(record("ui", new CountDownLatch(0)));
                GlobalHandler.runOrPost2Thread(record("inline", latch));
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Worker posts run in the order they were posted; the inline task runs while the third
        // posted runnable executes, so it comes last.
        assertEquals("[worker@ht, fromMain@ht, inline@ht]", mRan.toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The ui task was posted to the main looper, so it runs only after this idle and lands
        // fourth.
        assertEquals("ui@" + main, mRan.get(3));
        assertSame(GlobalWorkerHandler.getWorkerHandler(), GlobalWorkerHandler.getWorkerHandler());
    }
}
