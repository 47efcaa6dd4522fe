package com.quavavio.partition.io;

/**
 * Changes a request before it is sent, for example by adding headers.
 */
public interface IORequestFilter
{
    IORequest filter(IORequest request);

    /**
     * True while the filter wants another request sent after this one.
     */
    default boolean hasMore()
    {
        return false;
    }
}
