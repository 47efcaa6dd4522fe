package com.quavavio.partition.io;

/**
 * Request priorities, the more urgent first. A request waits while its own priority, or any more
 * urgent one, has its maximum number of requests running in the group.
 */
public enum IOPriority
{
    HEADER,
    COLUMN;

    /**
     * The most requests of each priority, by ordinal, that a group runs at once.
     */
    public static final int[] MAX_REQUESTS_PER_PRIORITY = {64, 256};
}
