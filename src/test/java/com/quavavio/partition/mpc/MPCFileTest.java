/*
 * Tests a columnar msgpack file format: records are msgpack maps, the writer splits them into one
 * column per key, and eager or lazy readers rebuild the rows, filling nil for any key a row lacks.
 * The writer needs a fixed order of calls: add every record, optionally set metadata, finish, then
 * ask for the size, write the bytes or open a stream; closing it removes its temporary files. The
 * tests also read the header and column index directly and open single column blocks raw to check
 * their contents. The map and write helpers are shared with other test classes.
 */
package com.quavavio.partition.mpc;

import com.quavavio.partition.mpc.reader.MPCFileReader;
import com.quavavio.partition.mpc.reader.input.LocalInputFile;
import com.quavavio.partition.mpc.reader.input.SharedLocalInputFile;
import com.quavavio.partition.mpc.writer.MPCFileWriter;
import com.quavavio.partition.mpc.writer.TempFileAllocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MPCFileTest
{
    @TempDir
    Path tmp;

    /**
     * A msgpack map from alternating keys and Java values; null gives nil.
     */
    public static Value map(Object... keysAndValues)
    {
        // Keys and values are converted alike: a Value passes through unchanged so nested maps and
        // arrays can be built, a Double becomes a float, and any other Number becomes an integer
        // via longValue, so 3 gives integer 3.
        Value[] kvs = new Value[keysAndValues.length];
        for (int i = 0; i < kvs.length; i++) {
            Object o = keysAndValues[i];
            kvs[i] = o == null ? ValueFactory.newNil()
                    : o instanceof Value ? (Value) o
                    : o instanceof String ? ValueFactory.newString((String) o)
                    : o instanceof Boolean ? ValueFactory.newBoolean((Boolean) o)
                    : o instanceof Double ? ValueFactory.newFloat((Double) o)
                    : ValueFactory.newInteger(((Number) o).longValue());
        }
        return ValueFactory.newMap(kvs);
    }

    /**
     * Writes the records to a new file and returns it.
     */
    public static File write(Path dir, CompressionType type, Value... records)
            throws IOException
    {
        // The output name is always data.mpc, so a second call on the same directory would replace
        // the first file.
        File file = dir.resolve("data.mpc").toFile();
        // The writer keeps its temporary files under dir/tmp; both resources close after writeTo
        // has finished.
        try (MPCFileWriter writer = new MPCFileWriter(type, dir.resolve("tmp").toFile());
                FileOutputStream out = new FileOutputStream(file)) {
            for (Value record : records) {
                writer.add(record);
            }
            writer.finish();
            writer.writeTo(out.getChannel());
        }
        return file;
    }

    /**
     * Each row has a different key set, so every column has gaps: a is missing from row 3, b is
     * nil in row 3 and absent from row 2, and c appears only in row 3.
     */
    private static final Value[] RECORDS = {
            map("a", 1, "b", "x"),
            map("a", 2),
            map("b", null, "c", true),
    };

    private static List<Map<Value, Value>> readAll(MPCFileReader reader)
            throws IOException
    {
        List<Map<Value, Value>> rows = new ArrayList<>();
        // next returns null once the rows are exhausted, which ends the loop.
        for (Value row = reader.next(); row != null; row = reader.next()) {
            rows.add(row.asMapValue().map());
        }
        return rows;
    }

    @Test
    public void writeMovesDenseColumnsAndLaysOutTheFile()
            throws Exception
    {
        File tempDir = tmp.resolve("tmp").toFile();
        ColumnSet[] columns = new ColumnSet[1];
        // The anonymous subclass captures the ColumnSet the writer creates, so the test can look
        // at column state after every add; a one-slot array is used because the inner class can
        // only capture effectively final locals.
        MPCFileWriter writer = new MPCFileWriter(CompressionType.GZIP, new TempFileAllocator(tempDir)) {
            @Override
            protected ColumnSet createColumnSet()
            {
                return columns[0] = super.createColumnSet();
            }
        };
        // 150 rows: dense appears in every row, rare only in rows 0, 50 and 100.
        for (int i = 0; i < 150; i++) {
            writer.add(i % 50 == 0 ? map("dense", i, "rare", "r" + i) : map("dense", i));
            Column dense = columns[0].get(ValueFactory.newString("dense"));
            // The dense column's builder is unset for rows 0 to 99 and set from row 100 on; rare,
            // with only three values, never gets one.
            assertEquals(i >= 100, dense.builderIsSet(), "row " + i);
        }
        assertFalse(columns[0].get(ValueFactory.newString("rare")).builderIsSet());
        writer.setMetadata(packer -> packer.packString("meta"));
        writer.finish();

        assertEquals(150, writer.getRecordCount());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        writer.writeTo(Channels.newChannel(written));
        // getFileSize matches the bytes really written, and openInputStream yields the same bytes
        // again, so the finished output can be read more than once.
        assertEquals(writer.getFileSize(), written.size());
        try (InputStream in = writer.openInputStream()) {
            assertArrayEquals(written.toByteArray(), in.readAllBytes());
        }
        writer.close();
        // Closing the writer leaves the temporary directory empty.
        assertEquals(0, tempDir.list().length);

        File file = tmp.resolve("big.mpc").toFile();
        Files.write(file.toPath(), written.toByteArray());
        try (MPCFileReader reader = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            List<Map<Value, Value>> rows = readAll(reader);
            assertEquals(150, rows.size());
            // Row 50 carries the rare value; row 51 lacks it and is read back with rare as nil.
            assertEquals(map("dense", 50, "rare", "r50").asMapValue().map(), rows.get(50));
            assertEquals(map("dense", 51, "rare", null).asMapValue().map(), rows.get(51));
        }
    }

    @Test
    public void uncompressedFileHasPlainBlocks()
            throws Exception
    {
        File file = write(tmp, CompressionType.NONE, RECORDS);
        MPCFile.HeaderAndColumnInfo info;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // The header and column index are read from a channel, given the total file length.
            info = MPCFile.readHeaderAndColumnInfo(Channels.newChannel(in), file.length());
        }
        assertEquals(CompressionType.NONE, info.getHeader().getBlockData().getCompressionCodec());
        // Column names are byte arrays; they are sorted because the test makes no claim about
        // their stored order.
        assertEquals(Arrays.asList("a", "b", "c"), info.getColumnList().stream().map(c -> new String(c.getName())).sorted().collect(Collectors.toList()));

        MPCFile.ColumnInfo a = info.getColumnList().stream().filter(c -> new String(c.getName()).equals("a")).findFirst().get();
        // Reading the raw block skips reader initialisation; with no compression the block is
        // plain msgpack, one value per row, so column a holds 1, 2 and nil for the row that lacks
        // it.
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new SharedLocalInputFile(file));
                MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(Channels.newInputStream(reader.bypassInitAndOpenRawBlockReader(a.getOffset(), a.getSize())))) {
            assertEquals(1, unpacker.unpackInt());
            assertEquals(2, unpacker.unpackInt());
            assertTrue(unpacker.tryUnpackNil());
            assertFalse(unpacker.hasNext());
        }

        // A separate directory is needed because write always names its output data.mpc.
        File gzip = write(Files.createDirectory(tmp.resolve("gzip")), CompressionType.GZIP, RECORDS);
        try (MPCFileReader expected = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(gzip));
                MPCFileReader eager = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file));
                MPCFileReader lazy = MPCFileReader.getLazyMPCFileReader(new SharedLocalInputFile(file))) {
            // The gzip file serves as the reference; the uncompressed file must give the same rows
            // through both the eager and the lazy reader.
            List<Map<Value, Value>> rows = readAll(expected);
            assertEquals(3, rows.size());
            assertEquals(rows, readAll(eager));
            assertEquals(rows, readAll(lazy));
        }
    }

    @Test
    public void eagerReaderGivesEveryColumnAndTheMetadata()
            throws Exception
    {
        File file = tmp.resolve("meta.mpc").toFile();
        try (MPCFileWriter writer = new MPCFileWriter(tmp.resolve("tmp").toFile());
                FileOutputStream out = new FileOutputStream(file)) {
            for (Value record : RECORDS) {
                writer.add(record);
            }
            // The metadata is the map {k: 7}, checked against the header at the end.
            writer.setMetadata(packer -> packer.packMapHeader(1).packString("k").packInt(7));
            writer.finish();
            writer.writeTo(out.getChannel());
        }

        try (MPCFileReader reader = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            assertEquals(Arrays.asList("a", "b", "c"), reader.getColumnNames().stream().map(String::new).sorted().collect(Collectors.toList()));
            // The eager reader fills every missing column with nil, so each row has all three
            // keys.
            assertEquals(Arrays.asList(
                    map("a", 1, "b", "x", "c", null).asMapValue().map(),
                    map("a", 2, "b", null, "c", null).asMapValue().map(),
                    map("a", null, "b", null, "c", true).asMapValue().map()),
                    readAll(reader));
            // Asking again after the end still gives null.
            assertNull(reader.next());
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            assertEquals(map("k", 7), MPCFile.readHeaderAndColumnInfo(Channels.newChannel(in), file.length()).getHeader().getMetadata());
        }
    }

    @Test
    public void lazyReaderOpensOnlyTheSelectedColumns()
            throws Exception
    {
        // The test JVM's default charset is US-ASCII (pom.xml), so a non-ASCII name is decoded as UTF-8 or lost.
        File file = write(tmp, CompressionType.GZIP, map("a", 1, "b", "x", "café", 4), map("a", 2), map("b", null, "café", true));
        // Selecting café and a limits the rows to those two keys.
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new SharedLocalInputFile(file), Arrays.asList("café", "a"))) {
            assertEquals(Arrays.asList(
                    map("a", 1, "café", 4).asMapValue().map(),
                    map("a", 2, "café", null).asMapValue().map(),
                    map("a", null, "café", true).asMapValue().map()),
                    readAll(reader));
            for (MPCFile.ColumnInfo column : reader.getColumns()) {
                // A column is opened exactly when it was selected, so b stays closed.
                assertEquals(!new String(column.getName()).equals("b"), column.isOpened());
            }
        }
        try (MPCFileReader lazy = MPCFileReader.getLazyMPCFileReader(new SharedLocalInputFile(file));
                MPCFileReader eager = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            // With no selection the lazy reader reads every column and matches the eager one.
            assertEquals(readAll(eager), readAll(lazy));
        }
    }

    @Test
    public void unfinishedWriterAndForeignFilesAreRefused()
            throws Exception
    {
        // Nothing is finished, so all three output calls throw IllegalStateException; the writer
        // is still closed by the try block.
        try (MPCFileWriter writer = new MPCFileWriter(tmp.toFile())) {
            writer.add(map("a", 1));
            assertThrows(IllegalStateException.class, writer::getFileSize);
            assertThrows(IllegalStateException.class, () -> writer.writeTo(Channels.newChannel(new ByteArrayOutputStream())));
            assertThrows(IllegalStateException.class, writer::openInputStream);
        }

        File text = tmp.resolve("text.txt").toFile();
        Files.write(text.toPath(), "just some text, not columns".getBytes());
        // A file that is not in this format is refused with an IOException whose message says so.
        IOException e = assertThrows(IOException.class, () -> MPCFileReader.getEagerMPCFileReader(new LocalInputFile(text)));
        assertTrue(e.getMessage().contains("Not an MPC file"), e.getMessage());
    }
}
