package com.quavavio.partition.mpc.buffer;

/**
 * Hands out buffers of a size the caller asks for.
 */
public interface BufferAllocator
{
    Buffer allocate(int size);

    void close();
}
