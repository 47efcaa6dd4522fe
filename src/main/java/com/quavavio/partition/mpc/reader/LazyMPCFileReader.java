/*
 * Reads an MPC file row by row, opening a column's stream only when its reader first asks for it,
 * and can keep only named columns. The constructor wraps each kept column in a
 * LazyValueColumnReader whose ColumnOpener opens that column's block through the base class's
 * openColumn. next() moves every column reader forward one value and writes it into the odd slots
 * of the shared kvs array; the even slots hold the column names. close() closes every column
 * reader before the input file.
 */
package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.columnar.LazyValueColumnReader;
import com.quavavio.partition.mpc.reader.input.InputFile;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

class LazyMPCFileReader extends MPCFileReader {

    private List<LazyValueColumnReader> columnReader;

    public LazyMPCFileReader(InputFile input) throws IOException {
        this(input, null);
    }

    public LazyMPCFileReader(InputFile input, List<String> columnNames) throws IOException {
        super(input);
        ImmutableList.Builder<LazyValueColumnReader> builder = ImmutableList.builder();
        // A null or empty name list keeps every column, and the key slots set by the base
        // constructor stay as they are, since they already cover all columns in file order.
        if(columnNames == null || columnNames.isEmpty()) {
            columns.stream().forEach(column -> {
                builder.add(new LazyValueColumnReader(new ColumnOpener(column)));
            });
        } else {

            // Kept columns follow the file's column order, not the order of columnNames. A
            // requested name missing from the file is dropped, and a repeated requested name still
            // yields one column because the filter runs over the file's columns. Names are
            // compared after decoding the stored bytes as UTF-8.
            List<String> _columnNames = new ArrayList<>();
            columns.stream().filter(column -> {
                String name = new String(column.getName(), StandardCharsets.UTF_8);
                return columnNames.contains(name);
            }).forEach(column -> {
                _columnNames.add(new String(column.getName(), StandardCharsets.UTF_8));
                builder.add(new LazyValueColumnReader(new ColumnOpener(column)));
            });

            // kvs is rebuilt because the base constructor sized it for all columns. With a and c
            // kept out of a, b, c it becomes ["a", value, "c", value], four slots.
            kvs = new Value[_columnNames.size() * 2];
            IntStream.range(0, _columnNames.size()).forEach(i -> {
                kvs[i * 2] = ValueFactory.newString(_columnNames.get(i));
            });
        }
        columnReader = builder.build();
    }

    @Override
    public Value next()
            throws IOException
    {
        // check each column
        for (int to = 0; to < columnReader.size(); to++) {
            // All readers step forward once per call. As soon as one reports no value, null ends
            // the rows, and values already written for earlier columns in this pass go unused.
            LazyValueColumnReader columnReader = this.columnReader.get(to);
            columnReader.advance(); // load a value
            if (!columnReader.hasNext()) { // check if a value exists
                return null;
            }
            kvs[to * 2 + 1] = columnReader.getValue();
        }
        // With no kept columns the loop does nothing and kvs is empty, so this yields null instead
        // of an empty map.
        if (kvs.length == 0) {
            return null;
        }
        return ValueFactory.newMap(kvs);
    }

    /**
     * Defers opening the stream for a column until the lazy reader asks for it.
     */
    private class ColumnOpener implements LazyValueColumnReader.LazyOpener {

        private MPCFile.ColumnInfo column;

        public ColumnOpener(MPCFile.ColumnInfo column) {
            this.column = column;
        }

        @Override
        public MessageUnpacker open() throws IOException {
            // The ColumnInfo given here is an entry of the base class's columns list, so the mark
            // is made on the same object that getColumns returns.
            column.setOpened();
            return MessagePack.newDefaultUnpacker(openColumn(column));
        }
    }

    @Override
    public void close()
            throws Exception
    {
        // Close all columns, even if one fails; only the last IOException is rethrown.
        IOException error = null;
        for(LazyValueColumnReader p: this.columnReader) {
            try {
                p.close();
            } catch(IOException e) {
                error = e;
            }
        }

        // Close input file;
        super.close();

        // The column error is rethrown only after super.close() has closed the input, so the file
        // is released either way.
        if(error != null) {
            throw error;
        }
    }

}
