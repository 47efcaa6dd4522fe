/*
 * Reads a column as booleans, converting strings and integers and treating nil or other types as
 * null. The holder decodes the value once per row. getValue gives nil for null rows and a boolean
 * Value otherwise.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageIntegerOverflowException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class BooleanColumnReader
        extends AbstractColumnReader
{
    private class BooleanHolder
            extends ColumnValueHolder
    {
        private boolean value;

        @Override
        public boolean update()
                throws IOException
        {
            if (!isRead) {
                // getNextFormat peeks at the type without consuming the value.
                ValueType vt = unpacker.getNextFormat().getValueType();
                switch (vt) {
                    case BOOLEAN:
                        value = unpacker.unpackBoolean();
                        break;
                    case STRING:
                        String str = unpacker.unpackString();
                        // Only a case-insensitive "true" becomes true. Any other string, such as
                        // "yes" or "1", becomes false and still counts as valid.
                        value = Boolean.parseBoolean(str);
                        break;
                    case INTEGER:
                        try {
                            // Any non-zero integer is true: 5 gives true and 0 gives false.
                            value = unpacker.unpackLong() != 0;
                        }
                        catch (MessageIntegerOverflowException moe) {
                            // this integer is too large for long
                            isValid = false;
                        }
                        break;
                    case NIL:
                        isValid = false;
                        unpacker.skipValue();
                        break;
                    default:
                        // unsupported type
                        isValid = false;
                        unpacker.skipValue();
                        break;
                }
                // Marked as read so that later getters in the same row return the stored value
                // instead of reading again.
                isRead = true;
            }
            return isValid;
        }

        public boolean getOrElseUpdate()
                throws IOException
        {
            // When the row is invalid, value keeps whatever the last valid row left, so check
            // isNull first, as getValue does.
            update();
            return value;
        }
    };

    private final BooleanHolder holder = new BooleanHolder();

    public BooleanColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected BooleanHolder current()
    {
        return holder;
    }

    @Override
    public boolean getBoolean()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    @Override
    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        return ValueFactory.newBoolean(getBoolean());
    }
}
