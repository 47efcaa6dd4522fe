/*
 * Wraps a channel and reports end of stream once limit bytes have been read through it. Each read
 * temporarily narrows the destination's limit to the bytes left and then restores it.
 */
package com.quavavio.partition.mpc.reader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * A channel that ends after limit bytes of the channel it wraps.
 */
public class LimitedReadableByteChannel
        implements ReadableByteChannel
{
    protected final ReadableByteChannel channel;
    /**
     * Lowered by each positive read; at zero or below, read returns -1.
     */
    private long remaining;

    public LimitedReadableByteChannel(ReadableByteChannel channel, long limit)
    {
        this.channel = channel;
        this.remaining = limit;
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        if (remaining <= 0) {
            return -1;
        }
        int limit = dst.limit();
        if (dst.remaining() > remaining) {
            // For example, with 10 bytes left and 100 free in dst, the limit becomes position +
            // 10. The int cast holds because remaining is below dst.remaining().
            dst.limit(dst.position() + (int) remaining);
        }
        try {
            int read = channel.read(dst);
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }
        finally {
            // Restores the caller's limit even when the wrapped read throws.
            dst.limit(limit);
        }
    }

    @Override
    public boolean isOpen()
    {
        return channel.isOpen();
    }

    @Override
    public void close()
            throws IOException
    {
        channel.close();
    }
}
