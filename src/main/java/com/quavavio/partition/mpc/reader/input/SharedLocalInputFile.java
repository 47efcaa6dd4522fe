/*
 * Local file input where every channel handed out reads through one FileChannel, opened on the
 * first request and closed only by this object. Each view keeps its own position and moves the
 * shared channel there before every read. Views over different ranges can therefore be read in
 * turn without disturbing each other.
 */
package com.quavavio.partition.mpc.reader.input;

import com.quavavio.partition.mpc.reader.LimitedReadableByteChannel;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.StandardOpenOption;

/**
 * Local InputFile that support position based seek and allows to share the underlying file channel.
 */
public class SharedLocalInputFile
        implements InputFile
{
    private final File path;
    /**
     * Captured once at construction and used by both size() and the range check, so later growth
     * of the file is not seen.
     */
    private final long fileSize;
    private FileChannel channel;

    public SharedLocalInputFile(File path)
    {
        this.path = path;
        this.fileSize = path.length();
    }

    @Override
    public ReadableByteChannel openChannel(long offset, long limit)
            throws IOException
    {
        if (channel == null) {
            channel = FileChannel.open(path.toPath(), StandardOpenOption.READ);
        }
        return new SharedLimitedReadableByteChannel(channel, offset, limit);
    }

    @Override
    public long size()
    {
        return fileSize;
    }

    @Override
    public void close()
            throws IOException
    {
        if (channel != null) {
            channel.close();
            // Clearing the field lets a later openChannel() open the file again.
            channel = null;
        }
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    private class SharedLimitedReadableByteChannel
            extends LimitedReadableByteChannel
    {
        private long position;

        public SharedLimitedReadableByteChannel(FileChannel channel, long position, long limit)
        {
            super(channel, limit);
            // The range must lie inside the file; for example, with a 1000-byte file, offset 900
            // and limit 200 throws IllegalArgumentException.
            Preconditions.checkArgument(position + limit <= fileSize,
                "Position(%s) with limit(%s) cannot exceed file size(%s/%s)",
                position, limit, path.getAbsolutePath(), fileSize);
            this.position = position;
        }

        @Override
        public int read(ByteBuffer buffer)
                throws IOException
        {
            ((FileChannel) channel).position(position);
            int read = super.read(buffer);
            if (read > 0) {
                // End of stream (-1) and zero-byte reads leave the position unchanged.
                position += read;
            }
            return read;
        }

        @Override
        public void close()
                throws IOException
        {
            // do nothing, because the file will be closed by SharedLocalInputFile.
        }
    }
}
