package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.input.InputFile;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

/**
 * Reads every column up front: one msgpack stream per column, each opened over that column's byte
 * range of the input.
 */
class EagerMPCFileReader extends MPCFileReader {

    private final List<MessageUnpacker> columnReader;

    public EagerMPCFileReader(InputFile input) throws IOException, MessagePackException {
        super(input);
        ImmutableList.Builder<MessageUnpacker> builder = ImmutableList.builder();
        for (MPCFile.ColumnInfo column : columns) {
            // Each column is a separate block at its own offset, so it gets its own channel
            // and decompressor.
            builder.add(MessagePack.newDefaultUnpacker(openColumn(column)));
        }
        columnReader = builder.build();
    }

    @Override
    public Value next()
            throws IOException, MessagePackException
    {
        // check each column
        for (int to = 0; to < columns.size(); to++) {

            MessageUnpacker p = columnReader.get(to);
            if (!p.hasNext()) {
                // If one of the columns reaches the end, there is no more row to read.
                return null;
            }
            // Only odd slots hold values; even slots keep the column names set by the base
            // constructor.
            kvs[to * 2 + 1] = p.unpackValue();
        }
        // A file with no columns yields no rows rather than an endless stream of empty maps.
        if (kvs.length == 0) {
            return null;
        }
        // The same kvs array is refilled on every call, so the map must be consumed before the
        // next call.
        return ValueFactory.newMap(kvs);
    }

    @Override
    public void close()
            throws Exception, MessagePackException
    {
        // Close all columns
        IOException error = null;
        // Every unpacker is closed even if one fails; only the last IOException is rethrown.
        for(MessageUnpacker p: this.columnReader) {
            try {
                p.close();
            } catch(IOException e) {
                error = e;
            }
        }

        // Close input file, before any unpacker error is rethrown, so it is closed either way.
        super.close();

        if(error != null) {
            throw error;
        }
    }
}
