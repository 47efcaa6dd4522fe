/*
 * Static helpers for NIO byte buffers: bounded copying between buffers, sending a whole file to a
 * channel, and freeing a direct buffer's native memory without waiting for garbage collection. At
 * class load, reflection probes for a cleaner API that fits the running Java version and for the
 * parent link of direct buffer slices. When a probe fails, a warning is logged and the related
 * helper falls back to returning false or the buffer it was given. releaseDirectBuffer and
 * getRootBuffer only read the fields those probes set once.
 */
package com.quavavio.partition.io.buffer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.logging.Logger;

public abstract class BufferUtil
{
    private final static Logger log = Logger.getLogger(BufferUtil.class.getSimpleName());

    public static int transferByteBuffer(ByteBuffer src, ByteBuffer dest)
    {
        // Copies as many bytes as fit in dest, advancing both positions by that count, and returns
        // it.
        int currentPositionDest = dest.position();
        int remainingSrc = src.remaining();
        int availableDest = dest.remaining();

        if (availableDest < remainingSrc) {
            int currentLimitSrc = src.limit();
            try {
                // ByteBuffer.put(ByteBuffer) throws if src has more remaining than dest, so src's
                // limit is narrowed for the copy and restored in finally. Example: src remaining
                // 100, dest remaining 40 copies 40 bytes, leaves 60 in src and returns 40.
                src.limit(src.position() + availableDest);
                dest.put(src);
            }
            finally {
                src.limit(currentLimitSrc);
            }
        }
        else {
            dest.put(src);
        }

        return dest.position() - currentPositionDest;
    }

    public static void transferFile(File file, WritableByteChannel dest)
            throws IOException
    {
        // The length is read once, so bytes appended to the file after this point are not sent.
        final long length = file.length();
        try (FileChannel source = (FileChannel) Files.newByteChannel(file.toPath())) {
            long transferred = 0;
            // transferTo may move fewer bytes than asked, so the loop repeats from the updated
            // file offset until the whole length is sent.
            while (transferred < length) {
                long available = length - transferred;
                long written = source.transferTo(transferred, available, dest);
                if (written < 0) {
                    throw new EOFException();
                }
                transferred += written;
            }
        }
    }

    private static final int majorVersion;

    static {
        String version = System.getProperty("java.version");
        // Takes the leading run of digits: a version string starting "1." gives 1 and one starting
        // "17." gives 17, so the older numbering takes the legacy branch below.
        majorVersion = Integer.parseInt(version.split("\\D+")[0]);
    }

    private static final Method cleanerMethod;
    private static final Method cleanMethod;
    private static final Object unsafe;
    private static final Method invokeCleanerMethod;

    static {
        // A zero-capacity direct buffer serves as a probe: each branch actually frees it, so a
        // cleaner is kept only if a real call succeeded.
        ByteBuffer dbb = ByteBuffer.allocateDirect(0);
        Method cm = null;
        Method m = null;
        Object ud = null;
        Method icm = null;
        // From Java 9 on, sun.misc.Unsafe.invokeCleaner is used; before that, the buffer's
        // cleaner() is called and then clean() on its result. At most one of the two method sets
        // ends up non-null.
        if (majorVersion >= 9) {
            try {
                Class<?> unsafeCls = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeCls.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                ud = theUnsafe.get(null);
                icm = unsafeCls.getMethod("invokeCleaner", ByteBuffer.class);
                icm.invoke(ud, dbb);
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException
                    | ClassNotFoundException | NoSuchFieldException e) {
                log.warning("Cannot use direct ByteBuffer cleaner, memory leaking may occur: " + e.toString());
                icm = null;
                ud = null;
            }
        }
        else {
            try {
                cm = dbb.getClass().getMethod("cleaner");
                cm.setAccessible(true);
                Object cleaner = cm.invoke(dbb);
                m = cleaner.getClass().getMethod("clean");
                m.invoke(cleaner);
            }
            catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.warning("Cannot use direct ByteBuffer cleaner, memory leaking may occur: " + e.toString());
                m = null;
                cm = null;
            }
        }
        cleanerMethod = cm;
        cleanMethod = m;
        unsafe = ud;
        invokeCleanerMethod = icm;
    }

    public static boolean releaseDirectBuffer(ByteBuffer dbb)
    {
        // Tries the legacy cleaner first, then Unsafe; returns false if neither probe succeeded or
        // the reflective call failed.
        if (cleanMethod != null) {
            try {
                cleanMethod.invoke(cleanerMethod.invoke(dbb));
                return true;
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                log.severe("Error while cleaning up the DirectBuffer: " + e.toString());
                return false;
            }
        }
        if (invokeCleanerMethod != null) {
            try {
                // Unsafe.invokeCleaner rejects slices and duplicates, so callers pass the root
                // buffer, as IOBufferPool does through getRootBuffer.
                invokeCleanerMethod.invoke(unsafe, dbb);
                return true;
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                log.severe("Error while cleaning up the DirectBuffer: " + e.toString());
                return false;
            }
        }
        return false;
    }

    public static boolean isDirectByteBuffer(ByteBuffer buffer)
    {
        // Compares the exact runtime class name, so heap buffers and any subclass with another
        // name return false.
        return buffer.getClass().getName().equals("java.nio.DirectByteBuffer");
    }

    private static final Method attachmentMethod;

    static {
        // java.nio.DirectByteBuffer.attachment();
        Method m = null;
        try {
            Class<?> directByteBufferClass = Class.forName("java.nio.DirectByteBuffer");
            m = directByteBufferClass.getMethod("attachment");
            m.setAccessible(true);
        }
        catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InaccessibleObjectException e) {
            log.warning("Cannot use root direct ByteBuffer finder: " + e.toString());
            m = null;
        }
        attachmentMethod = m;
    }

    public static ByteBuffer getRootBuffer(ByteBuffer buf)
    {
        ByteBuffer cursor = buf;
        if (attachmentMethod != null) {
            try {
                Object next;
                // A slice or duplicate of a direct buffer holds its parent as its attachment;
                // following the chain until it is null reaches the buffer that owns the memory. On
                // a reflection failure the deepest buffer reached so far is returned.
                while ((next = attachmentMethod.invoke(cursor)) != null) {
                    cursor = ((ByteBuffer) next);
                }
            }
            catch (Exception e) {
                log.severe(e.toString());
            }
        }
        return cursor;
    }
}
