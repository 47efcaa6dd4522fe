/*
 * Tracks the resources one group of IO requests may use: a download-byte budget mirrored into a
 * system-wide counter, a count of free buffers kept by buffer callbacks, and per-priority counts
 * of running requests. Users bracket their use with enter() and leave(). needStart() decides
 * whether a request may begin, start() and complete() bracket each running request at its
 * priority, and reserveDiskSpace() and releaseDiskSpace() move bytes out of and back into both
 * budgets. All counters are atomics updated without locks.
 */
package com.quavavio.partition.io;

import com.quavavio.partition.io.buffer.IOBufferListener;
import com.quavavio.spark.thirdparty.com.google.common.annotations.VisibleForTesting;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class IOGroup
    implements IOBufferListener
{
    private static final Logger log = Logger.getLogger(IOGroup.class.getName());
    /**
     * Subtracted from each computed request size below.
     */
    private static final int HEADER_SIZE = 600;

    private final String id;
    private final IOConfig config;
    private final int maxBufferCount;
    private final int maxRequestBufferCount;
    private final int maxRequestSize;
    private final int requestSize;

    /**
     * Starts at the creation time in milliseconds and afterwards only grows by one for each
     * refused start, so after a refusal it no longer equals a clock reading.
     */
    private final AtomicLong updateTime;

    private final AtomicLong availableDownload;
    /**
     * The caller's counter itself, not a copy, so reservations made here change the value every
     * holder of that counter sees.
     */
    private final AtomicLong systemAvailableDownload;
    private final AtomicInteger availableBuffers;
    /**
     * One running-request counter per priority ordinal, sized to match MAX_REQUESTS_PER_PRIORITY.
     */
    private final AtomicInteger[] numRequests;
    private final AtomicInteger sharedCounter = new AtomicInteger();

    IOGroup(String id, IOConfig config, AtomicLong systemAvailable, int concurrency) {
        this.id = Objects.requireNonNull(id, "id is null");
        this.config = Objects.requireNonNull(config, "config is null");
        this.updateTime = new AtomicLong(System.currentTimeMillis());

        this.availableDownload = new AtomicLong(config.getGroupDownloadSize());
        this.systemAvailableDownload = Preconditions.checkNotNull(systemAvailable);

        // Integer division truncates. With defaults, 67,108,864 / 131,072 = 512.
        this.maxBufferCount = (int) (config.getGroupBufferSize() / config.getBufferSize());
        this.availableBuffers = new AtomicInteger(maxBufferCount);
        // Clamped to the range 2..16. For example, 512 / 4 = 128 gives 16, and 512 / 300 = 1 gives
        // 2. A concurrency of zero throws ArithmeticException.
        this.maxRequestBufferCount = Math.min(16, Math.max(2, maxBufferCount / concurrency));
        // With 16 buffers of 131,072 bytes: maxRequestSize = 4,194,304 - 600 = 4,193,704 and
        // requestSize = 2,097,152 - 600 = 2,096,552.
        this.maxRequestSize = maxRequestBufferCount * config.getBufferSize() * 2 - HEADER_SIZE;
        this.requestSize = maxRequestBufferCount * config.getBufferSize() - HEADER_SIZE;

        this.numRequests = new AtomicInteger[IOPriority.MAX_REQUESTS_PER_PRIORITY.length];
        for (int i = 0; i < numRequests.length; i++) {
            numRequests[i] = new AtomicInteger();
        }
    }

    public String getId() {
        return id;
    }

    public void enter() {
        sharedCounter.incrementAndGet();
    }

    public int getSharedCount() {
        return sharedCounter.get();
    }

    /**
     * Only the call that brings the count to zero returns true. That call resets the group budget
     * to full and hands any bytes still reserved back to the system counter. For example, with a
     * 1GB budget and 900MB available, the 100MB difference is returned and an error is logged. A
     * negative difference returns nothing, but the reset still happens.
     */
    public boolean leave() {
        if (sharedCounter.decrementAndGet() == 0) {
            long downloaded = config.getGroupDownloadSize() - availableDownload.getAndSet(config.getGroupDownloadSize());
            if (downloaded > 0) {
                systemAvailableDownload.addAndGet(downloaded);
                log.severe("Resource release leak");
            }
            return true;
        }
        return false;
    }

    /**
     * Each refusal bumps updateTime, so callers can tell that the group saw activity.
     */
    boolean needStart(IORequest req) {
        if (!checkStart(req)) {
            updateTime.incrementAndGet();
            return false;
        }
        return true;
    }

    private boolean checkStart(IORequest req) {
        IOHandler handler = req.getHandler();

        // already finished
        if (handler.isFinished()) {
            return false;
        }

        // too many buffers already queued for this request
        if (req.getQueuedBufferCount() >= maxRequestBufferCount) {
            return false;
        }

        if (req.started()) {
            // started already, don't need resource check here
            return true;
        }

        if (req.getRetryContext().getRetryCount() > 0) {
            // retried request, skip the resource check
            return true;
        }

        // Only requests with a positive file size face the download budgets. A counter that has
        // reached exactly zero still lets them start, and only a negative one blocks.
        if (req.getFileSize() > 0) {
            if (availableDownload.get() < 0 || systemAvailableDownload.get() < 0) {
                // file download is suspended
                return false;
            }

        }

        // A request is blocked if its own priority or any lower ordinal is at its cap. For
        // example, a request at ordinal 2 waits while ordinal 0, 1 or 2 is full.
        for (int i = 0; i <= req.getPriority().ordinal(); i++) {
            if (numRequests[i].get() >= IOPriority.MAX_REQUESTS_PER_PRIORITY[i]) {
                return false;
            }
        }

        // Requires at least one free buffer but does not take one. Taking one happens through
        // bufferAllocated().
        return availableBuffers.get() > 0;
    }

    /**
     * Must be paired with complete() for the same request so the per-priority count returns to
     * zero.
     */
    void start(IORequest req) {
        numRequests[req.getPriority().ordinal()].incrementAndGet();
    }

    void complete(IORequest req) {
        numRequests[req.getPriority().ordinal()].decrementAndGet();
    }

    public final long getUpdateTime() {
        return updateTime.get();
    }

    public int getMaxRequestSize() {
        return maxRequestSize;
    }

    public int getRequestSize() {
        return requestSize;
    }

    /**
     * Not bounded below, so the count can go negative if more buffers are allocated than are free.
     */
    @Override public void bufferAllocated() {
        availableBuffers.decrementAndGet();
    }

    @Override public void bufferReleased() {
        availableBuffers.incrementAndGet();
    }

    /**
     * Subtracts size from both the group and system budgets. This can push either below zero,
     * which stops new sized downloads in checkStart until bytes are released.
     */
    public void reserveDiskSpace(long size) {
        releaseDiskSpace(-1L * size);
    }

    public void releaseDiskSpace(long size) {
        availableDownload.addAndGet(size);
        systemAvailableDownload.addAndGet(size);
    }

    /**
     * Returns true only when the group is back in its initial state. Otherwise it logs the first
     * mismatch found and returns false.
     */
    @VisibleForTesting
    boolean validate(IOConfig config) {
        try {
            assertEquals(sharedCounter.get(), 0, "not finished");
            for (AtomicInteger ac : numRequests) {
                assertEquals(ac.get(), 0, "number of requests is not zero");
            }
            assertEquals(availableBuffers.get(), maxBufferCount, "availableBuffers != maxRequestBufferCount");
            assertEquals(availableDownload.get(), config.getGroupDownloadSize(), "availableDownload != config.getGroupDownloadSize()");
            return true;
        }
        catch (AssertionError e) {
            log.warning(e.getMessage());
            return false;
        }
    }

    /**
     * Compares boxed values with equals, so both sides must box to the same type. Every call here
     * pairs int with int or long with long.
     */
    private void assertEquals(Object actual, Object expected, String message, Object... args) {
        if (!actual.equals(expected)) {
            String formattedMessage = String.format(message, args);
            throw new AssertionError(String.format("%s != %s : %s", actual, expected, formattedMessage));
        }
    }
}
