package com.quavavio.partition.mpc.buffer;

/**
 * Hands out the I/O layer's buffers, of the size its pool is set to.
 */
public interface IoBufferAllocator
{
    Buffer allocateIoBuffer();
}
