/*
 * Tests the background queue by enqueueing strings to a listener that records each item and its
 * calling thread, then counts down a latch. The cases check in-order delivery on another thread
 * after a first delay, worker shutdown after an idle timeout with a quick restart, that a throwing
 * listener does not block later items, and that null is ignored while items with no listener are
 * still drained.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class BackgroundQueueTest {

    /**
     * Copy-on-write lists, because the worker thread writes them while the test thread reads them.
     */
    private final List<String> items = new CopyOnWriteArrayList<String>();
    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

    private BackgroundQueue<String> queue(CountDownLatch latch) {
        BackgroundQueue.Builder<String> builder = new BackgroundQueue.Builder<String>();
        // A null latch leaves the listener unset, which the last test relies on.
        if (latch != null) {
            builder.listener = item -> {
                items.add(item);
                threads.add(Thread.currentThread());
                latch.countDown();
            };
        }
        return new BackgroundQueue<String>(builder, (byte) 0);
    }

    private static void awaitTrue(BackgroundQueue<String> queue, BooleanSupplier condition)
            throws InterruptedException {
        // Polls every 20 ms under queue.queue's monitor and fails once 10 s have passed.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (queue.queue) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void itemsArriveInOrderOnWorkerAfterFirstPause() throws Exception {
        CountDownLatch latch = new CountDownLatch(3);
        BackgroundQueue<String> queue = queue(latch);
        queue.enqueue("a");
        queue.enqueue("b");
        queue.enqueue("c");
        // Nothing may arrive within the first second, so the worker holds back the first batch.
        assertTrue(!latch.await(1, TimeUnit.SECONDS) && items.isEmpty());
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b", "c"), items);
        assertNotSame(Thread.currentThread(), threads.get(0));
    }

    @Test
    public void idleWorkerStopsAndRestartsWithoutPause() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        BackgroundQueue<String> queue = queue(first);
        // A 100 ms idle timeout lets the worker exit soon after "a".
        queue.waitTimeout = 100;
        queue.enqueue("a");
        assertTrue(first.await(10, TimeUnit.SECONDS));
        awaitTrue(queue, () -> queue.worker == null);
        long start = System.currentTimeMillis();
        queue.enqueue("b");
        awaitTrue(queue, () -> items.size() == 2);
        // The second item must arrive within 1.5 s, so the restarted worker skips the first-run
        // pause.
        assertTrue(System.currentTimeMillis() - start < 1500);
        // Delivery of "b" happens on a new thread, not the stopped one.
        assertNotSame(threads.get(0), threads.get(1));
    }

    @Test
    public void listenerExceptionDoesNotStopLaterItems() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        BackgroundQueue.Builder<String> builder = new BackgroundQueue.Builder<String>();
        builder.listener = item -> {
            if (item.equals("bad")) {
                throw new IllegalStateException(item);
            }
            latch.countDown();
        };
        BackgroundQueue<String> queue = new BackgroundQueue<String>(builder, (byte) 0);
        queue.enqueue("bad");
        queue.enqueue("good");
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void nullIsIgnoredAndItemsWithoutListenerAreDropped() throws Exception {
        BackgroundQueue<String> queue = queue(null);
        queue.enqueue(null);
        // Enqueueing null must not start a worker.
        assertNull(queue.worker);
        queue.enqueue("a");
        queue.enqueue("b");
        // Items with no listener are still removed from the queue.
        awaitTrue(queue, () -> queue.queue.isEmpty());
    }

}
