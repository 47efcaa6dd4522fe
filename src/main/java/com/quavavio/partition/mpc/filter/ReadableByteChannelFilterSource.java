/*
 * Pulls bytes from a ReadableByteChannel into I/O buffers taken from an IoBufferAllocator,
 * returning one filled Buffer per call to next and null at end of stream; close closes the
 * channel.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ReadableByteChannelFilterSource
    implements FilterSource
{
    private ReadableByteChannel channel;
    private IoBufferAllocator bufferAllocator;

    public ReadableByteChannelFilterSource(ReadableByteChannel channel, IoBufferAllocator bufferAllocator)
    {
        this.channel = channel;
        this.bufferAllocator = bufferAllocator;
    }

    @Override
    public Buffer next()
        throws IOException
    {
        Buffer buffer = bufferAllocator.allocateIoBuffer();
        try {
            ByteBuffer dstBuffer = buffer.getByteBuffer();
            // limit records the starting position, both to detect that bytes arrived and to rewind
            // to it.
            int limit = dstBuffer.position();
            while (true) {
                // At end of stream the unused buffer is released in the finally block and null is
                // returned.
                if (channel.read(dstBuffer) < 0) {
                    return null;
                }
                // A read that returns zero bytes loops again; once data arrives, the buffer is
                // flipped so that it spans from the start position to the new position.
                if (dstBuffer.position() != limit) {
                    dstBuffer.limit(dstBuffer.position());
                    dstBuffer.position(limit);
                    Buffer ret = buffer;
                    // Clearing the local variable hands the buffer to the caller and stops the
                    // finally block from releasing it.
                    buffer = null;
                    return ret;
                }
            }
        }
        finally {
            if (buffer != null) {
                buffer.release();
            }
        }
    }

    @Override
    public void close()
        throws IOException
    {
        channel.close();
    }
}
