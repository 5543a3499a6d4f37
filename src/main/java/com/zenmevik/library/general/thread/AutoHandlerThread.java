/*
 * Wraps a HandlerThread that starts when first needed behind a Handler-like API. It keeps its own
 * list of sent but undispatched messages, so pending work can be queried and removed, and so the
 * thread can stop itself when idle. Every send, remove and query runs under one lock. A send
 * starts the thread if needed, records the message and cancels any pending quit. The Handler drops
 * each message from the list before handling it. Once the list is empty it posts the quit task,
 * which quits the Looper and clears mHandler so the next send builds a new thread. quit() stops it
 * for good.
 */
package com.zenmevik.library.general.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * API与Handler基本一致，功能为Message统一管理，并支持Message在没有处理前的Remove
 * 如果连续一段时间（默认1分钟）没有消息处理则结束Looper，有新的消息进入，HandlerThread自动重启
 */
public class AutoHandlerThread {
    private final String threadName;

    private static final String TAG = "AutoHandlerThread";

    /**
     * Shared by all instances; numbers the names built by the two-argument constructor, starting
     * at 1.
     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);

    /**
     * Guards messageQueue, isDispatching, closed and every write to mHandler; the private helpers
     * throw unless the caller holds it.
     */
    private final Object lock = new Object();

    //完全没有任务线程退出时间，默认1分钟
    private final long threadQuitDelay;
    /**
     * Default idle time before the thread quits: 60000 ms.
     */
    private static final long MESSAGE_THREAD_QUIT_DELAY = TimeUnit.MINUTES.toMillis(1);

    final Handler.Callback callback;

    /**
     * Null until the first send, after the idle quit task runs and after quit(); non-null means a
     * looper thread is running.
     */
    volatile Handler mHandler;

    /**
     * Messages sent but not yet dispatched or removed, compared by identity; whether it is empty
     * decides if the quit task gets armed.
     */
    private final LinkedList<Message> messageQueue = new LinkedList<Message>();

    /**
     * True while a message is being handled, so checkLooper does not arm the quit task
     * mid-dispatch; the dispatch re-checks once handling ends.
     */
    private boolean isDispatching;

    /**
     * 设置调用handler消息处理
     */
    public AutoHandlerThread(Handler.Callback hc, String threadName) {
        // Prefixes the name with the shared counter: the first instance created this way with the
        // name "net" gets the thread name "aht-1-net".
        this(hc, "aht-" + poolNumber.getAndIncrement() + "-" + threadName, MESSAGE_THREAD_QUIT_DELAY);
    }

    /**
     * 设置Looper退出时间调用handler消息处理
     */
    public AutoHandlerThread(Handler.Callback hc, String threadName, long threadQuitDelay) {
        this.callback = hc;
        this.threadName = threadName;
        this.threadQuitDelay = threadQuitDelay;
    }

    /**
     * 不设置Handler.Callback
     */
    public AutoHandlerThread(String threadName) {
        this(null, threadName);
    }

    /**
     * Creates a new HandlerThread and Handler only when none exists; callers must hold lock, and
     * after an idle quit this is what restarts the thread.
     */
    private void initHandlerLocked() {
        if (!Thread.holdsLock(lock))
            throw new IllegalStateException("lock not possessed");

        if (mHandler != null) return;

        HandlerThread handlerThread = new HandlerThread(threadName);
        // getLooper() below blocks until the started thread has prepared its Looper.
        handlerThread.start();

        this.mHandler = new Handler(handlerThread.getLooper(), callback) {
            @Override
            public void dispatchMessage(Message msg) {
                // The quit task is never recorded in messageQueue, so it skips the bookkeeping and
                // runs directly.
                if (msg.getCallback() == quitTask) {
                    super.dispatchMessage(msg);
                } else {
                    synchronized (lock) {
                        // The message is dropped from the list before handling so that,
                        // afterwards, an empty list means nothing else is pending.
                        isDispatching = true;
                        onDispatchMessage(msg);
                    }
                    // The handler runs outside the lock, so other threads can send or remove
                    // messages while it works.
                    super.dispatchMessage(msg);
                    synchronized (lock) {
                        isDispatching = false;
                        // Arms the idle quit if this was the last pending message.
                        checkLooper();
                    }
                }
            }
        };
    }

    //////////////////////////////////////发送消息//////////////////////

    public final boolean sendEmptyMessage(int what) {
        return sendEmptyMessageDelayed(what, 0);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        Message msg = Message.obtain(null, what);
        return sendMessageDelayed(msg, delayMillis);
    }

    public final boolean sendMessage(Message message) {
        return sendMessageDelayed(message, 0);
    }

    public final boolean sendMessageDelayed(Message message, long delayMillis) {
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        return sendMessageAtTime(message, SystemClock.uptimeMillis() + delayMillis);
    }

    public final boolean sendMessageAtTime(Message message, long uptimeMillis) {
        synchronized (lock) {
            // After quit() no thread is restarted; the message is recycled and false is returned.
            if (closed) {
                message.recycle();
                return false;
            }

            // Turns the absolute time back into a delay for the inner Handler; a time already past
            // gives a negative delay, which Handler.sendMessageDelayed treats as zero.
            long delay = uptimeMillis - SystemClock.uptimeMillis();

            // Restarts the thread here if it quit while idle.
            initHandlerLocked();
            // Sending and recording both happen under lock, and dispatchMessage takes the same
            // lock first, so the message is in the list before the looper thread removes it.
            if (mHandler.sendMessageDelayed(message, delay)) {
                onAddMessage(message);
            }

            return true;
        }
    }

    public final void post(Runnable r) {
        Message message = Message.obtain(null, r);
        sendMessage(message);
    }

