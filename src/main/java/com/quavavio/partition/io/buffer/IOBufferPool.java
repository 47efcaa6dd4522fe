/*
 * Pools fixed-size direct byte buffers under a soft memory limit and hands them out as IOBuffer
 * objects. allocate reuses a queued buffer; otherwise it waits briefly when the limit is used up
 * and then allocates a new one anyway. release puts the root buffer back in the queue, or frees it
 * when the queue does not accept it. availableCapacity counts how many more buffers may be created
 * and drops below zero once allocation passes the limit. The listener hears of each allocation and
 * of each release of a direct buffer.
 */
package com.quavavio.partition.io.buffer;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import com.quavavio.spark.thirdparty.com.google.common.base.Throwables;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class IOBufferPool
        implements IoBufferAllocator
{
    private final static Logger log = Logger.getLogger(IOBufferPool.class.getSimpleName());
    private final int bufferSize;
    private final AtomicInteger availableCapacity;
    private final FastBlockingQueue<ByteBuffer> directBuffers;

    public IOBufferPool(int bufferSize, long memoryLimits)
    {
        this.bufferSize = bufferSize;
        // Number of buffers the limit holds, e.g. a 64 MiB limit at 1 MiB each gives 64; it sizes
        // both the counter and the queue.
        int entries = (int) (memoryLimits / bufferSize);
        this.availableCapacity = new AtomicInteger(entries);
        this.directBuffers = new FastBlockingQueue<>(entries);
    }

    public final int getBufferSize()
    {
        return bufferSize;
    }

    public IOBuffer allocate(IOBufferListener listener)
    {
        ByteBuffer buf = directBuffers.poll();
        if (buf == null) {
            int leftCapacity = availableCapacity.get();
            if (leftCapacity <= 0) {
                try {
                    // leftCapacity is zero or negative here, so the wait grows with the overshoot:
                    // -50 waits 1005 ms. The warning fires only at exact multiples of -1000, which
                    // limits how often it is logged.
                    buf = directBuffers.poll(1000 - (leftCapacity / 10), TimeUnit.MILLISECONDS);
                    if (buf == null && leftCapacity < 0 && leftCapacity % 1000 == 0) {
                        log.warning(String.format("No available Storage Buffer (%d)...", -leftCapacity));
                    }
                }
                catch (InterruptedException e) {
                    throw Throwables.propagate(e);
                }
            }

            if (buf == null) {
                availableCapacity.decrementAndGet();
                buf = ByteBuffer.allocateDirect(bufferSize);
            }
        }

        // Reused buffers keep their old position and limit, so both are reset before being handed
        // out.
        buf.position(0);
        buf.limit(buf.capacity());

        listener.bufferAllocated();
        return new IOBuffer(this, listener, buf);
    }

    /**
     * A buffer for the file format's filters, which no listener follows.
     */
    @Override
    public Buffer allocateIoBuffer()
    {
        return allocate(new IOBufferListener() {});
    }

    public void release(IOBuffer buffer)
    {
        IOBufferListener listener = buffer.getListener();
        ByteBuffer buf = buffer.getByteBuffer();

        if (!BufferUtil.isDirectByteBuffer(buf)) {
            return;
        }

        ByteBuffer rootBuf = BufferUtil.getRootBuffer(buf);
        if (!directBuffers.offer(rootBuf)) {
            // The queue did not take the buffer, so its memory is freed and the counter gets back
            // the slot used when it was allocated.
            availableCapacity.incrementAndGet();
            try {
                BufferUtil.releaseDirectBuffer(rootBuf);
            }
            catch (Exception e) {
                log.severe(e.toString());
            }
        }
        listener.bufferReleased();
    }

    public int getCapacity()
    {
        return directBuffers.capacity();
    }

    public long getAvailableCapacity()
    {
        return availableCapacity.get();
    }

    public long getQueueSize()
    {
        return directBuffers.size();
    }
}
