/*
 * Tests AutoHandlerThread, which runs messages and posted runnables on a background looper thread.
 * A shared callback records each message's what and thread into lists, then counts down a latch
 * that the test waits on. The tests cover order and thread naming, removal of delayed messages,
 * and the quit delay. With a quit delay, the idle thread ends, and the next send starts a new
 * thread. After quit, sends are refused.
 */
package com.zenmevik.library.general.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoHandlerThreadTest {

    /**
     * Idle time, in milliseconds, before the looper thread ends, passed to the constructor.
     */
    private static final long QUIT_DELAY = 1000;

    /**
     * Written from looper threads, so every write is guarded by synchronizing on mHandled.
     */
    private final List<String> mHandled = new ArrayList<>();
    private final List<Thread> mThreads = new ArrayList<>();
    /**
     * Replaced by the test thread and counted down on the looper thread, hence volatile.
     */
    private volatile CountDownLatch mLatch;

    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            synchronized (mHandled) {
                mHandled.add("what" + msg.what);
                mThreads.add(Thread.currentThread());
            }
            mLatch.countDown();
            // Returning true marks the message as handled.
            return true;
        }
    };

    private void await() throws InterruptedException {
        // The 10-second limit makes a message that never arrives fail the test instead of hanging
        // it.
        assertTrue(mLatch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Moves Robolectric's clock past the delay so that the looper thread's delayed messages
     * come due.
     */
    private static void advance(long millis) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + millis);
    }

    @Test
    public void handlesMessagesInOrderOnItsOwnThread() throws Exception {
        AutoHandlerThread thread = new AutoHandlerThread(mCallback, "test");
        // 3 = two messages plus one runnable.
        mLatch = new CountDownLatch(3);
        final Runnable posted = new Runnable() {
            @Override
            public void run() {
                synchronized (mHandled) {
                    mHandled.add("posted");
                }
                mLatch.countDown();
            }
        };
        thread.sendEmptyMessage(1);
        thread.post(posted);
        thread.sendMessage(Message.obtain(null, 2));
        await();
        // Messages and posts sent without delay run in the order they were sent.
        assertEquals("[what1, posted, what2]", mHandled.toString());
        assertNotSame(Thread.currentThread(), mThreads.get(0));
        // The thread name ends with the given name after a dash.
        assertTrue(mThreads.get(0).getName().endsWith("-test"));
        thread.quit();
    }

    @Test
    public void removedMessagesNeverRun() throws Exception {
        AutoHandlerThread thread = new AutoHandlerThread(mCallback, "remove", QUIT_DELAY);
        Runnable never = new Runnable() {
            @Override
            public void run() {
                mHandled.add("never");
            }
        };
        Object token = new Object();
        thread.sendEmptyMessageDelayed(1, 500);
        // The token is the message's obj, and removeMessageAndCallback uses it to find the
        // message.
        thread.sendMessageDelayed(Message.obtain(null, 2, token), 500);
        thread.postDelayed(never, 500);
        assertTrue(thread.hasMessages(1));
        assertTrue(thread.hasCallbacks(never));
        thread.removeMessages(1);
        thread.removeMessageAndCallback(token);
        thread.removeCallbacks(never);
        assertFalse(thread.hasMessages(1));
        // Message 2 went through the token removal, not removeMessages.
        assertFalse(thread.hasMessages(2));
        assertFalse(thread.hasCallbacks(never));

        mLatch = new CountDownLatch(1);
        thread.sendEmptyMessageDelayed(3, 500);
        // Moves the clock 500 ms forward so message 3 comes due.
        advance(500);
        await();
        // Only what3 was handled, so the removed messages and the runnable never ran.
        assertEquals("[what3]", mHandled.toString());
        thread.quit();
    }

    @Test
    public void quitsWhenIdleAndRestartsOnTheNextSend() throws Exception {
        AutoHandlerThread thread = new AutoHandlerThread(mCallback, "idle", QUIT_DELAY);
        mLatch = new CountDownLatch(1);
        thread.sendEmptyMessage(1);
        await();
        Thread first = mThreads.get(0);
        // The quit task is armed just after the handler returns, so the clock is moved on until
        // the idle thread has ended.
        for (int i = 0; i < 100 && first.isAlive(); i++) {
            advance(QUIT_DELAY);
            first.join(100);
        }
        assertFalse(first.isAlive());

        mLatch = new CountDownLatch(1);
        // After the idle quit, a send still succeeds and starts a new looper thread.
        assertTrue(thread.sendEmptyMessage(2));
        await();
        // The second message runs on a different thread than the first.
        assertNotSame(first, mThreads.get(1));

        thread.quit();
        mThreads.get(1).join(10000);
        assertFalse(mThreads.get(1).isAlive());
        // After quit, sends return false and nothing is queued.
        assertFalse(thread.sendEmptyMessage(3));
        assertFalse(thread.hasMessages(3));
    }
}
