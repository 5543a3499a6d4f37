/*
 * Checks that each ThreadUtils executor getter returns one shared instance, that the plain and
 * scheduled executors run submitted work, and that printThread logs a thread count under the
 * ThreadUtils tag.
 */
package com.zenmevik.library.general.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void sharesOneExecutorOfEachKind() throws Exception {
        assertSame(ThreadUtils.getSingleThreadExecutorService(), ThreadUtils.getSingleThreadExecutorService());
        assertSame(ThreadUtils.getExecutorService(), ThreadUtils.getExecutorService());
        assertSame(ThreadUtils.getCachedExecutorService(), ThreadUtils.getCachedExecutorService());
        assertSame(ThreadUtils.getScheduledExecutorService(), ThreadUtils.getScheduledExecutorService());
        // Bounded gets turn an executor that never runs the work into a TimeoutException instead
        // of a stalled test.
        assertEquals("done", ThreadUtils.getExecutorService().submit(() -> "done").get(10, TimeUnit.SECONDS));
        assertEquals("later", ThreadUtils.getScheduledExecutorService()
                .schedule(() -> "later", 10, TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS));

        ThreadUtils.printThread();
        // ShadowLog keeps Log calls made under Robolectric, and the first entry for this tag must
        // begin with the count line.
        String first = ShadowLog.getLogsForTag("ThreadUtils").get(0).msg;
        assertTrue(first, first.startsWith("thread count: "));
    }
}
