package com.quavavio.partition.io.buffer;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer with the pool that issued it and a listener told when it is allocated and
 * released.
 */
public class IOBuffer
        implements Buffer
{
    private final IOBufferPool pool;
    private final IOBufferListener listener;
    private final ByteBuffer buffer;

    public IOBuffer(IOBufferPool pool, IOBufferListener listener, ByteBuffer buffer)
    {
        this.pool = pool;
        this.listener = listener;
        // pool is null only for NonManagedIOBuffer: its release never reaches it, and isFull and
        // slice check for it.
        this.buffer = Preconditions.checkNotNull(buffer, "buffer is null");
    }

    @Override
    public void release()
    {
        pool.release(this);
    }

    public final ByteBuffer getByteBuffer()
    {
        return buffer;
    }

    public final IOBufferListener getListener()
    {
        return listener;
    }

    /**
     * Full means position equals the pool's buffer size, not this buffer's capacity; slices can
     * therefore never report full. A wrapped buffer, which has no pool, is full at its capacity.
     */
    public final boolean isFull()
    {
        return buffer.position() == (pool == null ? buffer.capacity() : pool.getBufferSize());
    }

    public final IOBuffer position(int newPosition)
    {
        buffer.position(newPosition);
        return this;
    }

    public final int position()
    {
        return buffer.position();
    }

    public final int remaining()
    {
        return buffer.remaining();
    }

    public final IOBuffer clear()
    {
        buffer.clear();
        return this;
    }

    /**
     * The slice shares memory and pool; releasing it returns the root buffer to the pool. A slice
     * of a wrapped buffer is wrapped too.
     */
    public final IOBuffer slice()
    {
        return pool == null ? wrap(buffer.slice()) : new IOBuffer(pool, listener, buffer.slice());
    }

    public final boolean hasRemaining()
    {
        return buffer.hasRemaining();
    }

    public static IOBuffer wrap(ByteBuffer buffer)
    {
        return new NonManagedIOBuffer(buffer);
    }

    /**
     * Wraps a caller-owned buffer; release is a no-op so it never reaches a pool.
     */
    public static class NonManagedIOBuffer
            extends IOBuffer
    {
        public NonManagedIOBuffer(ByteBuffer buffer)
        {
            super(null, new IOBufferListener() {}, buffer);
        }

        @Override
        public void release()
        {
            // do nothing
        }
    }
}
