package com.quavavio.partition.io.buffer;

/**
 * Told when a pooled buffer is allocated for it and when that buffer is released.
 */
public interface IOBufferListener
{
    default void bufferAllocated() {}

    default void bufferReleased() {}
}
