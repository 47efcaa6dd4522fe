/*
 * Spreads temp files over one or more directories in turn: each allocate() takes the next counter
 * value modulo the directory count, creates that directory if it is missing and makes a uniquely
 * named file in it.
 */
package com.quavavio.partition.mpc.writer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates temp files in the given directories, taking them in turn.
 */
public class TempFileAllocator
{
    private final File[] dirs;
    private final AtomicInteger next = new AtomicInteger();

    public TempFileAllocator(File dir)
    {
        this(new File[] {dir});
    }

    public TempFileAllocator(File[] dirs)
    {
        this.dirs = dirs.clone();
    }

    public File allocate(String prefix, String suffix)
            throws IOException
    {
        // floorMod keeps the index in range after the counter wraps to negative values; with 3
        // directories, a counter of -1 gives index 2.
        File dir = dirs[Math.floorMod(next.getAndIncrement(), dirs.length)];
        dir.mkdirs();
        return File.createTempFile(prefix, suffix, dir);
    }
}
