/*
 * Tests an input filter that reads through pooled buffers, either wrapped as a readable channel or
 * fed to a msgpack unpacker. Each test checks that the bytes come through unchanged and that every
 * buffer taken from the pool is back in its queue afterwards, including after an early close.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.io.buffer.IOBufferPool;
import com.quavavio.partition.mpc.reader.input.InputFilterMessageBufferInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

public class FilterTest
{
    /**
     * A thousand short strings pack to about 10 KB, several times one 1024-byte buffer, so the
     * filter must refill more than once.
     */
    private static byte[] packedValues(int count)
            throws IOException
    {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        for (int i = 0; i < count; i++) {
            packer.packString("value-" + i);
        }
        return packer.toByteArray();
    }

    private static void assertAllReleased(IOBufferPool pool)
    {
        // every buffer the pool made is back in its queue
        assertEquals(pool.getCapacity() - pool.getAvailableCapacity(), pool.getQueueSize());
    }

    @Test
    public void filteredChannelGivesTheSameBytes()
            throws IOException
    {
        byte[] data = packedValues(1000);
        // A 64 KB limit with 1024-byte buffers allows 64 of them.
        IOBufferPool pool = new IOBufferPool(1024, 64 * 1024);
        try (FilteredReadableByteChannel channel = new FilteredReadableByteChannel(
                Channels.newChannel(new ByteArrayInputStream(data)), new InputStreamFilter(pool), pool);
                InputStream in = Channels.newInputStream(channel)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertAllReleased(pool);

        // Here the channel is closed after only 10 bytes, leaving filled buffers behind that must
        // still be returned to the pool.
        try (FilteredReadableByteChannel channel = new FilteredReadableByteChannel(
                Channels.newChannel(new ByteArrayInputStream(data)), new InputStreamFilter(pool), pool)) {
            // closed with the filter's buffer partly drained
            assertEquals(10, channel.read(ByteBuffer.allocate(10)));
        }
        assertAllReleased(pool);
    }

    @Test
    public void unpackerReadsThroughTheFilter()
            throws IOException
    {
        IOBufferPool pool = new IOBufferPool(1024, 64 * 1024);
        InputStreamFilter filter = new InputStreamFilter(pool);
        // The source must be set before the unpacker starts reading through the filter.
        filter.setSource(new ReadableByteChannelFilterSource(Channels.newChannel(new ByteArrayInputStream(packedValues(1000))), pool));
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(new InputFilterMessageBufferInput(filter))) {
            for (int i = 0; i < 1000; i++) {
                assertEquals("value-" + i, unpacker.unpackString());
            }
            assertFalse(unpacker.hasNext());
        }
        assertAllReleased(pool);

        InputStreamFilter zeroLength = new InputStreamFilter(pool);
        zeroLength.setSource(new ReadableByteChannelFilterSource(Channels.newChannel(new ByteArrayInputStream(packedValues(1))), pool));
        // A zero-length read must return 0 at once rather than wait for data; the timeout stops
        // the test if it blocks.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> zeroLength.getSourceStream().read(new byte[8], 0, 0)));
        // Closing the filter hands its buffers back to the pool.
        zeroLength.close();
    }
}
