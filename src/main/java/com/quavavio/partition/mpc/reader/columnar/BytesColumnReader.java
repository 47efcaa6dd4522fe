/*
 * Reads a column of byte payloads. It takes msgpack strings and binaries alike as raw bytes and
 * treats nil or other types as null. getMemoryReference returns the payload buffer, and
 * getByteArray converts it to a byte array.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class BytesColumnReader
        extends AbstractColumnReader
{
    private class BytesHolder
            extends ColumnValueHolder
    {
        private MessageBuffer value;

        @Override
        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType vt = unpacker.getNextFormat().getValueType();
                switch (vt) {
                case STRING:
                case BINARY: {
                    // Strings share this path, so a string's bytes are read as a payload of len
                    // bytes, and getValue returns them as a binary Value, not a string.
                    int len = unpacker.unpackBinaryHeader();
                    value = unpacker.readPayloadAsReference(len);
                    break;
                }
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

        public MessageBuffer getOrElseUpdate()
                throws IOException
        {
            // After a nil or another type, value is not cleared here and may hold an earlier row's
            // buffer, so check isNull first.
            update();
            return value;
        }
    }

    private final BytesHolder holder = new BytesHolder();

    public BytesColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected BytesHolder current()
    {
        return holder;
    }

    @Override
    public byte[] getByteArray()
            throws IOException
    {
        return holder.getOrElseUpdate().toByteArray();
    }

    @Override
    public MessageBuffer getMemoryReference()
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
        return ValueFactory.newBinary(getByteArray());
    }
}
