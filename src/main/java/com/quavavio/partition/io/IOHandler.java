/*
 * Callback contract through which an IO request reports its life cycle. Implementations must
 * supply only isFinished, content and succeed. The defaults ignore start, skip, report, elapse and
 * completion, throw on failure or retry exhaustion, and allow every retry.
 */
package com.quavavio.partition.io;

import com.quavavio.partition.io.buffer.IOBuffer;
import com.quavavio.spark.thirdparty.com.google.common.base.Throwables;

import java.util.Optional;

public interface IOHandler {
    boolean isFinished();

    default boolean isSkippable() {
        return false;
    }

    default void start(IORequest req) {}

    void content(IORequest req, IOBuffer buffer);

    void succeed(IORequest req);

    default void skip(IORequest req) {}

    default void exceedsRetryLimit(IORequest req) {
        throw new RuntimeException(String.format("ExceedRetryLimit count: %d, path: %s", req.getRetryContext().getRetryCount(), req.getUri().toString()));
    }

    /**
     * Throwables.propagate rethrows unchecked throwables as they are and wraps checked ones in
     * RuntimeException.
     */
    default void fail(IORequest req, Throwable t) {
        throw Throwables.propagate(t);
    }

    /**
     * By default builds a new request from the old one and the new retry context. Returning empty
     * declines the retry.
     */
    default Optional<IORequest> retry(IORequest req, RetryContext retryContext) {
        return Optional.of(new IORequest(req, retryContext));
    }

    default void report(IORequest req, String event, String... values) {}

    default void elapse(IORequest req, long enqueuedTime, long beginFetch, long endFetch) {}

    default void completed(IORequest req) {}
}
