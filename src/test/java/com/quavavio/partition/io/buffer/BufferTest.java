/*
 * Tests buffer handling: a pool that hands out fixed-size buffers, counts them against a limit and
 * reports each allocation and release to a listener; a wrapped plain buffer and its slice; two
 * helpers that find a slice's root buffer and copy between byte buffers; and a file-backed
 * allocator. The main method is not a test itself: one test runs it in a child JVM so that the
 * helper class is loaded without any extra module-access options.
 */
package com.quavavio.partition.io.buffer;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.FileBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class BufferTest
{
    @TempDir
    Path tmp;

    /**
     * Keeps a running count of buffers held, up on each allocation callback and down on each
     * release, so a count of zero means every buffer handed out has come back.
     */
    private static class CountingListener
            implements IOBufferListener
    {
        final AtomicInteger held = new AtomicInteger();

        @Override
        public void bufferAllocated()
        {
            held.incrementAndGet();
        }

        @Override
        public void bufferReleased()
        {
            held.decrementAndGet();
        }
    }

    @Test
    public void poolTellsTheListenerAndReusesBuffers()
    {
        // Buffers of 1024 bytes under a limit of 4096, so this pool has room for four.
        IOBufferPool pool = new IOBufferPool(1024, 4096);
        CountingListener listener = new CountingListener();
        IOBuffer first = pool.allocate(listener);
        assertEquals(1, listener.held.get());
        assertEquals(1024, first.getByteBuffer().capacity());
        // Kept so that the next allocation can be checked for getting this same object back.
        ByteBuffer memory = first.getByteBuffer();
        // Writing an int moves the position to 4, which lets the check below show that reuse
        // resets it.
        first.getByteBuffer().putInt(7);
        first.release();
        assertEquals(0, listener.held.get());

        IOBuffer second = pool.allocate(listener);
        assertSame(memory, second.getByteBuffer());
        assertEquals(0, second.position());
        second.release();

        // a limit under one buffer still allocates, and the buffer is freed on release
        IOBufferPool tiny = new IOBufferPool(1024, 100);
        // The capacity moves by one per buffer: a single allocation above the limit shows -1, and
        // releasing it brings the count back to 0 without keeping the buffer in the queue.
        IOBuffer buffer = tiny.allocate(listener);
        assertEquals(-1, tiny.getAvailableCapacity());
        buffer.release();
        assertEquals(0, tiny.getAvailableCapacity());
        assertEquals(0, listener.held.get());
    }

    @Test
    public void wrappedBufferIsFullAtItsCapacityAndItsSliceStaysOutOfThePool()
    {
        // Eight bytes hold two ints: after the first the buffer is not full, after the second it
        // is.
        IOBuffer wrapped = IOBuffer.wrap(ByteBuffer.allocate(8));
        wrapped.getByteBuffer().putInt(1);
        assertFalse(wrapped.isFull());
        // Releasing a slice must leave the wrapped buffer usable, which the second write checks.
        wrapped.slice().release();
        wrapped.getByteBuffer().putInt(2);
        assertTrue(wrapped.isFull());
    }

    /**
     * Loads BufferUtil in a JVM that does not open java.nio (see loadsWithoutOpenedJavaNio).
     */
    public static void main(String[] args)
    {
        // Prints true only if getRootBuffer returns the slice itself.
        ByteBuffer slice = ByteBuffer.allocateDirect(8).slice();
        System.out.print(BufferUtil.getRootBuffer(slice) == slice);
    }

    @Test
    public void loadsWithoutOpenedJavaNio()
            throws Exception
    {
        // Starts the running JDK's java with the test classpath and no added module options;
        // stderr is merged into stdout so that any failure text ends up in the assertion messages.
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BufferTest.class.getName()).redirectErrorStream(true).start();
        String output = new String(java.getInputStream().readAllBytes());
        // Exit code 0 shows that the helper class loaded and ran without throwing.
        assertEquals(0, java.waitFor(), output);
        // with no reflective access, the root finder is off and a slice is its own root
        assertTrue(output.endsWith("true"), output);
    }

    @Test
    public void transferMovesOnlyWhatFits()
    {
        // Ten source bytes into a four-byte destination: four move, the source position stops at
        // 4, and its limit stays at 10 so the rest is still readable; index 2 of the destination
        // holds the third source byte, 3.
        ByteBuffer src = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        ByteBuffer dest = ByteBuffer.allocate(4);
        assertEquals(4, BufferUtil.transferByteBuffer(src, dest));
        assertEquals(4, src.position());
        assertEquals(10, src.limit());
        assertEquals(3, dest.get(2));
        dest.clear();
        src.position(8);
        // From position 8 only two bytes remain, so two move although the cleared destination has
        // room for four.
        assertEquals(2, BufferUtil.transferByteBuffer(src, dest));
    }

    @Test
    public void fileBufferIsMappedAtTheAskedSize()
            throws IOException
    {
        FileBufferAllocator allocator = new FileBufferAllocator(tmp.toFile(), "buf-", ".tmp");
        Buffer buffer = allocator.allocate(8192);
        ByteBuffer bb = buffer.getByteBuffer();
        assertEquals(8192, bb.capacity());
        // Writing at 8000 reaches byte 8007, inside the 8192 asked for, so the whole mapped size
        // is usable.
        bb.putLong(8000, 42L);
        assertEquals(42L, bb.getLong(8000));
        // The directory lists no entries while the buffer is still in use.
        assertEquals(0, tmp.toFile().list().length);
        // The buffer is released before its allocator is closed.
        buffer.release();
        allocator.close();
    }
}
