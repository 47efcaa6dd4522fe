/*
 * Turns a request into successive HTTP Range requests, tracking in a shared counter the bytes not
 * yet requested; each filter call claims the next slice, capped for COLUMN priority, and hasMore
 * reports whether any bytes remain.
 */
package com.quavavio.partition.io;

import java.util.concurrent.atomic.AtomicLong;

import static java.lang.String.format;

public class RangeFilter
        implements IORequestFilter
{
    private final AtomicLong remaining;

    public RangeFilter(long size)
    {
        remaining = new AtomicLong(size);
    }

    @Override
    public IORequest filter(IORequest request)
    {
        if (request.getSize() < 0) {
            return request;
        }

        long consumed = request.getSize() - remaining.get();
        long start = request.getOffset() + consumed;
        long length = request.getSize() - consumed;

        if (request.getPriority() == IOPriority.COLUMN && length > request.getGroup().getMaxRequestSize()) {
            length = request.getGroup().getRequestSize();
        }

        // The end is inclusive: offset 100 with 1000 bytes remaining gives bytes=100-1099.
        String range = format("bytes=%d-%d", start, start + length - 1);

        remaining.addAndGet(-length);
        return request.addHeader("Range", range);
    }

    @Override
    public boolean hasMore()
    {
        return remaining.get() > 0;
    }
}
