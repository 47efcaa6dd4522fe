/*
 * writeHeader packs the version, block data, metadata and block lengths into one msgpack array and
 * puts the magic and the array's byte length in front. readHeaderAndColumnInfo reads that back
 * from the channel in sequence. It checks the magic and length, then works out each block's offset
 * by summing lengths from the end of the header, and requires the total to equal the file size. It
 * then decodes block 0 through openBlock and reads one column name per remaining block. All
 * methods are static and keep no state between calls.
 */
package com.quavavio.partition.mpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

/**
 * The layout of an MPC file: a header, then block 0 holding the column names, then one block per
 * column in the same order. The header is the magic, a 4-byte length, and a msgpack array of
 * [version, block data, metadata or nil, block lengths].
 */
public final class MPCFile
{
    public static final byte[] BLOCK_MAGIC = {'M', 'P', 'C', 'B'};

    private MPCFile()
    {
    }

    public static byte[] writeHeader(byte[] magic, Packable blockData, Packable metadata, int version, long[] blockLengths)
            throws IOException
    {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        // The reader takes block data, metadata and lengths from indexes 1, 2 and 3 of this array,
        // so the order must stay.
        packer.packArrayHeader(4);
        packer.packInt(version);
        blockData.packTo(packer);
        if (metadata == null) {
            // nil keeps the array at four elements when no metadata is given.
            packer.packNil();
        }
        else {
            metadata.packTo(packer);
        }
        packer.packArrayHeader(blockLengths.length);
        for (long length : blockLengths) {
            packer.packLong(length);
        }
        byte[] body = packer.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream(magic.length + 4 + body.length);
        DataOutputStream data = new DataOutputStream(out);
        data.write(magic);
        // writeInt is big-endian, which matches ByteBuffer.getInt's default order in the reader.
        data.writeInt(body.length);
        data.write(body);
        data.flush();
        // Only the header is returned; the caller writes the blocks after it.
        return out.toByteArray();
    }

    /**
     * Reads the header and the column-name block from the start of the file.
     */
    public static HeaderAndColumnInfo readHeaderAndColumnInfo(ReadableByteChannel in, long fileSize)
            throws IOException
    {
        // The magic plus the 4-byte body length: 8 bytes.
        int prefix = BLOCK_MAGIC.length + 4;
        if (fileSize < prefix) {
            throw new IOException("Not an MPC file: too short");
        }
        // Reads from the channel's current position, which must be the start of the file.
        ByteBuffer start = readFully(in, prefix);
        if (!Arrays.equals(Arrays.copyOf(start.array(), BLOCK_MAGIC.length), BLOCK_MAGIC)) {
            throw new IOException("Not an MPC file: bad magic");
        }
        int bodyLength = start.getInt(BLOCK_MAGIC.length);
        // The sum is done in long, so a body length near Integer.MAX_VALUE cannot overflow past
        // the check.
        if (bodyLength < 0 || prefix + (long) bodyLength > fileSize) {
            throw new IOException("Not an MPC file: bad header length");
        }

        ArrayValue header = MessagePack.newDefaultUnpacker(readFully(in, bodyLength).array()).unpackValue().asArrayValue();
        SimpleBlockData blockData = SimpleBlockData.readFrom(header.get(1));
        ArrayValue lengths = header.get(3).asArrayValue();
        // For example, a 100-byte body puts block 0 at offset 108. Lengths [20, 50, 30] then give
        // offsets 108, 128 and 178 and a total of 208, which must equal fileSize.
        long offset = prefix + bodyLength;
        long[] offsets = new long[lengths.size()];
        long[] sizes = new long[lengths.size()];
        for (int i = 0; i < sizes.length; i++) {
            offsets[i] = offset;
            sizes[i] = lengths.get(i).asIntegerValue().toLong();
            offset += sizes[i];
        }
        // Block 0 must exist and fit in an int, because it is read into a single buffer.
        if (sizes.length == 0 || offset != fileSize || sizes[0] > Integer.MAX_VALUE) {
            throw new IOException("Not an MPC file: block lengths do not match the file size");
        }

        // The header reads left the channel at block 0's first byte.
        InputStream names = openBlock(blockData, new ByteArrayInputStream(readFully(in, (int) sizes[0]).array()));
        ArrayList<ColumnInfo> columns = new ArrayList<>(sizes.length - 1);
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(names)) {
            // One name is read for each column block. Names beyond that count are not read, and
            // too few make the unpacker fail.
            for (int i = 1; i < sizes.length; i++) {
                Value name = unpacker.unpackValue();
                // String and binary names keep their raw bytes; any other value is stored as its
                // JSON text in UTF-8.
                byte[] bytes = name.isRawValue() ? name.asRawValue().asByteArray() : name.toJson().getBytes(MessagePack.UTF8);
                columns.add(new ColumnInfo(bytes, offsets[i], sizes[i]));
            }
        }
        return new HeaderAndColumnInfo(new Header(blockData, header.get(2)), columns);
    }

    /**
     * Reads a block's bytes as msgpack: through gzip only when the block data says GZIP.
     */
    public static InputStream openBlock(SimpleBlockData blockData, InputStream in)
            throws IOException
    {
        return blockData.getCompressionCodec() == CompressionType.GZIP ? new GZIPInputStream(in) : in;
    }

    private static ByteBuffer readFully(ReadableByteChannel in, int length)
            throws IOException
    {
        // A read may return fewer bytes than asked or 0, so it loops until full. End of stream is
        // an error.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (in.read(buffer) < 0) {
                throw new IOException("Not an MPC file: unexpected end of file");
            }
        }
        // flip readies the buffer for reading from position 0.
        buffer.flip();
        return buffer;
    }

    public static class Header
    {
        private final SimpleBlockData blockData;
        private final Value metadata;

        Header(SimpleBlockData blockData, Value metadata)
        {
            this.blockData = blockData;
            this.metadata = metadata;
        }

        public SimpleBlockData getBlockData()
        {
            return blockData;
        }

        /**
         * The metadata the writer was given, nil if none.
         */
        public Value getMetadata()
        {
            return metadata;
        }
    }

    public static class ColumnInfo
    {
        private final byte[] name;
        private final long offset;
        private final long size;
        /**
         * volatile, so a flag set on one thread is seen by others.
         */
        private volatile boolean opened;

        ColumnInfo(byte[] name, long offset, long size)
        {
            this.name = name;
            this.offset = offset;
            this.size = size;
        }

        public byte[] getName()
        {
            return name;
        }

        public long getOffset()
        {
            return offset;
        }

        public long getSize()
        {
            return size;
        }

        public void setOpened()
        {
            opened = true;
        }

        public boolean isOpened()
        {
            return opened;
        }
    }

    public static class HeaderAndColumnInfo
    {
        private final Header header;
        private final ArrayList<ColumnInfo> columnList;

        HeaderAndColumnInfo(Header header, ArrayList<ColumnInfo> columnList)
        {
            this.header = header;
            this.columnList = columnList;
        }

        public Header getHeader()
        {
            return header;
        }

        public ArrayList<ColumnInfo> getColumnList()
        {
            return columnList;
        }
    }
}