    public final void postDelayed(Runnable r, long delayMillis) {
        Message message = Message.obtain(null, r);
        sendMessageDelayed(message, delayMillis);
    }

    //////////////////////////////移除消息//////////////////////////////////////////

    /**
     * 移除Message
     */
    public final void removeMessages(int what) {
        synchronized (lock) {
            if (mHandler == null)
                return;
            // The list is updated first; onRemoveMessage then arms the idle quit if nothing is
            // left. A what of 0 also removes the posted quit task, so it is armed again.
            onRemoveMessage(what, null, null);
            mHandler.removeMessages(what);
            checkLooper();
        }
    }

    /**
     * 移除Message
     */
    public final void removeMessage(int what, Object object) {
        synchronized (lock) {
            if (mHandler == null)
                return;
            onRemoveMessage(what, object, null);
            mHandler.removeMessages(what, object);
            checkLooper();
        }
    }


    /**
     * 移除Runnable消息
     */
    public final void removeCallbacks(Runnable r) {
        synchronized (lock) {
            if (mHandler == null)
                return;
            if (r == null) {
                return;
            }
            onRemoveMessage(0, null, r);
            mHandler.removeCallbacks(r);
        }
    }

    /**
     * 按token移除Message与Posted消息
     */
    public final void removeMessageAndCallback(Object token) {
        synchronized (lock) {
            if (mHandler == null)
                return;
            // A null token matches every entry, clearing the list, just as
            // removeCallbacksAndMessages(null) clears the Handler, the quit task too, so the quit
            // is armed again.
            onRemoveMessage(token);
            mHandler.removeCallbacksAndMessages(token);
            checkLooper();
        }
    }

    /**
     * 按token移除Posted消息
     */
    public final void removeCallbacks(Runnable r, Object token) {
        synchronized (lock) {
            if (mHandler == null)
                return;
            if (r == null) {
                return;
            }
            onRemoveMessage(0, token, r);
            mHandler.removeCallbacks(r, token);
        }
    }

    ////////////////////////////////////消息查询/////////////////////////////////////////

    /**
     * 查询是否有匹配消息
     */
    public final boolean hasMessages(int what) {
        synchronized (lock) {
            if (mHandler == null)
                return false;
            // Asks the inner Handler directly rather than scanning messageQueue.
            return mHandler.hasMessages(what);
        }
    }

    /**
     * 查询是否有匹配回调
     */
    public boolean hasCallbacks(Runnable runnable) {
        synchronized (lock) {
            if (mHandler == null)
                return false;

            // Matches the callback by identity among messages still pending.
            for (Message msg : messageQueue) {
                if (msg.getCallback() == runnable) {
                    return true;
                }
            }
            return false;
        }
    }

    ///////////////////////////////消息队列维护////////////////////////////////////////////

    private void onAddMessage(Message msg) {
        if (!Thread.holdsLock(lock))
            throw new IllegalStateException("lock not possessed");

        messageQueue.add(msg);

        // New work cancels any idle quit already scheduled.
        mHandler.removeCallbacks(quitTask);
    }

    /**
     * 移除Message
     */
    private void onRemoveMessage(Object obj) {
        if (!Thread.holdsLock(lock))
            throw new IllegalStateException("lock not possessed");

        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            // Tokens are compared by identity; a null token removes every entry.
            if ((obj == null) || (m.obj == obj)) {
                iterator.remove();
            }
        }

        checkLooper();
    }

    private void onDispatchMessage(Message msg) {
        if (!Thread.holdsLock(lock))
            throw new IllegalStateException("lock not possessed");

        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            // Stops at the first identical entry.
            if (m == msg) {
                iterator.remove();
                break;
            }
        }
    }

    private void checkLooper() {
        if (!Thread.holdsLock(lock))
            throw new IllegalStateException("lock not possessed");

        // 已quit时mHandler为null
        if (isDispatching || mHandler == null) {
            return;
        }

        if (messageQueue.isEmpty()) {
            mHandler.removeCallbacks(quitTask);
            // Removing before re-posting keeps a single pending quit task whose timer restarts
            // from now, e.g. 60000 ms after the last message finishes.
            mHandler.postDelayed(quitTask, threadQuitDelay);
        }
    }

    /**
     * 移除Message
     */
    private void onRemoveMessage(int what, Object object, Runnable r) {
        if (!Thread.holdsLock(lock))
            throw new IllegalStateException("lock not possessed");

        Iterator<Message> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            // With a Runnable, entries match by callback and optional token and what is ignored;
            // otherwise they match by what and optional token.
            if (r != null) {
                if (m.getCallback() == r) {
                    if ((object == null) || (m.obj == object)) {
                        iterator.remove();
                    }
                }
            } else if (m.what == what) {
                if ((object == null) || (m.obj == object)) {
                    iterator.remove();
                }
            }
        }

        checkLooper();
    }

    /**
     * Set once by quit() and never cleared; guarded by lock.
     */
    private boolean closed;

    /**
     * Stops the thread permanently: later sends return false and nothing restarts it.
     */
    public void quit() {
        synchronized (lock) {
            closed = true;
            if (mHandler == null)
                return;

            messageQueue.clear();
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }

    /**
     * Posted by checkLooper after the idle delay and run on the looper thread.
     */
    private final Runnable quitTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (closed)
                    return;

                // Re-checks under lock, since a message may have been sent after this task was
                // already taken for dispatch and could no longer be removed.
                if (messageQueue.isEmpty()) {
                    mHandler.getLooper().quit();
                    // Clearing mHandler makes the next send start a fresh thread through
                    // initHandlerLocked.
                    mHandler = null;
                }
            }
        }
    };
}
