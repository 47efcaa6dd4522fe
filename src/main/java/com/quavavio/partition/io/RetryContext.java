package com.quavavio.partition.io;

/**
 * How many times a request has been tried again.
 */
public class RetryContext
{
    private final int retryCount;

    public RetryContext()
    {
        this(0);
    }

    public RetryContext(RetryContext context)
    {
        this(context.retryCount);
    }

    private RetryContext(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    /**
     * The context of the next attempt.
     */
    RetryContext next()
    {
        return new RetryContext(retryCount + 1);
    }
}
