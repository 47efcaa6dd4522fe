/*
 * Hands out buffers backed by memory-mapped temporary files. Each allocate asks TempFileAllocator
 * for a new file, grows it to the requested size, maps it read-write, then closes and deletes the
 * file so that only the mapping remains. A buffer's release passes its mapping to
 * BufferUtil.releaseDirectBuffer, and close does nothing.
 */
package com.quavavio.partition.mpc.buffer;

import com.quavavio.partition.io.buffer.BufferUtil;
import com.quavavio.partition.mpc.writer.TempFileAllocator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FileBufferAllocator
    implements BufferAllocator
{
    private TempFileAllocator tempFileAllocator;
    private String prefix;
    private String suffix;

    /**
     * Single-directory form of the array constructor.
     */
    public FileBufferAllocator(File tempDir, String prefix, String suffix)
            throws IOException
    {
        this(new File[] {tempDir}, prefix, suffix);
    }

    public FileBufferAllocator(File[] tempDirs, String prefix, String suffix)
        throws IOException
    {
        this.tempFileAllocator = new TempFileAllocator(tempDirs);
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * A non-static inner class, so that release can reach the allocator that created the buffer.
     */
    class FileBuffer
        implements Buffer
    {
        ByteBuffer bb;

        public FileBuffer(ByteBuffer bb)
        {
            this.bb = bb;
        }

        @Override
        public ByteBuffer getByteBuffer()
        {
            return bb;
        }

        @Override
        public void release()
        {
            FileBufferAllocator.this.release(this);
        }
    }

    /**
     * Static, so at most one map call runs at a time across all allocators of this class.
     */
    static final Object mmapMutex = new Object();

    @Override
    public Buffer allocate(int size)
    {
        try {
            File file = tempFileAllocator.allocate(prefix, suffix);
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                FileChannel channel = raf.getChannel();
                // The file is grown to size bytes before mapping, so the mapped region is backed
                // by the file.
                raf.setLength(size);
                MappedByteBuffer mbb;
                synchronized (mmapMutex) {
                    mbb = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
                }
                return new FileBuffer(mbb);
            }
            catch (IOException e) {
                // Mapping failures are wrapped in a FileBufferException that names the file; the
                // finally block still closes and deletes the file.
                throw new FileBufferException(String.format("Creating mmap on file '%s' failed", file.getPath()), e);
            }
            finally {
                // the mapping stays valid after the file is closed and deleted
                raf.close();
                file.delete();
            }
        }
        catch (IOException e) {
            // Catches failures creating or opening the temporary file, and also an IOException
            // thrown by raf.close in the inner finally.
            throw new FileBufferException(String.format("Buffer file allocation from directory '%s' failed", prefix), e);
        }
    }

    /**
     * Called only through FileBuffer.release.
     */
    private void release(FileBuffer buffer)
    {
        BufferUtil.releaseDirectBuffer(buffer.bb);
    }

    @Override
    public void close()
    {
    }
}
