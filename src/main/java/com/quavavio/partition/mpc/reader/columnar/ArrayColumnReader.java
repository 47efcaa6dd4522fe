/*
 * Reads a column of msgpack arrays. The element reader is built for the element type over the same
 * unpacker and reads elements straight from the stream after the array header, so the holder first
 * decodes only the header and leaves the elements in place. getList decodes all elements into a
 * list kept until the next reset. getValue reads them one by one through the element reader into a
 * msgpack array Value.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class ArrayColumnReader
        extends AbstractColumnReader
{
    private final ArrayHolder holder;

    private class ArrayHolder
            extends ColumnValueHolder
    {
        private List<Object> value;
        private final ColumnValueType elementType;
        private final ColumnReader elementReader;
        private int elementSize;

        public ArrayHolder(ColumnValueType elementType)
        {
            this.elementType = elementType;
            this.elementReader = MPCColumnReader.createColumnReader(unpacker, this.elementType, false);
        }

        @Override
        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                value = null;
                elementSize = 0;
                // Only the header is consumed for an array, and the elementSize elements that
                // follow stay in the stream for the element reader.
                ValueType vt = unpacker.getNextFormat().getValueType();
                switch (vt) {
                    case ARRAY:
                        elementSize = unpacker.unpackArrayHeader();
                        break;
                    case NIL:
                        // Nil and every other type are skipped whole, which leaves elementSize 0
                        // and the value invalid.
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

        @Override
        public void reset()
        {
            super.reset();
            value = null;
        }

        public List<?> getOrElseUpdate()
                throws IOException
        {
            update();
            // The list is built once per row and then cached. It takes elementSize calls to
            // readItem on the element reader, for example three reads for [1, 2, 3].
            if (isValid && value == null) {
                value = new ArrayList<Object>(elementSize);
                for (int i = 0; i < elementSize; i++) {
                    value.add(readItem(elementReader, elementType));
                }
            }
            return value;
        }

        /**
         * Reads just the header, so the elements are still unread after this returns.
         */
        public int getOrElseUpdateHeader()
                throws IOException
        {
            update();
            return elementSize;
        }
    }

    public ArrayColumnReader(MessageUnpacker unpacker, ColumnValueType elementType)
    {
        super(unpacker);
        this.holder = new ArrayHolder(elementType);
    }

    @Override
    protected ArrayHolder current()
    {
        return holder;
    }

    @Override
    public List<?> getList()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    @Override
    public int elementSize()
            throws IOException
    {
        return holder.getOrElseUpdateHeader();
    }

    @Override
    public Value getValue()
            throws IOException
    {
        // isNull decodes the header, so inside the loop elementSize() returns the count already
        // read and does not read again.
        if (isNull()) {
            return ValueFactory.newNil();
        }
        ImmutableList.Builder<Value> builder = ImmutableList.builder();
        for(int i = 0; i < elementSize(); i++) {
            // Each element comes straight from the shared unpacker in order.
            // advance moves the element reader on, so it does not repeat the value it read last.
            current().elementReader.advance();
            builder.add(current().elementReader.getValue());
        }
        return ValueFactory.newArray(builder.build());
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        // The element reader is the only child, and it is shared by every row.
        return ImmutableList.of(holder.elementReader);
    }
}
