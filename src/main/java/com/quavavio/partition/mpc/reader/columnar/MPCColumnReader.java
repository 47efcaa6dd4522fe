package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageUnpacker;

/**
 * Makes the column reader for a type.
 */
public final class MPCColumnReader
{
    private MPCColumnReader()
    {
    }

    /**
     * @param topLevel true for a column's reader, false for the reader of an element, key or value
     * inside another reader, which reads one item for each advance()
     */
    public static ColumnReader createColumnReader(MessageUnpacker unpacker, ColumnValueType type, boolean topLevel)
    {
        switch (type.getKind()) {
            case BOOLEAN:
                return new BooleanColumnReader(unpacker);
            case LONG:
                return new LongColumnReader(unpacker);
            case DOUBLE:
                return new DoubleColumnReader(unpacker);
            case STRING:
                return new StringColumnReader(unpacker);
            case BYTES:
                return new BytesColumnReader(unpacker);
            case ARRAY:
                return new ArrayColumnReader(unpacker, type.getElementType());
            case MAP:
                return new MapColumnReader(unpacker, type.getKeyType(), type.getValueType());
            default:
                // A column's advance() skips the row it did not read; an item's advance() takes
                // the item itself, since no later advance() of it comes within the same value.
                LazyValueColumnReader cursor = topLevel
                        ? new LazyValueColumnReader(() -> unpacker)
                        : new LazyValueColumnReader(() -> unpacker) {
                            @Override
                            public void advance()
                                    throws IOException
                            {
                                skip();
                            }
                        };
                return new NullColumnReader(cursor);
        }
    }
}
