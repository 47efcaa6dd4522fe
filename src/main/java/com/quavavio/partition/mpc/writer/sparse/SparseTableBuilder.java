package com.quavavio.partition.mpc.writer.sparse;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.msgpack.value.Value;

/**
 * Holds the values of columns that are still sparse: the values go to a file in the order they
 * are added, and for each one the column index and the row step since the previous value are
 * kept in memory.
 */
public class SparseTableBuilder
        implements Closeable
{
    public interface ExtractCallback
    {
        void call(long rowIndex, Value value)
                throws IOException;
    }

    private final MappedValueVector values;
    private final PositiveIntVector columnIndexes = new PositiveIntVector();
    private final PositiveIntVector rowSteps = new PositiveIntVector();
    private long lastRowIndex;

    public SparseTableBuilder(File tempFile)
            throws IOException
    {
        this.values = new MappedValueVector(tempFile);
    }

    /**
     * Rows must be added in increasing order.
     */
    public void add(long rowIndex, int columnIndex, Value value)
            throws IOException
    {
        values.write(value);
        columnIndexes.add(columnIndex);
        rowSteps.add(Math.toIntExact(rowIndex - lastRowIndex));
        lastRowIndex = rowIndex;
    }

    /**
     * Calls back with each value of the column, in row order.
     */
    public void extract(int columnIndex, ExtractCallback callback)
            throws IOException
    {
        MappedValueVector.Reader reader = values.openReader();
        try {
            PositiveIntVector.Iterator columns = columnIndexes.iterator();
            PositiveIntVector.Iterator steps = rowSteps.iterator();
            long rowIndex = 0;
            while (columns.hasNext()) {
                rowIndex += steps.next();
                if (columns.next() == columnIndex) {
                    callback.call(rowIndex, reader.read());
                }
                else {
                    reader.skip();
                }
            }
        }
        finally {
            reader.close();
        }
    }

    @Override
    public void close()
            throws IOException
    {
        values.close();
        columnIndexes.release();
        rowSteps.release();
    }
}
