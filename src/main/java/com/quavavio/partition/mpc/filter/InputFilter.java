/*
 * Declares a closeable filter stage that is given a FilterSource, yields its output as Buffers
 * through next, and can be reset.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;

public interface InputFilter
    extends Closeable
{
    void setSource(FilterSource source);
    Buffer next()
            throws IOException;
    void reset()
            throws IOException;
}
