/*
 * Declares a closeable sink that exposes its current ByteBuffer, with forward and complete steps,
 * each of which may throw IOException.
 */
package com.quavavio.partition.mpc.filter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface FilterSink
    extends Closeable
{
    ByteBuffer getCurrentBuffer()
            throws IOException;

    void forward()
            throws IOException;

    void complete()
            throws IOException;
}
