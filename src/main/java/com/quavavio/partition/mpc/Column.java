package com.quavavio.partition.mpc;

import com.quavavio.partition.mpc.writer.BlockBuilder;

import java.io.File;
import java.util.Comparator;

import org.msgpack.value.Value;

/**
 * A column being written: its name, its index in the sparse table, the number of values it holds,
 * and, once it is dense, its block file and builder.
 */
public class Column
{
    private final Value name;
    private final int index;
    private long counter;
    private File file;
    private BlockBuilder builder;

    public Column(Value name, int index)
    {
        this.name = name;
        this.index = index;
    }

    public Value getName()
    {
        return name;
    }

    public int getIndex()
    {
        return index;
    }

    public long getCounter()
    {
        return counter;
    }

    public void incrementCounter()
    {
        counter++;
    }

    public boolean builderIsSet()
    {
        return builder != null;
    }

    public void setBuilder(File file, BlockBuilder builder)
    {
        this.file = file;
        this.builder = builder;
    }

    public BlockBuilder getBuilder()
    {
        return builder;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Orders columns by the size of their block file, smallest first, then by index.
     */
    public static class FileSizeComparator
            implements Comparator<Column>
    {
        @Override
        public int compare(Column a, Column b)
        {
            int c = Long.compare(a.getFile().length(), b.getFile().length());
            return c != 0 ? c : Integer.compare(a.getIndex(), b.getIndex());
        }
    }
}
