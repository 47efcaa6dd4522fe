/*
 * submit wraps a request in an Exchange and puts it in the waiting list. schedule moves exchanges
 * that their group lets start into a ready list and sends them after leaving the lock. Jetty calls
 * content for each body chunk and complete once per response. complete either re-queues the same
 * exchange for the next range, reports success, or goes to failed, which may queue a new Exchange
 * carrying the failed attempt. The waiting list's monitor guards both the list and
 * recheckScheduled. Releasing a pooled buffer also runs schedule.
 */
package com.quavavio.partition.io;

import com.quavavio.partition.io.buffer.BufferUtil;
import com.quavavio.partition.io.buffer.IOBuffer;
import com.quavavio.partition.io.buffer.IOBufferPool;
import com.quavavio.spark.thirdparty.com.google.common.primitives.Ints;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.Socks5Proxy;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Runs IORequests over HTTP. A submitted request waits until its group lets it start; it is then
 * sent with its filters applied, one range after another while it has more, and its body goes to
 * the handler in pooled buffers, or to its file. A failed attempt is retried through the handler
 * up to MAX_RETRY_COUNT times.
 */
public class IOManager
        implements Closeable
{
    private static final Logger log = Logger.getLogger(IOManager.class.getName());

    /**
     * Attempts after the first one before the handler is told the retry limit is exceeded.
     */
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * While requests wait, scheduling runs again after this delay, since a caller may release
     * quota without telling the manager.
     */
    private static final long WAITING_RECHECK_MILLIS = 100;

    private final IOConfig config;
    /**
     * Starts at the configured system download size and is handed to every group, so all groups
     * draw on one counter.
     */
    private final AtomicLong systemAvailableDownload;
    private final IOBufferPool bufferPool;
    private final HttpClient httpClient;
    /**
     * Guarded by its own monitor, which also guards recheckScheduled.
     */
    private final LinkedList<Exchange> waiting = new LinkedList<>();
    /**
     * True while a delayed recheck is pending, so at most one is queued at a time.
     */
    private boolean recheckScheduled;

    public IOManager(IOConfig config)
            throws Exception
    {
        this.config = config;
        this.systemAvailableDownload = new AtomicLong(config.getSystemDownloadSize());
        // Released buffers may let waiting requests start.
        this.bufferPool = new IOBufferPool(config.getBufferSize(), config.getBufferPoolSize()) {
            @Override
            public void release(IOBuffer buffer)
            {
                // The buffer goes back to the pool before schedule runs, so requests checked in
                // that pass can use it.
                super.release(buffer);
                schedule();
            }
        };

        ClientConnector connector = new ClientConnector();
        // saturatedCast clamps to int range: a size above Integer.MAX_VALUE becomes
        // Integer.MAX_VALUE instead of wrapping negative.
        connector.setReceiveBufferSize(Ints.saturatedCast(config.getReceiveSocketBufferSize()));
        httpClient = new HttpClient(new HttpClientTransportOverHTTP(connector));
        httpClient.setConnectTimeout(config.getConnectTimeout());
        httpClient.setIdleTimeout(config.getIdleTimeout());
        httpClient.setMaxConnectionsPerDestination(config.getMaxConnectionsPerServer());
        // The constructor takes the maximum first and the minimum second. Daemon threads do not
        // keep the JVM alive on their own.
        QueuedThreadPool threads = new QueuedThreadPool(config.getMaxThreads(), config.getMinThreads());
        threads.setDaemon(true);
        httpClient.setExecutor(threads);
        if (config.getKeyStorePath() != null) {
            SslContextFactory.Client ssl = new SslContextFactory.Client();
            ssl.setKeyStorePath(config.getKeyStorePath());
            ssl.setKeyStorePassword(config.getKeyStorePassword());
            httpClient.setSslContextFactory(ssl);
        }
        if (config.getSocksProxy() != null) {
            httpClient.getProxyConfiguration().addProxy(new Socks5Proxy(config.getSocksProxy().getHost(), config.getSocksProxy().getPort()));
        }
        // The client must be running before send builds requests; close stops it.
        httpClient.start();
    }

    /**
     * All groups share this manager's system-wide download quota.
     */
    public IOGroup createGroup(String id, int concurrency)
    {
        return new IOGroup(id, config, systemAvailableDownload, concurrency);
    }

    public void submit(IORequest request)
    {
        // A fresh exchange has nothing to resend and zero bytes handed on, so its first send
        // applies the filters and takes the body from its first byte.
        enqueue(new Exchange(request, null, 0));
        schedule();
    }

    /**
     * Queues the exchange; the caller runs schedule() after.
     */
    private void enqueue(Exchange exchange)
    {
        synchronized (waiting) {
            waiting.add(exchange);
        }
    }

    /**
     * Starts every waiting request its group lets start; drops those whose handler is finished. A
     * file request reserves its size as it is let in, so the next one in the same pass sees it.
     */
    private void schedule()
    {
        // Both lists are filled under the lock and acted on after it is released, so handler
        // callbacks and HTTP sends never run while holding the waiting monitor.
        List<Exchange> ready = new ArrayList<>();
        List<IORequest> skipped = new ArrayList<>();
        synchronized (waiting) {
            for (Iterator<Exchange> it = waiting.iterator(); it.hasNext(); ) {
                Exchange exchange = it.next();
                IORequest request = exchange.request;
                if (request.getHandler().isFinished()) {
                    it.remove();
                    skipped.add(request);
                }
                else if (request.getGroup().needStart(request)) {
                    it.remove();
                    // An exchange that complete re-queued for its next range has an already
                    // started request, so start, the handler's start call and the reservation are
                    // skipped for it.
                    if (!request.started()) {
                        request.start();
                        exchange.starting = true;
                        // Only the first attempt of a file request reserves disk space (retry
                        // count 0), so a retried request does not reserve its size a second time.
                        if (request.getFileSize() > 0 && request.getRetryContext().getRetryCount() == 0) {
                            request.getGroup().reserveDiskSpace(request.getFileSize());
                        }
                    }
                    ready.add(exchange);
                }
            }
            // The pending task clears the flag under the lock before it reruns schedule, so that
            // run can queue another recheck if requests are still waiting.
            if (!waiting.isEmpty() && !recheckScheduled) {
                recheckScheduled = true;
                httpClient.getScheduler().schedule(() -> {
                    synchronized (waiting) {
                        recheckScheduled = false;
                    }
                    schedule();
                }, WAITING_RECHECK_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
        for (IORequest request : skipped) {
            request.getHandler().skip(request);
        }
        // Each send only issues an asynchronous request; its results arrive later through content
        // and complete.
        for (Exchange exchange : ready) {
            exchange.send();
        }
    }

    @Override
    public void close()
            throws IOException
    {
        try {
            // stop throws a checked Exception, which is wrapped so close fits Closeable.
            httpClient.stop();
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * One request on its way: the range being sent, the buffer being filled, and for a retry the
     * filtered request of the failed attempt, which is sent again as it was, with the count of its
     * bytes that earlier attempts already handed on.
     */
    private class Exchange
    {
        private final IORequest request;
        private final IOHandler handler;
        /**
         * Set only for an exchange built by failed; the next send uses it once and then clears it.
         */
        private IORequest resend;
        /**
         * The filtered request of the current attempt. It names the URI in a status error and is
         * what a retry sends again.
         */
        private IORequest sent;
        private IOBuffer buffer;
        private boolean starting;
        private long beginFetch;
        /**
         * Bytes of the current range already given to the handler or written to the file. It
         * carries across a retry, so the retry can skip them.
         */
        private long handedOn;
        /**
         * Bytes of the current response seen so far, counting the ones dropped.
         */
        private long received;

        Exchange(IORequest request, IORequest resend, long handedOn)
        {
            this.request = request;
            this.handler = request.getHandler();
            this.resend = resend;
            this.handedOn = handedOn;
        }

        void send()
        {
            // The flag is set only by schedule on the first start, so the start time and
            // handler.start happen once per exchange, not once per range.
            if (starting) {
                starting = false;
                beginFetch = System.currentTimeMillis();
                handler.start(request);
            }
            // A first attempt or a new range counts handed-on bytes from zero; a retry keeps the
            // count it was built with.
            if (resend == null) {
                handedOn = 0;
            }
            received = 0;
            // Filters run once per range. A retry sends the exact filtered request that failed, so
            // it asks for the same range again.
            IORequest filtered = resend != null ? resend : request.applyFilters();
            resend = null;
            sent = filtered;
            Request http = httpClient.newRequest(filtered.getUri())
                    .method(filtered.getMethod())
                    .timeout(config.getRequestTimeout(), TimeUnit.MILLISECONDS)
                    .headers(headers -> filtered.getHeaders().entries().forEach(e -> headers.add(e.getKey(), e.getValue())));
            http.onResponseContent(this::content);
            http.send(this::complete);
        }

        void content(Response response, ByteBuffer content)
                throws IOException
        {
            // Bodies of non-2xx responses are ignored; complete turns the status into a failure.
            if (response.getStatus() / 100 != 2) {
                return;
            }
            // A retry gets the range again from its start: the bytes already handed on are dropped.
            int drop = (int) Math.max(0, Math.min(content.remaining(), handedOn - received));
            received += content.remaining();
            content.position(content.position() + drop);
            FileChannel channel = request.getFileChannel();
            if (channel != null) {
                // A FileChannel write may take fewer bytes than remain, so it loops, and each
                // write's count is added to handedOn.
                while (content.hasRemaining()) {
                    handedOn += channel.write(content);
                }
                return;
            }
            // A buffer is allocated only when bytes need one and is delivered once full. A partly
            // filled buffer waits for the next chunk or for complete.
            while (content.hasRemaining()) {
                if (buffer == null) {
                    buffer = bufferPool.allocate(request);
                }
                BufferUtil.transferByteBuffer(content, buffer.getByteBuffer());
                if (buffer.isFull()) {
                    deliver();
                }
            }
        }

        private void deliver()
        {
            // buffer is cleared before the handler gets the full buffer, so the next chunk
            // allocates a fresh one. flip makes the written bytes readable, and their count is
            // added to handedOn before the handoff.
            IOBuffer full = buffer;
            buffer = null;
            full.getByteBuffer().flip();
            handedOn += full.remaining();
            handler.content(request, full);
        }

        void complete(Result result)
        {
            try {
                // A response can be null when the exchange failed before one arrived. Status 0
                // then falls outside 2xx.
                int status = result.getResponse() == null ? 0 : result.getResponse().getStatus();
                if (!result.isFailed() && status / 100 == 2) {
                    // The last, partly filled buffer of a successful range is handed on here.
                    if (buffer != null) {
                        deliver();
                    }
                    // The same exchange is queued again without its start flag. Its next send
                    // resets the counters and applies the filters for the next range.
                    if (request.hasMore()) {
                        enqueue(this);
                        return;
                    }
                    // The handler is told of success before the request completes. elapse gets the
                    // creation time from the request's attributes, the time of the first send, and
                    // now.
                    handler.succeed(request);
                    request.complete();
                    handler.completed(request);
                    handler.elapse(request, (Long) request.getAttributes().get(IORequest.ATTRIBUTE_CREATED_AT), beginFetch, System.currentTimeMillis());
                }
                else {
                    // The bytes in a partial buffer were never added to handedOn, so the buffer is
                    // only released and a retry fetches those bytes again.
                    if (buffer != null) {
                        buffer.release();
                        buffer = null;
                    }
                    failed(result.isFailed() ? result.getFailure() : new IOException(String.format("HTTP status %d: %s", status, sent.getUri())));
                }
            }
            catch (RuntimeException e) {
                log.log(Level.WARNING, "IO handler failed: " + request, e);
            }
            finally {
                // A finished, re-queued or retried request changes what can start, so the queue is
                // rescheduled after every response.
                schedule();
            }
        }

        private void failed(Throwable cause)
        {
            request.complete();
            RetryContext context = request.getRetryContext();
            // The count checked is that of the failed request. Retries are offered at counts 0, 1
            // and 2; at 3 or more the handler is told the limit is exceeded.
            if (context.getRetryCount() >= MAX_RETRY_COUNT) {
                handler.exceedsRetryLimit(request);
                return;
            }
            // The handler gets a context one count higher and may decline; only a request it
            // returns is queued.
            Optional<IORequest> retry = handler.retry(request, context.next());
            if (retry.isPresent()) {
                // Passing sent and handedOn makes the retry resend the same filtered request and
                // skip the bytes already handed on.
                enqueue(new Exchange(retry.get(), sent, handedOn));
            }
            else {
                handler.fail(request, cause);
            }
        }
    }
}
