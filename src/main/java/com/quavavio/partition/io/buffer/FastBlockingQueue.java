package com.quavavio.partition.io.buffer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue. With a capacity of 0 it holds nothing, and an offer succeeds only when a
 * poll is waiting for it.
 */
public class FastBlockingQueue<E>
{
    private final int capacity;
    private final BlockingQueue<E> queue;

    public FastBlockingQueue(int capacity)
    {
        this.capacity = capacity;
        this.queue = capacity > 0 ? new ArrayBlockingQueue<>(capacity) : new SynchronousQueue<>();
    }

    public int capacity()
    {
        return capacity;
    }

    public int size()
    {
        return queue.size();
    }

    public boolean offer(E e)
    {
        return queue.offer(e);
    }

    public E poll()
    {
        return queue.poll();
    }

    public E poll(long timeout, TimeUnit unit)
            throws InterruptedException
    {
        return queue.poll(timeout, unit);
    }
}
