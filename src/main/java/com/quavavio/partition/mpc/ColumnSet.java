package com.quavavio.partition.mpc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.msgpack.value.Value;

/**
 * The columns of a file being written, by name, in the order they were first seen.
 */
public class ColumnSet
        implements Iterable<Column>
{
    private final Map<Value, Column> columns = new LinkedHashMap<>();

    /**
     * Returns the column of this name, adding it with the next index if it is new.
     */
    public Column get(Value key)
    {
        return columns.computeIfAbsent(key, name -> new Column(name, columns.size()));
    }

    @Override
    public Iterator<Column> iterator()
    {
        return columns.values().iterator();
    }

    public Column[] toArray()
    {
        return columns.values().toArray(new Column[0]);
    }
}
