/*
 * Opens a MessagePack packer that writes to a file, wrapping the file stream in gzip when the
 * compression type fixed at construction is GZIP and writing raw bytes for any other type.
 */
package com.quavavio.partition.mpc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.Preconditions;

public class MessagePackerFactory
{
    private final CompressionType compressionType;

    public MessagePackerFactory(CompressionType compressionType)
            throws IOException
    {
        // Rejects a null compression type at construction, so openFile can switch on it without a
        // null check.
        this.compressionType = Preconditions.checkNotNull(compressionType, "compression type is null");
    }

    public MessagePacker openFile(File path)
            throws IOException
    {
        // Creates the file, or truncates an existing one.
        OutputStream out = Files.newOutputStream(path.toPath());
        switch (compressionType) {
            case GZIP:
                try {
                    // GZIPOutputStream writes its header in the constructor, which is why it can
                    // throw; in the catch, out still refers to the file stream because the
                    // assignment did not happen.
                    out = new GZIPOutputStream(out);
                }
                catch (IOException e) {
                    // The gzip header could not be written: the file stream is closed here.
                    out.close();
                    throw e;
                }
                break;
            default:
                break;
        }
        // The packer takes the stream, and nothing here closes it on success, so the caller must
        // close the packer.
        return MessagePack.newDefaultPacker(out);
    }
}
