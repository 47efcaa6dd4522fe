/*
 * Local file input that opens a fresh stream for each channel request, skips to the offset and
 * caps reading at the limit. Size comes from the file's current length and the hash from its path.
 */
package com.quavavio.partition.mpc.reader.input;

import com.quavavio.partition.mpc.reader.LimitedReadableByteChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;

public class LocalInputFile
        implements InputFile
{
    private final File path;
    /**
     * Holds the stream opened by the most recent openChannel() call; close() closes that one.
     */
    private InputStream inputStream;

    public LocalInputFile(File path)
    {
        this.path = path;
    }

    @Override
    public ReadableByteChannel openChannel(long offset, long limit)
            throws IOException
    {
        inputStream = Files.newInputStream(path.toPath());
        inputStream.skip(offset);
        return new LimitedReadableByteChannel(Channels.newChannel(inputStream), limit);
    }

    @Override
    public long size()
    {
        return path.length();
    }

    @Override
    public void close()
            throws IOException
    {
        if (inputStream != null) {
            inputStream.close();
        }
    }
    
    @Override
    public int hashCode()
    {
        return path.hashCode();
    }
}
