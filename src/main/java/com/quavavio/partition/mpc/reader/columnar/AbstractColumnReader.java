/*
 * Base for per-type column readers that pull one value per row from a msgpack stream. Each
 * subclass supplies a value holder through current(). Getters decode the next value into that
 * holder on first use, and advance skips a value that no getter touched, so the stream stays
 * aligned with rows. Any getter a subclass does not support throws a TypeConversionException
 * naming the type.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

public abstract class AbstractColumnReader
        implements ColumnReader
{
    protected final MessageUnpacker unpacker;
    // Is accessed via getXXX method. To avoid invoking skip method(s), we keep
    // this flag for checking the first advance call.
    private boolean isAccessed = false;

    public AbstractColumnReader(MessageUnpacker unpacker)
    {
        this.unpacker = unpacker;
    }

    protected abstract ColumnValueHolder current();

    protected MessageUnpacker getUnpacker()
            throws IOException
    {
        return unpacker;
    }

    @Override
    public boolean hasNext()
            throws IOException
    {
        return getUnpacker().hasNext();
    }

    @Override
    public void advance()
            throws IOException
    {
        // The first advance has no earlier value to pass over. After that, an unread value is
        // skipped: if a row's value was never read, the next advance skips it and the following
        // getter reads the next row's value.
        if (!isAccessed) {
            isAccessed = true;
        } else if (!current().isRead()) {
            getUnpacker().skipValue();
        }
        current().reset();
    }

    @Override
    public void skip()
            throws IOException
    {
        // skipValue runs whether or not the current value was read, so once a getter has consumed
        // that value this discards the one after it.
        getUnpacker().skipValue();
        current().reset();
    }

    @Override
    public boolean isNull()
            throws IOException
    {
        // Decodes the value if it is not yet decoded, so this consumes it from the stream. Nil,
        // unsupported types and failed conversions all count as null.
        return !current().update();
    }

    @Override
    public void close()
            throws IOException
    {
        getUnpacker().close();
        current().close();
    }

    public static TypeConversionException typeError(ValueType vt)
    {
        return new TypeConversionException(vt);
    }

    @Override
    public long getLong()
            throws IOException
    {
        // Each default getter throws naming the type it would return; getValue's default names
        // EXTENSION.
        throw typeError(ValueType.INTEGER);
    }

    @Override
    public double getDouble()
            throws IOException
    {
        throw typeError(ValueType.FLOAT);
    }

    @Override
    public boolean getBoolean()
            throws IOException
    {
        throw typeError(ValueType.BOOLEAN);
    }

    @Override
    public byte[] getByteArray()
            throws IOException
    {
        throw typeError(ValueType.BINARY);
    }

    @Override
    public List<?> getList()
            throws IOException
    {
        throw typeError(ValueType.ARRAY);
    }

    @Override
    public Map<?, ?> getMap()
            throws IOException
    {
        throw typeError(ValueType.MAP);
    }

    @Override
    public Value getValue()
            throws IOException
    {
        throw typeError(ValueType.EXTENSION);
    }

    @Override
    public MessageBuffer getMemoryReference()
            throws IOException
    {
        throw typeError(ValueType.BINARY);
    }

    @Override
    public int elementSize()
            throws IOException
    {
        return 0;
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        return ImmutableList.of();
    }
}
