package com.quavavio.partition.mpc.buffer;

import java.nio.ByteBuffer;

/**
 * A byte buffer handed out by an allocator; release gives it back.
 */
public interface Buffer
{
    ByteBuffer getByteBuffer();

    void release();
}
