/*
 * Reads one column value per row as UTF-8 bytes, whatever its msgpack type. Strings and binaries
 * are taken as they are, arrays and maps become JSON text, and floats, integers, booleans and
 * extensions become their text form. The holder decodes the row once and caches the buffer, which
 * getByteArray(), getMemoryReference() and getValue() all share. A nil row is only marked invalid.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;
import org.msgpack.value.Variable;

public class StringColumnReader
        extends AbstractColumnReader
{
    private class StringHolder
            extends ColumnValueHolder
    {
        private MessageBuffer value;
        /**
         * Scratch value reused for every non-raw row instead of allocating one per unpack.
         */
        private Variable anyVal = new Variable();

        protected boolean update()
                throws IOException
        {
            // Reading only when the row is unread lets the three getters call update() freely
            // without consuming further items.
            if (!isRead) {
                MessageFormat nextFormat = unpacker.getNextFormat();
                ValueType valueType = nextFormat.getValueType();
                switch (valueType) {
                    case STRING:
                    case BINARY:
                        int raw = unpacker.unpackRawStringHeader();
                        // The header gives the payload length in bytes, and the payload stays a
                        // MessageBuffer rather than a String, so no character decoding happens
                        // here.
                        value = unpacker.readPayloadAsReference(raw);
                        break;
                    case NIL:
                        isValid = false;
                        unpacker.skipValue();
                        break;
                    case ARRAY:
                    case MAP:
                        unpacker.unpackValue(anyVal);
                        // Containers are flattened to their JSON text; for example, an array of 1
                        // and 2 becomes the bytes of [1,2].
                        value = MessageBuffer.wrap(anyVal.toJson().getBytes(MessagePack.UTF8));
                        break;
                    case FLOAT:
                        String s = "";
                        switch (nextFormat) {
                            case FLOAT32:
                                // FLOAT32 and FLOAT64 go through Float and Double respectively, so
                                // each keeps its own precision; for example, 1.5 becomes "1.5".
                                s = Float.toString(unpacker.unpackFloat());
                                break;
                            case FLOAT64:
                                s = Double.toString(unpacker.unpackDouble());
                                break;
                            default:
                                break;
                        }
                        value = MessageBuffer.wrap(s.getBytes(MessagePack.UTF8));
                        break;
                    // Because default sits with these cases, any other value type gets the same
                    // toString() rendering; for example, integer 42 becomes "42" and true becomes
                    // "true".
                    default:
                    case INTEGER:
                    case EXTENSION:
                    case BOOLEAN:
                        unpacker.unpackValue(anyVal);
                        value = MessageBuffer.wrap(anyVal.toString().getBytes(MessagePack.UTF8));
                        break;
                }
                isRead = true;
            }
            return isValid;
        }

        public MessageBuffer getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }

    private final StringHolder holder = new StringHolder();

    public StringColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    protected StringHolder current()
    {
        return holder;
    }

    @Override
    public byte[] getByteArray()
            throws IOException
    {
        // toByteArray() copies the buffer into a new array, whereas getMemoryReference() returns
        // the cached buffer itself.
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
        // isNull() is checked first, so a nil row yields msgpack nil rather than string bytes.
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            return ValueFactory.newString(getByteArray());
        }
    }
}
