package com.quavavio.partition.mpc.buffer;

/**
 * A file-backed buffer could not be made.
 */
public class FileBufferException
        extends RuntimeException
{
    public FileBufferException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
