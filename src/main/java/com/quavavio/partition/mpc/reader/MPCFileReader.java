/*
 * Base for MPC file readers. The constructor reads the header and each column's info from the
 * input, and subclasses open a column's byte range as a msgpack stream through openColumn and
 * build one map per row in next(). kvs is the key/value array behind each row's map. The static
 * factories return either the eager reader, which opens every column in its constructor, or the
 * lazy reader, which can be limited to named columns. close() closes the input, and both
 * subclasses close their column streams before calling it.
 */
package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.input.InputFile;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.msgpack.core.MessagePackException;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public abstract class MPCFileReader
        implements AutoCloseable {

    protected final InputFile input;
    protected final MPCFile.Header header;
    protected final ArrayList<MPCFile.ColumnInfo> columns;
    protected Value[] kvs;

    protected MPCFileReader(InputFile input)
            throws IOException, MessagePackException
    {
        this.input = input;

        // read headers
        ReadableByteChannel in = input.openChannel(0, input.size());
        // The header channel spans the whole file, from 0 to size, and is closed in finally even
        // when parsing throws.
        try {
            MPCFile.HeaderAndColumnInfo headerAndColumnInfo = MPCFile.readHeaderAndColumnInfo(in,  input.size());
            this.header = headerAndColumnInfo.getHeader();
            this.columns = headerAndColumnInfo.getColumnList();
        }
        finally {
            in.close();
        }

        // Even slots hold column-name keys set once here, and odd slots are overwritten by each
        // next(). With columns a and b the array is ["a", va, "b", vb].
        kvs = new Value[columns.size() * 2];  // maybe reusing k,v is not good?
        IntStream.range(0, columns.size()).forEach(i -> {
            kvs[i * 2] = ValueFactory.newString(columns.get(i).getName());
        });
    }

    public static MPCFileReader getEagerMPCFileReader(InputFile inputFile)
            throws MessagePackException, IOException
    {
        return new EagerMPCFileReader(inputFile);
    }

    public static MPCFileReader getLazyMPCFileReader(InputFile inputFile)
            throws MessagePackException, IOException
    {
        return new LazyMPCFileReader(inputFile);
    }

    public static MPCFileReader getLazyMPCFileReader(InputFile inputFile, List<String> columnNames)
            throws MessagePackException, IOException
    {
        return new LazyMPCFileReader(inputFile, columnNames);
    }

    public long getFileSize()
    {
        return input.size();
    }

    public List<MPCFile.ColumnInfo> getColumns()
    {
        return columns;
    }

    /**
     * Returns the raw bytes at the given position and length, with no decompression and no check
     * against column bounds.
     */
    public ReadableByteChannel bypassInitAndOpenRawBlockReader(long position, long len)
            throws IOException, MessagePackException
    {
        return input.openChannel(position, len);
    }

    /**
     * Opens a column's block, as a gzip member only when the header's block data says GZIP.
     */
    protected InputStream openColumn(MPCFile.ColumnInfo column)
            throws IOException
    {
        return MPCFile.openBlock(header.getBlockData(), Channels.newInputStream(input.openChannel(column.getOffset(), column.getSize())));
    }

    public abstract Value next()
            throws IOException, MessagePackException;

    /**
     * Lists every column in the file, in file order, as stored bytes, even when a lazy reader
     * keeps only some of them.
     */
    public List<byte[]> getColumnNames()
    {
        ImmutableList.Builder<byte[]> builder = ImmutableList.builder();
        columns.stream().forEach(column -> {
            builder.add(column.getName());
        });
        return builder.build();
    }

    @Override
    public void close()
            throws Exception, MessagePackException
    {
        if (input != null) {
            input.close();
        }
    }

}
