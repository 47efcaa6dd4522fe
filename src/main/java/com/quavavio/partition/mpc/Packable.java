package com.quavavio.partition.mpc;

import java.io.IOException;

import org.msgpack.core.MessagePacker;

/**
 * Something that writes itself as msgpack, such as block data or a file's metadata.
 */
public interface Packable
{
    void packTo(MessagePacker packer)
            throws IOException;
}
