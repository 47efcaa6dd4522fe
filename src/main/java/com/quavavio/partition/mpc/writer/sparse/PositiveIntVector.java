/*
 * Stores non-negative ints in a growable byte array as 7-bit groups, lowest group first, with the
 * high bit set on the last byte of each number instead of on the continuation bytes. A subclass
 * can reserve leading bytes, which both the instance iterator and reset() skip.
 */
package com.quavavio.partition.mpc.writer.sparse;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class PositiveIntVector
{
    private byte[] data;
    private int filled;
    private final int initalBufferSize;
    private final int reserved;

    public PositiveIntVector()
    {
        this(1024, 0);
    }

    protected PositiveIntVector(int initialBufferSize, int reservedBytes)
    {
        this.data = new byte[initialBufferSize];
        this.filled = reservedBytes;
        this.initalBufferSize = initialBufferSize;
        this.reserved = reservedBytes;
    }

    protected byte[] data()
    {
        return data;
    }

    protected int filled()
    {
        return filled;
    }

    public void reset()
    {
        // Keeps the reserved prefix and drops a grown buffer back to its initial size.
        filled = reserved;
        if (data.length > initalBufferSize) {
            data = new byte[initalBufferSize];
        }
    }

    public void release()
    {
        // actual release memory. data becomes unavailable
        this.data = null;
    }

    /**
     * Example: 300 writes 300 & 127 = 44, then 300 >> 7 = 2 is written as 2 | 128 = 130, ending
     * the number.
     */
    public void add(int i)
    {
        if (i < 0) {
            throw new IllegalArgumentException("Integer can't be negative");
        }
        ensureWritableSize();
        while (true) {
            int u = i >> 7;
            if (u == 0) {
                data[filled++] = (byte) (i | 128);
                break;
            }
            else {
                data[filled++] = (byte) (i & 127);
                i = u;
            }
        }
    }

    /**
     * Room for 5 bytes covers any int, since 31 bits need five 7-bit groups; the array doubles
     * when that room is missing.
     */
    private void ensureWritableSize()
    {
        if (data.length < filled + 5) {
            data = Arrays.copyOf(data, data.length * 2);
        }
    }

    public Iterator iterator()
    {
        return new Iterator(data, filled, reserved);
    }

    /**
     * Treats the whole array as encoded data with no reserved prefix.
     */
    public static Iterator iterator(byte[] data)
    {
        return new Iterator(data, data.length, 0);
    }

    public static class Iterator
    {
        private final byte[] data;
        private final int filled;
        private int pos;

        private Iterator(byte[] data, int filled, int reserved)
        {
            this.data = data;
            this.filled = filled;
            this.pos = reserved;
        }

        public boolean hasNext()
        {
            if (filled > pos) {
                return true;
            }
            return false;
        }

        /**
         * Adds 7-bit groups while bytes are non-negative; the first negative byte is the last
         * group. Decoding 44, 130 gives 44 + (2 << 7) = 300.
         */
        public int next()
        {
            if (!hasNext()){
                throw new NoSuchElementException();
            }

            int i = 0;
            int s = 0;
            byte b;
            while (true) {
                b = data[pos++];
                if (b < 0) {
                    break;
                }
                i += b << s;
                s += 7;
            }
            i += (b & 127) << s;
            return i;
        }

        public void skip()
        {
            next();
        }
    }
}
