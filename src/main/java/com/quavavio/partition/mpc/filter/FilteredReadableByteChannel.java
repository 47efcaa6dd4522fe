/*
 * Adapts an InputFilter to a ReadableByteChannel. The constructor wires the filter to pull raw
 * bytes from the wrapped channel, and each read copies bytes from the filter's current output
 * Buffer into the caller's buffer, fetching the next Buffer only once the current one is used up.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.io.buffer.BufferUtil;
import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class FilteredReadableByteChannel
    implements ReadableByteChannel
{
    protected ReadableByteChannel in;
    private InputFilter filter;
    private Buffer buffer;

    public FilteredReadableByteChannel(ReadableByteChannel in, InputFilter filter, IoBufferAllocator bufferAllocator)
    {
        this.in = in;
        this.filter = filter;
        // The filter reads its input from in through this source, so this channel only ever sees
        // filtered output.
        this.filter.setSource(new ReadableByteChannelFilterSource(in, bufferAllocator));
    }

    @Override
    public int read(ByteBuffer dst)
        throws IOException
    {
        int totalRead = 0;

        if (buffer == null) {
            // A null from the filter means the filtered data has ended, which is reported as -1.
            buffer = filter.next();
            if (buffer == null) {
                return -1;
            }
        }

        ByteBuffer bb = buffer.getByteBuffer();
        totalRead = BufferUtil.transferByteBuffer(bb, dst);
        // Whatever remains in bb is kept for the next read; a drained buffer is released and
        // dropped so that the next call fetches a new one.
        if (!bb.hasRemaining()) {
            buffer.release();
            buffer = null;
        }
        return totalRead;
    }

    @Override
    public boolean isOpen()
    {
        return in.isOpen();
    }

    @Override
    public void close()
        throws IOException
    {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        // With InputStreamFilter, closing the filter closes its source, which in turn closes in.
        filter.close();
    }
}
