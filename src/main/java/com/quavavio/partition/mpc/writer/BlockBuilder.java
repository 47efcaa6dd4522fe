package com.quavavio.partition.mpc.writer;

import java.io.IOException;

import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;

/**
 * Writes one column's block: one value per row, nil for the rows it was not given.
 */
public class BlockBuilder
{
    private final MessagePacker packer;
    private long rowCount;
    private boolean closed;

    public BlockBuilder(MessagePacker packer)
    {
        this.packer = packer;
    }

    public void add(long rowIndex, Value value)
            throws IOException
    {
        fillNil(rowIndex);
        packer.packValue(value);
        rowCount++;
    }

    /**
     * Writes nils until the block holds rowCount rows.
     */
    public void fillNil(long rowCount)
            throws IOException
    {
        while (this.rowCount < rowCount) {
            packer.packNil();
            this.rowCount++;
        }
    }

    public void close()
            throws IOException
    {
        if (!closed) {
            closed = true;
            packer.close();
        }
    }
}
