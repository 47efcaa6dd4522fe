/*
 * Builds a columnar MessagePack file from map records: each add() routes a record's non-nil
 * entries either to a per-column dense block builder or, for columns seen too rarely so far, to a
 * shared sparse table, and promotes a column to its own block file once it becomes common enough.
 * finish() must run before output is read: it moves every remaining sparse column into a block,
 * nil-pads all blocks to the record count, sorts columns, prepends a block of column names and
 * builds the header. writeTo() or openInputStream() then emit the header followed by the block
 * files, and close() deletes the temporary files.
 */
package com.quavavio.partition.mpc.writer;

import com.quavavio.partition.io.buffer.BufferUtil;
import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.ColumnSet;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.MessagePackerFactory;
import com.quavavio.partition.mpc.Packable;
import com.quavavio.partition.mpc.SimpleBlockData;
import com.quavavio.partition.mpc.writer.sparse.SparseTableBuilder;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.msgpack.value.Value;

public class MPCFileWriter
        implements Closeable
{
    /**
     * Packed into the header by finish(); left null unless setMetadata() runs before that.
     */
    private Packable headerMetadata;
    private TempFileAllocator tempFileAllocator;
    private CompressionType compType;

    private MessagePackerFactory packerFactory;

    // Map column name -> files
    private ColumnSet columnSet;
    private SparseTableBuilder sparseRows;
    /**
     * Records added so far; doubles as the row index of the next record and as the length every
     * block is nil-padded to in finish().
     */
    private long recordCount;

    // To reuse
    private byte[] header;

    /**
     * Header length plus the length of every block file, fixed once by finish().
     */
    private long totalSize;

    /**
     * Filled by finish(): index 0 holds the column-name block, the rest hold column files in
     * comparator order.
     */
    private File[] blocks;

    /**
     * Decides the order of column blocks in the output; the shorter constructors pass
     * Column.FileSizeComparator.
     */
    private Comparator<Column> columnComparator;

    public MPCFileWriter(File tempFileDir)
            throws IOException
    {
        this(CompressionType.GZIP, tempFileDir);
    }

    public MPCFileWriter(TempFileAllocator tempFileAllocator)
            throws IOException
    {
        this(CompressionType.GZIP, tempFileAllocator);
    }

    public MPCFileWriter(CompressionType compType, File tempFileDir)
            throws IOException
    {
        this(compType, new TempFileAllocator(tempFileDir));
    }

    public MPCFileWriter(CompressionType compType, TempFileAllocator tempFileAllocator)
            throws IOException
    {
        this(compType, tempFileAllocator, new Column.FileSizeComparator());
    }

    public MPCFileWriter(
            CompressionType compType,
            TempFileAllocator tempFileAllocator,
            Comparator<Column> columnComparator)
            throws IOException
    {
        this.compType = Preconditions.checkNotNull(compType, "compType is null");
        this.tempFileAllocator = Preconditions.checkNotNull(tempFileAllocator, "tempFileAllocator is null");
        this.columnComparator = Preconditions.checkNotNull(columnComparator, "columnComparator is null");

        // The factory takes compType, so every block opened through openBlockBuilder uses the same
        // compression that finish() records in SimpleBlockData.
        this.packerFactory = new MessagePackerFactory(compType);
        this.columnSet = createColumnSet();
        this.sparseRows = createSparseTableBuilder();
        this.recordCount = 0;
    }

    /**
     * Overridable hook; the default creates the sparse table's temp file at construction time
     * through the allocator.
     */
    protected SparseTableBuilder createSparseTableBuilder()
            throws IOException
    {
        return new SparseTableBuilder(createTempFile("sparse-vector-"));
    }

    protected ColumnSet createColumnSet()
    {
        return new ColumnSet();
    }

    public void setMetadata(Packable metadata)
    {
        this.headerMetadata = metadata;
    }

    private BlockBuilder openBlockBuilder(File file)
            throws IOException
    {
        return new BlockBuilder(packerFactory.openFile(file));
    }

    /**
     * Expects value to be a map; each key selects a column through columnSet and each value
     * becomes that column's entry for the row recordCount.
     */
    public void add(Value value)
            throws IOException
    {
        long recordIndex = recordCount;

        Value[] pairs = value.asMapValue().getKeyValueArray();

        List<Column> newColumns = new ArrayList<>(pairs.length / 2);
        List<Column> sparseColumns = new ArrayList<>(pairs.length / 2);

        for (int i = 0; i < pairs.length; i += 2) {
            Value key = pairs[i];
            Value elemValue = pairs[i + 1];
            // Nil values are dropped, and a column already listed in newColumns is skipped, so
            // when get returns the same column for a repeated key only its first non-nil value is
            // stored.
            Column column = columnSet.get(key);

            // If null value or already set
            if (!elemValue.isNilValue() && !newColumns.contains(column)) {
                newColumns.add(column);

                if (column.builderIsSet()) {
                    // Fill values into block
                    column.getBuilder().add(recordIndex, elemValue);
                }
                else {
                    // Sparse entries are keyed by row and column index so extractToDenseBlock can
                    // later pull out one column's rows.
                    sparseRows.add(recordIndex, column.getIndex(), elemValue);
                    sparseColumns.add(column);
                }

                column.incrementCounter();
            }
        }
        recordCount += 1;

        for (Column column : sparseColumns) {
            long numRows = column.getCounter();
            long threshold = 100;
            double maxRatio = 0.3;
            // Promotion needs more than 100 non-nil values and a share above 30% of records: 150
            // values over 400 records (0.375) moves the column to a dense block, 101 over 400
            // (0.25) keeps it sparse. Only columns stored sparsely in this record are checked.
            if (numRows > threshold && (double) numRows / recordCount > maxRatio) {
                extractToDenseBlock(column);
            }
        }
    }

    private static class SparseToDenseCallback
            implements SparseTableBuilder.ExtractCallback
    {
        private BlockBuilder builder;

        public SparseToDenseCallback(BlockBuilder builder)
        {
            this.builder = builder;
        }

        @Override
        public void call(long rowIndex, Value value)
                throws IOException
        {
            builder.add(rowIndex, value);
        }
    }

    /**
     * Gives the column its own temp block file and replays its sparse entries into it; afterwards
     * builderIsSet() is true, so add() writes that column directly.
     */
    private void extractToDenseBlock(Column column)
            throws IOException
    {
        if (sparseRows == null) {
            // We have to check if sparseRows != null to support finish() -> close() call patterns
            throw new IllegalStateException("ColumnarFileBuilder already finish()ed or close()ed");
        }
        File blockFile = createTempFile("column-block-");
        try {
            BlockBuilder builder = openBlockBuilder(blockFile);
            column.setBuilder(blockFile, builder);
            blockFile = null;  // ownership moved here

            sparseRows.extract(column.getIndex(), new SparseToDenseCallback(builder));
        }
        finally {
            // Reached with a non-null file only when opening the builder or attaching it to the
            // column fails, so the file is not left behind.
            if (blockFile != null) {
                blockFile.delete();
            }
        }
    }

    public void finish()
            throws IOException
    {
        // Dense columns first get nil entries up to recordCount and are closed, so their files are
        // complete before their sizes are read below.
        for (Column column : columnSet) {
            if (column.builderIsSet()) {
                column.getBuilder().fillNil(recordCount);
                column.getBuilder().close();
            }
        }

        // Build columns
        for (Column column : columnSet) {
            // Columns never promoted are converted now; extractToDenseBlock still needs the sparse
            // table, which is why it is closed only after this loop.
            if (!column.builderIsSet()) {
                // Extract sparse vector
                extractToDenseBlock(column);
                column.getBuilder().fillNil(recordCount);
                column.getBuilder().close();
            }
        }
        sparseRows.close();
        // Nulling marks the writer as finished for extractToDenseBlock and stops close() from
        // closing the table again.
        sparseRows = null;

        Column[] columns = columnSet.toArray();
        // Sorting fixes both the order of names in the name block and the order of column files,
        // so name i belongs to blocks[i + 1].
        Arrays.sort(columns, columnComparator);

        blocks = new File[1 + columns.length];

        blocks[0] = buildColumnNameBlock(columns);

        {  // copy sorted file list
            int p = 0;
            for (Column column : columns) {
                blocks[p + 1] = column.getFile();
                p++;
            }
        }

        this.totalSize = 0L;
        long[] blockLengths = new long[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            long s = blocks[i].length();
            blockLengths[i] = s;
            this.totalSize += s;
        }

        Packable blockData = new SimpleBlockData(compType);

        // The header records each block's length in output order, and its own length is added to
        // totalSize afterwards.
        this.header = MPCFile.writeHeader(MPCFile.BLOCK_MAGIC, blockData, headerMetadata, 0, blockLengths);

        this.totalSize += header.length;  // length of HEADER + metadata
    }

    /**
     * Writes each column name as a row whose index is the column's position in the sorted array;
     * the builder is closed even if an add fails.
     */
    private File buildColumnNameBlock(Column[] columns)
            throws IOException
    {
        File blockFile = createTempFile("column-block-");
        {
            BlockBuilder builder = openBlockBuilder(blockFile);
            try {
                long idx = 0;
                for (Column c : columns) {
                    builder.add(idx, c.getName());
                    idx++;
                }
            }
            finally {
                builder.close();
            }
        }
        return blockFile;
    }

    public long getFileSize()
    {
        if (header == null) {
            throw new IllegalStateException("finish() must be called before getFileSize()");
        }
        return totalSize;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    /**
     * @return approximate file size
     */
    public long getEstimatedFileSize()
    {
        // Before finish() this counts only dense block files plus a fixed 16 bytes, so values
        // still held in the sparse table and the name block are not included.
        if (header != null) {
            return getFileSize();
        }

        long size = 0;
        for (Column column : columnSet) {
            if (column.builderIsSet()) {
                size += column.getFile().length();
            }
        }
        return size + 16;  // 16 must be enough for metadata and checksum
    }

    public void writeTo(WritableByteChannel channel)
            throws IOException
    {
        if (header == null) {
            throw new IllegalStateException("finish() must be called before writeTo()");
        }
        // Output layout is the header followed by each block file in blocks order, matching the
        // lengths written into the header.
        channel.write(ByteBuffer.wrap(header));
        for (File file : blocks) {
            BufferUtil.transferFile(file, channel);
        }
    }

    public InputStream openInputStream()
            throws IOException
    {
        if (header == null) {
            throw new IllegalStateException("finish() must be called before openInputStream()");
        }
        return new SequenceInputStream(new InputStreamEnumeration());
    }

    private class InputStreamEnumeration
            implements Enumeration<InputStream>
    {
        private int index = 0;

        @Override
        public boolean hasMoreElements()
        {
            // One element more than blocks for the header, which is element 0.
            return index < blocks.length + 1;
        }

        @Override
        public InputStream nextElement()
        {
            InputStream in;
            try {
                if (index == 0) {
                    in = new ByteArrayInputStream(header);
                }
                else {
                    in = Files.newInputStream(blocks[index - 1].toPath());
                }
            }
            catch (IOException e) {
                // Enumeration cannot throw checked exceptions, so a failure to open a block file
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
            index++;
            return in;
        }
    }

    public byte[] getHeader()
    {
        if (this.header == null) {
            return null;
        }
        // Returns a copy so callers cannot alter the header that writeTo() emits.
        return Arrays.copyOf(header, header.length);
    }

    public File[] getBlocks()
    {
        if (this.blocks == null) {
            return null;
        }
        return Arrays.copyOf(blocks, blocks.length);
    }

    @Override
    public void close()
            throws IOException
    {
        // Deletes the file of each column that has a builder and the name block, and closes an
        // unfinished sparse table; files returned by getBlocks() are gone afterwards.
        for (Column column : columnSet) {
            if (column.builderIsSet()) {
                column.getBuilder().close();
                column.getFile().delete();
            }
        }

        if (blocks != null) {
            if (blocks[0] != null) {
                blocks[0].delete();
            }
        }

        if (sparseRows != null) {
            sparseRows.close();
            sparseRows = null;
        }
    }

    private File createTempFile(String prefix)
            throws IOException
    {
        return tempFileAllocator.allocate(prefix, ".tmp");
    }
}
