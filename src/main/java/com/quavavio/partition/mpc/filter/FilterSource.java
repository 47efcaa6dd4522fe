/*
 * Declares a closeable producer of Buffers, pulled one at a time through next.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;

public interface FilterSource
    extends Closeable
{
    Buffer next()
        throws IOException;
}
