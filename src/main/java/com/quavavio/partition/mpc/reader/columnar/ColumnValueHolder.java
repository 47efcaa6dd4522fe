package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Holds the current value of a column reader: update() decodes it once per row and tells whether
 * it is valid (not nil and convertible), reset() readies the holder for the next row.
 */
public abstract class ColumnValueHolder
{
    protected boolean isRead = false;
    protected boolean isValid = true;

    protected abstract boolean update()
            throws IOException;

    public boolean isRead()
    {
        return isRead;
    }

    public void reset()
    {
        isRead = false;
        isValid = true;
    }

    public void close()
    {
    }

    /**
     * Reads the next element, key or value through its reader as a Java value, null for nil.
     */
    protected Object readItem(ColumnReader reader, ColumnValueType type)
            throws IOException
    {
        reader.advance();
        if (reader.isNull()) {
            return null;
        }
        switch (type.getKind()) {
            case BOOLEAN:
                return reader.getBoolean();
            case LONG:
                return reader.getLong();
            case DOUBLE:
                return reader.getDouble();
            case STRING:
                return new String(reader.getByteArray(), StandardCharsets.UTF_8);
            case BYTES:
                return reader.getByteArray();
            case ARRAY:
                return reader.getList();
            case MAP:
                return reader.getMap();
            default:
                return null;
        }
    }
}
