package com.cm.base.infoc.base;

/**
 * Enqueues each argument; the worker prints it with its thread's name and stops once the queue
 * has stayed empty for its idle timeout.
 */
public final class Example {

    public static void main(String[] args) {
        BackgroundQueue.Builder<String> builder = new BackgroundQueue.Builder<String>();
        builder.listener = item -> System.out.println(Thread.currentThread().getName() + ": " + item);
        BackgroundQueue<String> queue = new BackgroundQueue<String>(builder, (byte) 0);
        for (String arg : args) {
            queue.enqueue(arg);
        }
    }

}
