/*
 * Tests typed column readers, which read one column's compressed block from a file and convert
 * each stored value to a requested type. Before each test, five rows with deliberately mixed value
 * types are written with gzip; each check finds a column by name, opens its raw block,
 * decompresses it and builds a reader for a given value type. A reader is stepped with advance and
 * hasNext, and for each row isNull and the typed getters give that row's value, so every column
 * must yield exactly five rows whatever it holds.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.MPCFileReader;
import com.quavavio.partition.mpc.reader.input.SharedLocalInputFile;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.msgpack.core.MessagePack;
import org.msgpack.value.ValueFactory;

import static com.quavavio.partition.mpc.MPCFileTest.map;
import static com.quavavio.partition.mpc.MPCFileTest.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ColumnReaderTest
{
    @TempDir
    Path tmp;

    private MPCFileReader file;

    @BeforeEach
    public void writeFile()
            throws IOException
    {
        // The long key is present in all five rows while the others drop out, so every column
        // still has five rows, with nil where a row lacks the key.
        File written = write(tmp, CompressionType.GZIP,
                map("long", "12", "double", "1.5", "bool", "true", "string", 12, "bytes", "ab",
                        "array", ValueFactory.newArray(ValueFactory.newInteger(1), ValueFactory.newInteger(2), ValueFactory.newInteger(3)),
                        "map", map("a", 1, "b", 2)),
                map("long", 2.9, "double", 3, "bool", 1, "string", map("k", "v"), "bytes", ValueFactory.newBinary(new byte[] {1, 2}),
                        "array", ValueFactory.newArray(ValueFactory.newInteger(4)),
                        "map", map("c", 3)),
                map("long", true, "bool", 0, "string", ValueFactory.newArray(ValueFactory.newInteger(1), ValueFactory.newString("x")),
                        "array", ValueFactory.newArray(ValueFactory.newInteger(5), ValueFactory.newInteger(6))),
                map("long", "x"),
                map("long", null));
        // Opened here for every test and closed after each one.
        file = MPCFileReader.getEagerMPCFileReader(new SharedLocalInputFile(written));
    }

    @AfterEach
    public void closeFile()
            throws Exception
    {
        file.close();
    }

    private ColumnReader open(String name, ColumnValueType type)
            throws IOException
    {
        for (MPCFile.ColumnInfo column : file.getColumns()) {
            if (new String(column.getName()).equals(name)) {
                // The block is decompressed with gzip because the fixture file was written with
                // GZIP compression.
                return MPCColumnReader.createColumnReader(MessagePack.newDefaultUnpacker(new GZIPInputStream(Channels.newInputStream(
                        file.bypassInitAndOpenRawBlockReader(column.getOffset(), column.getSize())))), type, true);
            }
        }
        // Thrown when no column has the given name.
        throw new IllegalArgumentException(name);
    }

    private interface Getter
    {
        Object get(ColumnReader reader)
                throws IOException;
    }

    /**
     * Reads every row of the column, null where isNull().
     */
    private List<Object> readAll(String name, ColumnValueType type, Getter getter)
            throws IOException
    {
        List<Object> values = new ArrayList<>();
        try (ColumnReader reader = open(name, type)) {
            // advance comes before the first hasNext, so hasNext reports on the row just moved to.
            for (reader.advance(); reader.hasNext(); reader.advance()) {
                values.add(reader.isNull() ? null : getter.get(reader));
            }
        }
        return values;
    }

    @Test
    public void scalarColumnsConvertTheirValues()
            throws IOException
    {
        // "12" gives 12, the double 2.9 gives 2, true gives 1, while "x" and nil read as null
        // rather than throwing.
        assertEquals(Arrays.asList(12L, 2L, 1L, null, null), readAll("long", ColumnValueType.LONG, ColumnReader::getLong));
        // "1.5" parses to 1.5 and the integer 3 widens to 3.0; the last three rows have no double
        // value.
        assertEquals(Arrays.asList(1.5, 3.0, null, null, null), readAll("double", ColumnValueType.DOUBLE, ColumnReader::getDouble));
        // The string "true" and the integer 1 give true, and 0 gives false.
        assertEquals(Arrays.asList(true, true, false, null, null), readAll("bool", ColumnValueType.BOOLEAN, ColumnReader::getBoolean));
        // Non-string values are rendered as JSON text: a map becomes {"k":"v"} and an array
        // [1,"x"].
        assertEquals(Arrays.asList("12", "{\"k\":\"v\"}", "[1,\"x\"]", null, null),
                readAll("string", ColumnValueType.STRING, r -> new String(r.getByteArray(), StandardCharsets.UTF_8)));
        // The string "ab" comes back as its UTF-8 bytes and binary data unchanged.
        List<Object> bytes = readAll("bytes", ColumnValueType.BYTES, ColumnReader::getByteArray);
        assertArrayEquals("ab".getBytes(StandardCharsets.UTF_8), (byte[]) bytes.get(0));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) bytes.get(1));
        // getValue returns the converted value, so the stored string "12" comes back as integer
        // 12.
        assertEquals(ValueFactory.newInteger(12), readAll("long", ColumnValueType.LONG, ColumnReader::getValue).get(0));
    }

    @Test
    public void arraysAndMapsReadEveryItemAndStayAligned()
            throws IOException
    {
        // Each array element is converted to long; the last two rows lack the key and read as
        // null.
        ColumnValueType longs = ColumnValueType.arrayOf(ColumnValueType.LONG);
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L), Arrays.asList(4L), Arrays.asList(5L, 6L), null, null),
                readAll("array", longs, ColumnReader::getList));
        assertEquals(Arrays.asList(
                ValueFactory.newArray(ValueFactory.newInteger(1), ValueFactory.newInteger(2), ValueFactory.newInteger(3)),
                ValueFactory.newArray(ValueFactory.newInteger(4)),
                ValueFactory.newArray(ValueFactory.newInteger(5), ValueFactory.newInteger(6)), null, null),
                readAll("array", longs, ColumnReader::getValue));
        // With a NULL element type every element is null but each list keeps its length of 3, 1
        // and 2.
        assertEquals(Arrays.asList(Arrays.asList(null, null, null), Arrays.asList((Object) null), Arrays.asList(null, null), null, null),
                readAll("array", ColumnValueType.arrayOf(ColumnValueType.NULL), ColumnReader::getList));

        ColumnValueType stringToLong = ColumnValueType.mapOf(ColumnValueType.STRING, ColumnValueType.LONG);
        List<Object> maps = readAll("map", stringToLong, ColumnReader::getMap);
        assertEquals(Map.of("a", 1L, "b", 2L), maps.get(0));
        assertEquals(Map.of("c", 3L), maps.get(1));
        // The map column exists only in the first two rows, so the other three read as null.
        assertEquals(Arrays.asList(map("a", 1, "b", 2), map("c", 3), null, null, null), readAll("map", stringToLong, ColumnReader::getValue));
        // With a NULL value type the keys remain and each value becomes nil.
        assertEquals(Arrays.asList(map("a", null, "b", null), map("c", null), null, null, null),
                readAll("map", ColumnValueType.mapOf(ColumnValueType.STRING, ColumnValueType.NULL), ColumnReader::getValue));
        try (ColumnReader reader = open("map", stringToLong)) {
            // the size is asked before anything else reads the row
            reader.advance();
            // elementSize gives the entry count, and getMap still returns the whole row after it.
            assertEquals(2, reader.elementSize());
            assertEquals(maps.get(0), reader.getMap());
            reader.advance();
            assertEquals(1, reader.elementSize());
            assertEquals(maps.get(1), reader.getMap());
            // a nil row has no entries
            reader.advance();
            assertEquals(0, reader.elementSize());
        }
    }

    @Test
    public void wrongTypesThrowAndNullColumnsStayAligned()
            throws IOException
    {
        try (ColumnReader reader = open("long", ColumnValueType.LONG)) {
            reader.advance();
            // A LONG column refuses a map conversion with TypeConversionException.
            assertThrows(TypeConversionException.class, reader::getMap);
        }
        // Read as NULL, every row is null, even "12", its value is nil and getLong throws, yet all
        // five rows are still stepped through.
        try (ColumnReader reader = open("long", ColumnValueType.NULL)) {
            int rows = 0;
            for (reader.advance(); reader.hasNext(); reader.advance()) {
                assertTrue(reader.isNull());
                assertTrue(reader.getValue().isNilValue());
                assertThrows(TypeConversionException.class, reader::getLong);
                rows++;
            }
            assertEquals(5, rows);
            // Once exhausted, hasNext stays false.
            assertFalse(reader.hasNext());
        }
    }
}
