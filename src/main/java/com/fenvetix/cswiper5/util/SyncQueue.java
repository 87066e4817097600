/*
 * Adds never wait, since the queue has no bound; only the takers block, and they report both an
 * interrupt and a timeout as null.
 */
package com.fenvetix.cswiper5.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Blocking FIFO handed between the play, record, decode and task threads. A taker that is
 * interrupted while it waits gets null.
 */
public class SyncQueue<T> {

    /**
     * LinkedBlockingQueue refuses null items, so a null from decrease can only mean that no item
     * was taken.
     */
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();

    public void increase(T item) {
        queue.add(item);
    }

    /**
     * Waits for an item; null when the waiting thread is interrupted.
     */
    public T decrease() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            // The interrupt is consumed here and not set again, so a caller that loops must treat
            // null as its signal to stop.
            return null;
        }
    }

    /**
     * Waits at most milliseconds for an item; null on timeout or interrupt.
     */
    public T decrease(long milliseconds) {
        try {
            return queue.poll(milliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void clear() {
        queue.clear();
    }

    public int getCurrentCount() {
        return queue.size();
    }
}
