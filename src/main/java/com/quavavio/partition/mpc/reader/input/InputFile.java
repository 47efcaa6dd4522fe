package com.quavavio.partition.mpc.reader.input;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * A file the readers take byte ranges of.
 */
public interface InputFile
        extends Closeable
{
    ReadableByteChannel openChannel(long offset, long limit)
            throws IOException;

    long size();
}
