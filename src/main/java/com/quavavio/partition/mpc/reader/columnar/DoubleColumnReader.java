/*
 * Reads a column as doubles. It converts integers, including ones too large for long, and numeric
 * strings, and treats nil, other types and unparseable strings as null. The holder decodes the
 * value once per row. getValue returns nil for null rows and a float Value otherwise, and getLong
 * casts the double.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageIntegerOverflowException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class DoubleColumnReader
        extends AbstractColumnReader
{
    private class DoubleHolder
            extends ColumnValueHolder
    {
        private double value;

        @Override
        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType vt = unpacker.getNextFormat().getValueType();
                switch (vt) {
                case FLOAT:
                    value = unpacker.unpackDouble();
                    break;
                case INTEGER:
                    try {
                        // Integers go through long first. An unsigned value above Long.MAX_VALUE
                        // raises overflow and is converted from its BigInteger, so 2^64-1 gives
                        // 1.8446744073709552E19.
                        value = unpacker.unpackLong();
                    }
                    catch (MessageIntegerOverflowException moe) {
                        value = moe.getBigInteger().doubleValue();
                    }
                    break;
                case STRING:
                    String str = unpacker.unpackString();
                    try {
                        // Accepts Java's double syntax, so "1e3" gives 1000.0. Any string it
                        // rejects makes the row null.
                        value = Double.parseDouble(str);
                    }
                    catch (NumberFormatException ne) {
                        isValid = false;
                    }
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

        public double getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }

    private final DoubleHolder holder = new DoubleHolder();

    public DoubleColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected DoubleHolder current()
    {
        return holder;
    }

    /**
     * The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    @Override
    public long getLong()
            throws IOException
    {
        // TODO: loss of precision
        return (long) holder.getOrElseUpdate();
    }

    @Override
    public double getDouble()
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
        // Integer and string inputs also come back as a float Value here.
        return ValueFactory.newFloat(getDouble());
    }
}
