/*
 * Runs a small MPC round trip: three msgpack maps with different key sets go to a writer that
 * works in a temporary directory, and the finished result is copied into the file named by the
 * first argument. That file is then read twice, once from a LocalInputFile and once from a
 * SharedLocalInputFile limited to two columns. Both read loops stop when next returns null.
 */
import com.quavavio.partition.mpc.reader.MPCFileReader;
import com.quavavio.partition.mpc.reader.input.LocalInputFile;
import com.quavavio.partition.mpc.reader.input.SharedLocalInputFile;
import com.quavavio.partition.mpc.writer.MPCFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

/**
 * Writes a few map records to the MPC file named on the command line, then reads it back with the
 * eager reader and with the lazy reader for two columns.
 */
public class MPCExample
{
    public static void main(String[] args)
            throws Exception
    {
        File file = new File(args[0]);
        File tempDir = Files.createTempDirectory("mpc-example").toFile();

        // finish runs before writeTo, and the record count and size are read while the writer is
        // still open inside the try.
        try (MPCFileWriter writer = new MPCFileWriter(tempDir)) {
            writer.add(record("name", ValueFactory.newString("alice"), "age", ValueFactory.newInteger(31)));
            writer.add(record("name", ValueFactory.newString("bob"), "city", ValueFactory.newString("Tokyo")));
            writer.add(record("name", ValueFactory.newString("carol"), "age", ValueFactory.newNil(), "city", ValueFactory.newString("Paris")));
            writer.finish();
            try (FileOutputStream out = new FileOutputStream(file)) {
                writer.writeTo(out.getChannel());
            }
            System.out.println("wrote " + writer.getRecordCount() + " records, " + writer.getFileSize() + " bytes to " + file);
        }
        tempDir.delete();

        System.out.println("eager reader:");
        try (MPCFileReader reader = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            for (Value row = reader.next(); row != null; row = reader.next()) {
                System.out.println("  " + row);
            }
        }

        System.out.println("lazy reader, name and city:");
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new SharedLocalInputFile(file), Arrays.asList("name", "city"))) {
            for (Value row = reader.next(); row != null; row = reader.next()) {
                System.out.println("  " + row);
            }
        }
    }

    private static Value record(Object... keysAndValues)
    {
        Value[] kvs = new Value[keysAndValues.length];
        // Arguments alternate key and value. For record("name", v1, "age", v2), kvs has length 4
        // and is filled at i = 0 and i = 2. Keys must be Strings and values must be Values, or the
        // casts throw. An odd count sends kvs[i + 1] out of bounds.
        for (int i = 0; i < kvs.length; i += 2) {
            kvs[i] = ValueFactory.newString((String) keysAndValues[i]);
            kvs[i + 1] = (Value) keysAndValues[i + 1];
        }
        return ValueFactory.newMap(kvs);
    }
}
