/*
 * Reads one msgpack map per row and returns it as a Java map, as its entry count, or as a msgpack
 * map value. One MapHolder caches the header and the built map for the current row. update() reads
 * the header once. getMap() then pulls one key and then one value at a time from two child readers
 * that share this reader's unpacker. Anything other than a map, including nil, is skipped and
 * marks the row invalid.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

/**
 * Reads msgpack-java ValueType.MAP values as Map. elementSize() returns number of entries.
 * <p/>
 * This class has the two child readers: KEY and VALUE reader.
 */
public class MapColumnReader
        extends AbstractColumnReader
{
    /**
     * Per-row state, created once and reused; reset() clears the cached map along with the
     * inherited state.
     */
    private final MapHolder holder;

    private class MapHolder
            extends ColumnValueHolder
    {
        private Map<Object, Object> mapValue;
        private final ColumnValueType keyType;
        private final ColumnValueType valueType;
        private final ColumnReader keyReader;
        private final ColumnReader valueReader;
        private int elementSize;

        public MapHolder(ColumnValueType keyType, ColumnValueType valueType)
        {
            this.keyType = keyType;
            this.valueType = valueType;
            // Both child readers decode from the same unpacker as this reader, so entries must be
            // consumed strictly as key then value, in stream order.
            this.keyReader = MPCColumnReader.createColumnReader(unpacker, keyType, false);
            this.valueReader = MPCColumnReader.createColumnReader(unpacker, valueType, false);
        }

        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                this.elementSize = 0;
                // This local valueType is the msgpack type of the next item, and it hides the
                // field of the same name.
                ValueType valueType = unpacker.getNextFormat().getValueType();
                switch (valueType) {
                    case MAP:
                        // Only the header is read here; the entries stay in the stream until
                        // getMap() or getValue() consumes them through the child readers.
                        this.elementSize = unpacker.unpackMapHeader();
                        break;
                    case NIL:
                        isValid = false;
                        unpacker.skipValue();
                        break;
                    default:
                        isValid = false;
                        unpacker.skipValue();
                }
                // Marking the row read makes repeated calls, such as elementSize() in the
                // getValue() loop, return the cached result instead of reading another header.
                isRead = true;
            }
            return isValid;
        }

        public void reset()
        {
            super.reset();
            mapValue = null;
        }

        public Map<?, ?> getOrElseUpdate()
                throws IOException
        {
            update();

            // The map is built only once per row and later calls return the cached one; an invalid
            // row leaves mapValue untouched.
            if (isValid && mapValue == null) {
                mapValue = new HashMap<>(elementSize);
                for (int i = 0; i < elementSize; ++i) {
                    Object key = readItem(keyReader, keyType);
                    // The value is read even when the key is null, so the next pair still starts
                    // at a key.
                    Object value = readItem(valueReader, valueType);
                    // Ignore null keys for Map
                    if (key != null) {
                        // A later duplicate key replaces the earlier value.
                        mapValue.put(key, value);
                    }
                }
            }

            return mapValue;
        }

        public int getOrElseUpdateHeader()
                throws IOException
        {
            update();
            // For a nil or non-map row this is 0, because update() clears elementSize before
            // checking the type.
            return elementSize;
        }
    }

    public MapColumnReader(MessageUnpacker unpacker, ColumnValueType keyType, ColumnValueType valueType)
    {
        super(unpacker);
        // The holder is built after super(unpacker), so its child readers get the unpacker that
        // has already been assigned.
        this.holder = new MapHolder(keyType, valueType);
    }

    protected MapHolder current()
    {
        return holder;
    }

    @Override
    public Map<?, ?> getMap()
            throws IOException
    {
        return this.holder.getOrElseUpdate();
    }

    @Override
    public int elementSize()
            throws IOException
    {
        return this.holder.getOrElseUpdateHeader();
    }

    @Override
    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            // ImmutableMap.Builder rejects duplicate keys when build() runs, whereas getMap()
            // keeps the last value for a repeated key.
            ImmutableMap.Builder builder = ImmutableMap.builder();
            for (int i = 0; i < elementSize(); ++i) {
                // Each child reader moves on just before its read, so neither repeats its last item
                // and the key is read before the value reader can consume it.
                current().keyReader.advance();
                Value key = current().keyReader.getValue();
                current().valueReader.advance();
                builder.put(key, current().valueReader.getValue());
            }
            return ValueFactory.newMap(builder.build());
        }
    }

    @Override public List<ColumnReader> getChildren()
    {
        return ImmutableList.of(holder.keyReader, holder.valueReader);
    }
}
