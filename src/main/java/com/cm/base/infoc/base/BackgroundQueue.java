/*
 * Runs queued items through a callback on a background thread that starts when needed and stops
 * after it has been idle. enqueue adds items under the queue's lock and starts a worker if none is
 * running. The worker takes items in FIFO order and calls the listener outside the lock. After
 * about 17 seconds with an empty queue it clears worker and exits. Because worker is read and
 * cleared only under that lock, at most one worker runs at a time.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 后台队列处理
 */
public final class BackgroundQueue<E> {

    /**
     * 消费者/当前线程
     */
    Thread worker;

    /**
     * 队列消息回调处理
     */
    final Callback<E> listener;

    /**
     * 队列
     */
    final Queue<E> queue = new LinkedList<E>();

    // 设置队列无数据后关闭后台线程时长
    int waitTimeout = 17000;

    // 是否为线程第一次启动
    boolean firstRun = true;

    /**
     * Package-level constructor that hands off to the private one, so instances are built from a
     * Builder within this package.
     */
    BackgroundQueue(Builder<E> builder, byte b) {
        this(builder);
    }

    private BackgroundQueue(Builder<E> builder) {
        worker = null;
        // Only the reference is copied, so setting the builder's field later does not change this
        // queue.
        listener = builder.listener;
    }

    /**
     * 队列消息回调处理
     */
    public interface Callback<E> {
        void accept(E e);
    }

    /**
     * 入队列
     */
    public final void enqueue(E e) {
        // Null items are dropped before they reach the queue.
        if (e == null) {
            return;
        }

        synchronized (queue) {
            queue.offer(e);
            if (worker == null) {
                worker = new Thread() {
                    @Override
                    public void run() {
                        Logger.log("创建消费队列线程");
                        // firstRun belongs to the queue, not the thread, so only the first worker
                        // ever started waits 3 seconds; later restarts begin at once.
                        if (firstRun) {
                            firstRun = false;
                            // 首次启动线程sleep 3秒
                            try {
                                sleep(3000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        while (true) {
                            E msg;
                            // wait
                            synchronized (queue) {
                                // A single check, not a loop: after waking, the recheck below
                                // either exits or polls.
                                if (queue.isEmpty()) {
                                    try {
                                        // 释放锁并等待一段时间
                                        queue.wait(waitTimeout);
                                        // 队列依然为空，则退出线程
                                        if (queue.isEmpty()) {
                                            // Cleared under the lock, so the next enqueue sees
                                            // null and starts a new worker.
                                            worker = null;
                                            return;
                                        }
                                    } catch (InterruptedException ex) {
                                        // 异常 退出线程
                                        worker = null;
                                        return;
                                    }
                                }

                                msg = queue.poll();
                            }

                            // The callback runs outside the lock, so a slow listener never blocks
                            // enqueue. With no listener, messages are polled and dropped. A listener
                            // that throws loses only that message; the worker goes on.
                            if (listener != null) {
                                try {
                                    listener.accept(msg);
                                } catch (RuntimeException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }
                    }
                };

                // Started while enqueue holds the lock, so the worker's first locked block waits
                // until enqueue returns.
                worker.start();
            }

            // 队列非空 唤醒等待线程
            queue.notify();
        }
    }

    /**
     * 队列回调函数构造器
     */
    static final class Builder<E> {
        /**
         * May stay null; the worker then drops the items it takes.
         */
        Callback<E> listener = null;
    }

}
