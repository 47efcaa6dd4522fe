/*
 * Reports every row as null while keeping its position in step with a parent reader, to which
 * hasNext, advance, skip and close are forwarded. It can stand in wherever a column must be
 * traversed but has no usable values. Typed getters throw the type error for the type asked for.
 * getValue() returns msgpack nil, elementSize() is 0, and there are no children.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class NullColumnReader
    implements ColumnReader
{
    /**
     * The reader whose position this one follows; closing this reader also closes it.
     */
    private final ColumnReader parent;

    public NullColumnReader(ColumnReader parent)
    {
        this.parent = parent;
    }

    @Override
    public boolean hasNext()
            throws IOException
    {
        return parent.hasNext();
    }

    @Override
    public void advance()
            throws IOException
    {
        parent.advance();
    }

    @Override
    public void skip()
            throws IOException
    {
        parent.skip();
    }

    @Override
    public boolean isNull()
            throws IOException
    {
        // Constant true, so callers that check isNull() before calling a typed getter do not reach
        // the throwing methods.
        return true;
    }

    @Override
    public long getLong()
            throws IOException
    {
        throw AbstractColumnReader.typeError(ValueType.INTEGER);
    }

    @Override
    public double getDouble()
            throws IOException
    {
        throw AbstractColumnReader.typeError(ValueType.FLOAT);
    }

    @Override
    public boolean getBoolean()
            throws IOException
    {
        throw AbstractColumnReader.typeError(ValueType.BOOLEAN);
    }

    @Override
    public byte[] getByteArray()
            throws IOException
    {
        throw AbstractColumnReader.typeError(ValueType.BINARY);
    }

    @Override
    public List<?> getList()
            throws IOException
    {
        throw AbstractColumnReader.typeError(ValueType.ARRAY);
    }

    @Override
    public Map<?, ?> getMap()
            throws IOException
    {
        throw AbstractColumnReader.typeError(ValueType.MAP);
    }

    @Override
    public Value getValue()
            throws IOException
    {
        return ValueFactory.newNil();
    }

    @Override
    public MessageBuffer getMemoryReference()
            throws IOException
    {
        // A memory reference is only offered for raw bytes, so the error names BINARY, as
        // getByteArray() does.
        throw AbstractColumnReader.typeError(ValueType.BINARY);
    }

    @Override
    public int elementSize()
            throws IOException
    {
        // Zero entries means loops over container elements read nothing.
        return 0;
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        return ImmutableList.of();
    }

    @Override
    public void close()
            throws IOException
    {
        parent.close();
    }
}
