/*
 * Turns a pull-based FilterSource into an InputStream, so that a stream transform can be applied,
 * and hands the transformed bytes back out as Buffers. next allocates an I/O buffer and reads into
 * it from a channel that createChannel builds over createStream. Subclasses can override
 * createStream to wrap the source stream, while the base class returns it unchanged. The inner
 * SourceInputStream pulls Buffers from the source given to setSource, copying from them on demand.
 * reset and close both close and drop the channel and the source, and the next call to next builds
 * a new channel lazily.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.io.buffer.BufferUtil;
import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class InputStreamFilter
    implements InputFilter, FilterSource
{
    /**
     * Non-static, so each read uses the outer source field as it stands at that moment.
     */
    private class SourceInputStream
        extends InputStream
    {
        /**
         * The source Buffer currently being drained, or null when a new one must be pulled.
         */
        private Buffer buffer;
        private byte[] singleByte;
        /**
         * array and bb cache the last destination array and its ByteBuffer wrapper.
         */
        private byte[] array = null;
        private ByteBuffer bb = null;

        @Override
        public int read()
            throws IOException
        {
            if (singleByte == null) {
                singleByte = new byte[1];
            }
            if (read(singleByte) == 1) {
                // The mask keeps the result in 0..255; for example, byte -1 becomes 255, which
                // cannot be confused with the end-of-stream -1.
                return singleByte[0] & 0xff;
            }
            else {
                return -1;
            }
        }

        @Override
        public int read(byte[] dst, int offset, int length)
            throws IOException
        {
            if (length == 0) {
                return 0;
            }
            // reuse the wrapper when the caller passes the same array again
            ByteBuffer dstBuffer = (array == dst) ? bb : ByteBuffer.wrap(dst);
            // The limit is set before the position, so a new position is never rejected for lying
            // past the old limit. Example: with a 10-byte dst, offset 2 and length 4, the limit
            // becomes 6 and the position 2, so at most 4 bytes are read.
            dstBuffer.limit(Math.min(offset + length, dstBuffer.capacity()));
            dstBuffer.position(offset);
            int read;
            bb = dstBuffer;
            array = dst;
            // Loops past zero-byte transfers so callers see 0 only for a zero length request.
            do {
                read = read(dstBuffer);
            }
            while (read == 0);
            return read;
        }

        /**
         * Uses the same drain-then-release logic as FilteredReadableByteChannel.read, but pulls
         * from source instead of from a filter.
         */
        private int read(ByteBuffer dst)
            throws IOException
        {
            int totalRead = 0;

            if (buffer == null) {
                buffer = source.next();
                if (buffer == null) {
                    return -1;
                }
            }

            ByteBuffer bb = buffer.getByteBuffer();
            totalRead = BufferUtil.transferByteBuffer(bb, dst);
            if (!bb.hasRemaining()) {
                buffer.release();
                buffer = null;
            }
            return totalRead;
        }

        @Override
        public void close()
            throws IOException
        {
            // Releases only the buffer it holds; the source itself is closed by the outer reset or
            // close.
            if (buffer != null) {
                buffer.release();
                buffer = null;
            }
        }
    }

    /**
     * Set by setSource and cleared by reset and close.
     */
    private FilterSource source;
    private IoBufferAllocator bufferAllocator;
    private InputStream sourceStream;
    /**
     * Built lazily in next, and discarded by reset and close.
     */
    private ReadableByteChannel filteringChannel;

    public InputStreamFilter(IoBufferAllocator bufferAllocator)
        throws IOException
    {
        this.bufferAllocator = bufferAllocator;
        // A single stream instance is created here and reused for every channel that createChannel
        // builds.
        this.sourceStream = new SourceInputStream();
    }

    protected InputStream getSourceStream()
    {
        return sourceStream;
    }

    /**
     * Override point for wrapping the raw source stream in a transforming stream.
     */
    protected InputStream createStream()
        throws IOException
    {
        return getSourceStream();
    }

    @Override
    public void setSource(FilterSource source)
    {
        this.source = source;
    }

    protected ReadableByteChannel createChannel()
        throws IOException
    {
        // Channels.newChannel adapts the stream, so reads on the channel become reads on
        // createStream's result, and closing the channel closes that stream.
        return Channels.newChannel(createStream());
    }

    @Override
    public Buffer next()
        throws IOException
    {
        Buffer buffer = bufferAllocator.allocateIoBuffer();
        try {
            ByteBuffer dstBuffer = buffer.getByteBuffer();
            // limit records the buffer's starting position; it is used both to detect progress and
            // to rewind.
            int limit = dstBuffer.position();
            while (true) {
                if (filteringChannel == null) {
                    filteringChannel = createChannel();
                }
                // A negative count means the end of the stream; the unused buffer is then released
                // in the finally block.
                if (filteringChannel.read(dstBuffer) < 0) {
                    return null;
                }
                // Loops until at least one byte has arrived, then flips the buffer to expose only
                // the new bytes. Example: starting at 0 and reading 100 bytes gives position 0 and
                // limit 100.
                if (dstBuffer.position() != limit) {
                    dstBuffer.limit(dstBuffer.position());
                    dstBuffer.position(limit);
                    Buffer ret = buffer;
                    // Clearing the local variable hands ownership to the caller and stops the
                    // finally block from releasing it.
                    buffer = null;
                    return ret;
                }
            }
        }
        finally {
            // Reached on end of stream or on an exception, when the buffer was never handed out.
            if (buffer != null) {
                buffer.release();
            }
        }
    }

    @Override
    public void reset()
        throws IOException
    {
        // Closing the channel closes SourceInputStream, which releases any Buffer it still holds.
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }
        // A new source must be supplied through setSource before next is called again.
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public void close()
        throws IOException
    {
        // Same teardown as reset.
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
    }
}
