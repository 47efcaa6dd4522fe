/*
 * Holds the compression codec of a block and serializes it as a one-element MessagePack array
 * whose element is nil for no compression and the codec's string code otherwise; readFrom parses
 * that same layout back into an instance.
 */
package com.quavavio.partition.mpc;

import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;

import java.io.IOException;

import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

public class SimpleBlockData
    implements Packable
{
    private final CompressionType compressionType;

    public SimpleBlockData(CompressionType compressionType)
    {
        this.compressionType = Preconditions.checkNotNull(compressionType, "compressionType is null");
    }

    public CompressionType getCompressionCodec()
    {
        return compressionType;
    }

    @Override
    public void packTo(MessagePacker packer)
        throws IOException
    {
        // Always exactly one element; readFrom rejects any other array size with an IOException.
        packer.packArrayHeader(1);
        // NONE is written as nil rather than as a code string, and readFrom maps nil back to NONE.
        if (compressionType == CompressionType.NONE) {
            packer.packNil();
        }
        else {
            packer.packString(compressionType.getCode());
        }
    }

    /**
     * Consumes one whole value from the unpacker and delegates to the Value overload.
     */
    public static SimpleBlockData readFrom(MessageUnpacker unpacker)
        throws IOException
    {
        return readFrom(unpacker.unpackValue());
    }

    public static SimpleBlockData readFrom(Value blockDataValue)
        throws IOException
    {
        // A value that is not an array fails here with msgpack's cast exception rather than with
        // an IOException.
        ArrayValue arr = blockDataValue.asArrayValue();
        if (arr.size() != 1) {
            throw new IOException("invalid SimpleBlockData format: " + arr.toString());
        }

        Value v = arr.get(0);
        if (v.isNilValue()) {
            return new SimpleBlockData(CompressionType.NONE);
        }
        else {
            // A string element is mapped back through CompressionType.getType; an element that is
            // neither nil nor a string fails in asStringValue.
            return new SimpleBlockData(CompressionType.getType(v.asStringValue().toString()));
        }
    }
}
