/*
 * Appends MessagePack values to a temp file through one packer and streams them back in write
 * order through readers. openReader() flushes the packer and the file stream first, so a reader
 * opened now sees every value written so far; each Reader opens its own stream from the start of
 * the file. close() closes the packer and deletes the file, while readers must be closed
 * separately.
 */
package com.quavavio.partition.mpc.writer.sparse;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * MappedValueVector is a storage for accumolating values by writing to an intermediate file and reading
 * them sequentialy later. This is useful for storing a large number of records while not consuming the JVM heap.
 */
public class MappedValueVector
        implements Closeable
{
    private final File tempfile;
    private final OutputStream out;
    private final MessagePacker packer;

    public class Reader
    {
        private final MessageUnpacker unpacker;

        public Reader()
                throws IOException
        {
            this.unpacker = MessagePack.newDefaultUnpacker(Files.newInputStream(tempfile.toPath()));
        }

        /**
         * Throws EOFException instead of returning null once all values flushed before
         * openReader() have been read.
         */
        public Value read()
                throws IOException
        {
            if (unpacker.hasNext()) {
                return unpacker.unpackValue();
            }
            else {
                throw new EOFException("No more data");
            }
        }

        /**
         * Advances past one value without building a Value, so a caller can move to a later
         * position.
         */
        public void skip()
                throws IOException
        {
            if (unpacker.hasNext()) {
                unpacker.skipValue();
            }
            else {
                throw new EOFException("No more data to skip");
            }
        }

        public void close()
                throws IOException
        {
            unpacker.close();
        }
    }

    public MappedValueVector(File tempfile)
            throws IOException
    {
        this.tempfile = tempfile;
        this.out = Files.newOutputStream(tempfile.toPath());
        this.packer = MessagePack.newDefaultPacker(this.out);
    }

    public void write(Value value)
            throws IOException
    {
        packer.packValue(value);
    }

    public Reader openReader()
            throws IOException
    {
        // Both flushes are needed: the packer buffers internally and the reader opens a separate
        // stream on the same file.
        packer.flush();
        out.flush();
        return new Reader();
    }

    @Override
    public void close()
            throws IOException
    {
        packer.close();
        tempfile.delete();
    }
}
