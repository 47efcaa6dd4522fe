/*
 * Reads a column as longs. It truncates floats, parses decimal strings and maps booleans to 1 or
 * 0. Nil, other types, integers too large for long and unparseable strings are treated as null.
 * The holder decodes the value once per row. getValue returns nil for null rows and an integer
 * Value otherwise.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.quavavio.spark.thirdparty.com.google.common.primitives.Longs;

import java.io.IOException;

import org.msgpack.core.MessageIntegerOverflowException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class LongColumnReader
        extends AbstractColumnReader
{
    private class LongHolder
            extends ColumnValueHolder
    {
        private long value;

        @Override
        public boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType vt = unpacker.getNextFormat().getValueType();
                switch (vt) {
                case INTEGER:
                    try {
                        // An unsigned integer above Long.MAX_VALUE overflows and makes the row
                        // null instead of wrapping.
                        value = unpacker.unpackLong();
                    }
                    catch (MessageIntegerOverflowException moe) {
                        // this integer is too large for long
                        isValid = false;
                    }
                    break;
                case FLOAT:
                    // The cast truncates toward zero, so 3.7 gives 3 and -3.7 gives -3. NaN gives
                    // 0, and values past the long range clamp to its limits.
                    value = (long) unpacker.unpackDouble();
                    break;
                case STRING:
                    String str = unpacker.unpackString();
                    // tryParse returns null instead of throwing, so "42" gives 42 while "1.5"
                    // makes the row null.
                    Long v = Longs.tryParse(str); // add toLowerCase function?
                    if (v == null) {
                        isValid = false;
                    }
                    else {
                        value = v.longValue();
                    }
                    break;
                case BOOLEAN:
                    boolean b = unpacker.unpackBoolean();
                    // true gives 1 and false gives 0.
                    value = b ? 1L : 0L;
                    break;
                case NIL:
                    isValid = false;
                    unpacker.skipValue();
                    break;
                default:
                    isValid = false;
                    unpacker.skipValue();
                    break;
                }
                isRead = true;
            }
            return isValid;
        }

        public long getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }

    private final LongHolder holder = new LongHolder();

    public LongColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected LongHolder current()
    {
        return holder;
    }

    @Override
    public long getLong()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    /**
     * Widening to double rounds longs beyond 2^53, so 2^53 + 1 comes back as 2^53.
     */
    @Override
    public double getDouble()
            throws IOException
    {
        // TODO: loss of precision
        return holder.getOrElseUpdate();
    }

    @Override
    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        // Float, string and boolean inputs come back as an integer Value.
        return ValueFactory.newInteger(getLong());
    }
}
