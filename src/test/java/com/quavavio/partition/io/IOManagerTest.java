/*
 * Runs a local Jetty server over a temp directory and drives a shared IOManager against it,
 * checking the bytes and callback order of plain, ranged and to-file downloads, retries after a
 * cut-off body or a missing file, waiting on group download quota, request signing, group start
 * limits and config and request validation. The server's wrapping handler records each request's
 * path, Range and Authorization in received and, for a path listed in cutOnce, answers once
 * through CutOff. The server and manager are made once in start() and closed in stop(), so tests
 * clear received beforehand and filter it by path.
 */
package com.quavavio.partition.io;

import com.quavavio.partition.io.auth.AwsAuthentication;
import com.quavavio.partition.io.auth.AwsV4Authentication;
import com.quavavio.partition.io.buffer.IOBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class IOManagerTest
{
    @TempDir
    static Path root;

    private static Server server;
    private static IOManager manager;
    // path, Range and Authorization of each request the server received
    private static final List<String[]> received = new CopyOnWriteArrayList<>();
    // paths whose next response is cut off halfway
    private static final Set<String> cutOnce = ConcurrentHashMap.newKeySet();

    /**
     * The 1024-byte buffer size is what the content-callback count below relies on: a 10,000-byte
     * body arrives as 10 buffers.
     */
    private static final IOConfig config = IOConfig.builder().http()
            .bufferSize(1024).groupBufferSize(64 * 1024).bufferPoolSize(1 << 20)
            .maxThreads(16).minThreads(2).build();

    @BeforeAll
    public static void start()
            throws Exception
    {
        // Served files sit under files/, so their request paths start with /files/, which
        // receivedFor and cutOnce match on; downloads are written to the root beside it.
        Files.createDirectories(root.resolve("files"));
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // The server listens on loopback only; no port is set, so uri() reads the bound port from
        // the connector after start().
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(root));
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public boolean handle(org.eclipse.jetty.server.Request request, org.eclipse.jetty.server.Response response, Callback callback)
                    throws Exception
            {
                // Every request is recorded before it is served, so requests for missing files,
                // which get an error answer, are counted too.
                received.add(new String[] {request.getHttpURI().getPath(), request.getHeaders().get("Range"), request.getHeaders().get("Authorization")});
                // remove() returns true only for the first request after a path is added, so only
                // that one is cut off and its retry is served whole.
                return super.handle(request, cutOnce.remove(request.getHttpURI().getPath()) ? new CutOff(request, response) : response, callback);
            }
        });
        server.start();
        // Made after the server is up; every test but the quota one submits to this manager.
        manager = new IOManager(config);
    }

    @AfterAll
    public static void stop()
            throws Exception
    {
        manager.close();
        server.stop();
    }

    @BeforeEach
    public void clear()
    {
        // Tests assert on the requests they caused, so requests from earlier tests are dropped
        // first.
        received.clear();
    }

    /**
     * Sends the first half of the body, then fails, which drops the connection.
     */
    private static class CutOff
            extends org.eclipse.jetty.server.Response.Wrapper
    {
        /**
         * -1 means the cut point is not known yet; it is read from Content-Length on the first
         * write.
         */
        private long left = -1;

        CutOff(org.eclipse.jetty.server.Request request, org.eclipse.jetty.server.Response response)
        {
            super(request, response);
        }

        @Override
        public void write(boolean last, ByteBuffer content, Callback callback)
        {
            if (left < 0) {
                // For a 307,200-byte body, left becomes 153,600, so the cut falls at the middle
                // byte.
                left = getHeaders().getLongField(HttpHeader.CONTENT_LENGTH) / 2;
            }
            // Chunks that end before the cut point pass through unchanged while left counts down;
            // a chunk that reaches it exactly goes to the cutting branch.
            if (content.remaining() < left) {
                left -= content.remaining();
                super.write(last, content, callback);
                return;
            }
            // Sends only the bytes up to the cut point, not marked last, then fails the caller's
            // callback even when that write succeeds, so the body stops midway; once left is 0,
            // any later write sends nothing and fails the same way.
            ByteBuffer half = content.slice().limit((int) left);
            left = 0;
            super.write(false, half, Callback.from(() -> callback.failed(new IOException("cut off")), callback::failed));
        }
    }

    private static byte[] serve(String name, int size)
            throws IOException
    {
        byte[] data = new byte[size];
        // Seeding with the size makes a file's bytes the same each time it is served at that size.
        new Random(size).nextBytes(data);
        Files.write(root.resolve("files").resolve(name), data);
        return data;
    }

    private static URI uri(String name)
    {
        return IORequest.uriBuilder().scheme("http").hostAndPort("127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort())
                .path("files").path(name).build();
    }

    private static List<String[]> receivedFor(String name)
    {
        // The shared list holds requests for every file, so it is narrowed to the one whose result
        // is checked.
        return received.stream().filter(r -> r[0].equals("/files/" + name)).collect(Collectors.toList());
    }

    /**
     * Keeps the body and the callbacks in the order they came; done counts down on the last one.
     */
    private static class RecordingHandler
            implements IOHandler
    {
        /**
         * content() is synchronized so writes to body do not interleave if buffers are handed over
         * on different threads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set by the test and read through isFinished(), possibly on another thread, hence
         * volatile.
         */
        volatile boolean finished;

        @Override
        public boolean isFinished()
        {
            return finished;
        }

        @Override
        public void start(IORequest req)
        {
            events.add("start");
        }

        @Override
        public synchronized void content(IORequest req, IOBuffer buffer)
        {
            events.add("content");
            byte[] bytes = new byte[buffer.remaining()];
            buffer.getByteBuffer().get(bytes);
            body.write(bytes, 0, bytes.length);
            // The bytes are copied out first, as the buffer is not touched after release().
            buffer.release();
        }

        @Override
        public void succeed(IORequest req)
        {
            events.add("succeed");
        }

        @Override
        public void completed(IORequest req)
        {
            events.add("completed");
            // completed, exceedsRetryLimit and skip each count done down, since each is an end a
            // test waits for.
            done.countDown();
        }

        @Override
        public void exceedsRetryLimit(IORequest req)
        {
            events.add("exceedsRetryLimit:" + req.getRetryContext().getRetryCount());
            done.countDown();
        }

        @Override
        public void skip(IORequest req)
        {
            events.add("skip");
            done.countDown();
        }

        void await()
                throws InterruptedException
        {
            // A 30-second limit fails the test, with the events so far, instead of hanging.
            assertTrue(done.await(30, TimeUnit.SECONDS), events.toString());
        }
    }

    private static IORequest.Builder get(IOGroup group, String name, IOHandler handler)
    {
        return IORequest.builder().httpGet().group(group).uri(uri(name)).handler(handler);
    }

    @Test
    public void groupDownloadsIntoBuffers()
            throws Exception
    {
        byte[] data = serve("plain.bin", 10_000);
        RecordingHandler handler = new RecordingHandler();
        manager.submit(get(manager.createGroup("plain", 1), "plain.bin", handler).build());
        handler.await();

        assertArrayEquals(data, handler.body.toByteArray());
        // 10,000 bytes in 1024-byte buffers gives ceil(10,000 / 1024) = 10 content callbacks.
        assertEquals(10, handler.events.stream().filter("content"::equals).count());
        // With the content events left out, the rest must come in exactly this order.
        assertEquals(List.of("start", "succeed", "completed"), handler.events.stream().filter(e -> !e.equals("content")).collect(Collectors.toList()));
    }

    @Test
    public void largeColumnRequestIsSentInRanges()
            throws Exception
    {
        byte[] data = serve("column.bin", 100_000);
        IOGroup group = manager.createGroup("column", 1);
        RecordingHandler handler = new RecordingHandler();
        // COLUMN priority with a known size makes the request go out as consecutive byte ranges of
        // group.getRequestSize() bytes.
        manager.submit(get(group, "column.bin", handler).priority(IOPriority.COLUMN).size(data.length).build());
        handler.await();

        assertArrayEquals(data, handler.body.toByteArray());
        List<String> ranges = receivedFor("column.bin").stream().map(r -> r[1]).collect(Collectors.toList());
        int step = group.getRequestSize();
        // For a 100,000-byte file the ranges run bytes=0-(step-1), then step to 2*step-1, and the
        // last one ends at byte 99,999.
        assertTrue(ranges.size() > 2, ranges.toString());
        assertEquals("bytes=0-" + (step - 1), ranges.get(0));
        assertEquals("bytes=" + step + "-" + (2 * step - 1), ranges.get(1));
        assertTrue(ranges.get(ranges.size() - 1).endsWith("-" + (data.length - 1)));
    }

    @Test
    public void requestWithFilePathWritesTheFile()
            throws Exception
    {
        byte[] data = serve("tofile.bin", 5000);
        File target = root.resolve("downloaded.bin").toFile();
        RecordingHandler handler = new RecordingHandler();
        manager.submit(get(manager.createGroup("file", 1), "tofile.bin", handler).filePath(target).fileSize(data.length).build());
        handler.await();

        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The body goes straight to the file, so no content events appear between start and
        // succeed.
        assertEquals(List.of("start", "succeed", "completed"), handler.events);
    }

    @Test
    public void cutOffBodyIsRetriedWithoutRepeatingBytes()
            throws Exception
    {
        // 307,200 bytes puts the cut at byte 153,600 on the first try of each kind.
        byte[] data = serve("cut.bin", 307_200);
        IOGroup group = manager.createGroup("cut", 1);
        File target = root.resolve("cut-download.bin").toFile();
        // plain into buffers, in ranges, into a file
        for (int kind = 0; kind < 3; kind++) {
            received.clear();
            // Listed again each round, because the first request of the previous round took it off
            // the set.
            cutOnce.add("/files/cut.bin");
            RecordingHandler handler = new RecordingHandler();
            IORequest.Builder builder = get(group, "cut.bin", handler);
            // kind 0 downloads into buffers, kind 1 in COLUMN ranges, kind 2 into a file.
            manager.submit((kind == 0 ? builder : kind == 1 ? builder.priority(IOPriority.COLUMN).size(data.length) : builder.filePath(target).fileSize(data.length)).build());
            handler.await();
            // Matching the whole file shows that bytes delivered before the cut were not delivered
            // again after the retry.
            assertArrayEquals(data, kind == 2 ? Files.readAllBytes(target.toPath()) : handler.body.toByteArray(), "kind " + kind);
            // the first request was cut off and sent again as it was
            List<String[]> sent = receivedFor("cut.bin");
            // The retry carries the same Range header as the cut request; for a plain download
            // both are null.
            assertEquals(sent.get(0)[1], sent.get(1)[1]);
        }
    }

    @Test
    public void fileRequestsWaitForReleasedQuota()
            throws Exception
    {
        byte[] data = serve("quota.bin", 307_200);
        // The group download quota is half of one file, so the three to-file requests cannot all
        // hold their space at once.
        try (IOManager quota = new IOManager(IOConfig.builder().http().bufferSize(1024).groupBufferSize(64 * 1024).bufferPoolSize(1 << 20)
                .groupDownloadSize(data.length / 2).build())) {
            IOGroup group = quota.createGroup("quota", 1);
            List<RecordingHandler> handlers = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                handlers.add(new RecordingHandler());
                quota.submit(get(group, "quota.bin", handlers.get(i)).filePath(root.resolve("quota" + i).toFile()).fileSize(data.length).build());
            }
            for (int i = 0; i < 3; i++) {
                handlers.get(i).await();
                assertArrayEquals(data, Files.readAllBytes(root.resolve("quota" + i)));
                if (i < 2) {
                    // Checked after file i finishes but before its space is released, so file i+1
                    // must not have started yet.
                    assertEquals(List.of(), handlers.get(i + 1).events, "file " + (i + 1) + " started before the space was released");
                }
                // released by the caller, as it is through with the file
                group.releaseDiskSpace(data.length);
            }
        }
    }

    @Test
    public void missingFileIsRetriedAndFinishedHandlersAreSkipped()
            throws Exception
    {
        RecordingHandler handler = new RecordingHandler();
        IOGroup group = manager.createGroup("missing", 1);
        manager.submit(get(group, "missing.bin", handler).build());
        handler.await();
        // A missing file is retried until the retry count reaches MAX_RETRY_COUNT, and that count
        // is reported in the last event.
        assertEquals("exceedsRetryLimit:" + IOManager.MAX_RETRY_COUNT, handler.events.get(handler.events.size() - 1));
        // The first try plus MAX_RETRY_COUNT retries makes MAX_RETRY_COUNT + 1 requests to the
        // server.
        assertEquals(IOManager.MAX_RETRY_COUNT + 1, receivedFor("missing.bin").size());

        serve("unwanted.bin", 100);
        RecordingHandler finished = new RecordingHandler();
        finished.finished = true;
        manager.submit(get(group, "unwanted.bin", finished).build());
        finished.await();
        assertEquals(List.of("skip"), finished.events);
        // A handler that is already finished is skipped before any request is sent, so the server
        // sees none.
        assertEquals(0, receivedFor("unwanted.bin").size());
    }

    @Test
    public void signedRequestsCarryTheExpectedAuthorization()
            throws Exception
    {
        serve("a b.bin", 100);
        serve("a b+1.bin", 100);
        IOGroup group = manager.createGroup("signed", 1);
        String accessKey = "AKIDEXAMPLE";
        // not ASCII, while the test JVM's default charset is US-ASCII (pom.xml)
        String secretKey = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY\u00e9";
        // Base URI of the served files; names are appended already encoded, so the exact escapes
        // (%20, %2B and %2F in the query) are what gets signed.
        String files = uri("").toString();

        RecordingHandler v4 = new RecordingHandler();
        // A fixed X-Amz-Date header makes the V4 signature repeatable.
        manager.submit(IORequest.builder().httpGet().group(group).handler(v4).uri(URI.create(files + "a%20b.bin?prefix=dir%2Fsub&versionId=v1"))
                .header("X-Amz-Date", "20240102T030405Z")
                .filter(new AwsV4Authentication("storage.test", "us-east-1", "execute-api", accessKey, secretKey)).build());
        v4.await();
        RecordingHandler v2 = new RecordingHandler();
        // A fixed Date header makes the older signature repeatable; %2B checks that an encoded
        // plus in the path is signed as given.
        manager.submit(IORequest.builder().httpGet().group(group).handler(v2).uri(URI.create(files + "a%20b%2B1.bin"))
                .header("Date", "Tue, 02 Jan 2024 03:04:05 GMT")
                .filter(new AwsAuthentication(accessKey, secretKey)).build());
        v2.await();

        // computed apart from the code under test, for these keys, GET, these encoded paths and query, and these dates
        assertEquals(List.of(
                "AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20240102/us-east-1/execute-api/aws4_request, SignedHeaders=host;x-amz-content-sha256;x-amz-date, "
                        + "Signature=db9818ea3a91279d62daddf04cf09a48e2234f447a2ce2c1dae5b1a755ab2a13",
                "AWS AKIDEXAMPLE:ZZtAYXIXM+RHVMuW92OK7EnIoU8="),
                received.stream().map(r -> r[2]).collect(Collectors.toList()));

        // without a Date header, the current time is given as an RFC 1123 date whatever the locale
        Locale locale = Locale.getDefault();
        // Under a French default locale, day and month names formatted with the default locale
        // would be French and fail the RFC 1123 parse below, which expects English names.
        Locale.setDefault(Locale.FRANCE);
        try {
            String date = new AwsAuthentication(accessKey, secretKey).filter(get(group, "x", v2).build()).getHeader("Date");
            ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME);
            assertTrue(date.endsWith(" GMT"), date);
        }
        finally {
            // The default locale is restored so tests run later in the same JVM are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void groupStartsRequestsWithinItsLimits()
    {
        IOGroup group = manager.createGroup("limits", 1);
        RecordingHandler handler = new RecordingHandler();
        List<IORequest> running = new ArrayList<>();
        // Requests built without a priority fill the HEADER limit here.
        for (int i = 0; i < IOPriority.MAX_REQUESTS_PER_PRIORITY[IOPriority.HEADER.ordinal()]; i++) {
            IORequest request = get(group, "x", handler).build();
            assertTrue(group.needStart(request));
            // start() counts the request as running in its group until complete() is called.
            running.add(request.start());
        }
        // HEADER requests at their limit hold back both priorities, but not a retry
        assertFalse(group.needStart(get(group, "x", handler).build()));
        assertFalse(group.needStart(get(group, "x", handler).priority(IOPriority.COLUMN).build()));
        // A retry may start even while the group is at its limit.
        assertTrue(group.needStart(get(group, "x", handler).retry(new RetryContext().next()).build()));
        running.get(0).complete();
        // One completed HEADER request frees a slot, so a COLUMN request may start again.
        assertTrue(group.needStart(get(group, "x", handler).priority(IOPriority.COLUMN).build()));

        handler.finished = true;
        // Once the handler is finished, even a retry is not started.
        assertFalse(group.needStart(get(group, "x", handler).retry(new RetryContext().next()).build()));
    }

    @Test
    public void uriBuilderJoinsHostPortAndSegments()
    {
        // Segments are joined with a single slash whether or not they carry their own leading or
        // trailing slash, and the space is escaped as %20.
        assertEquals("http://localhost:8080/bucket/dir/a%20b.mpc",
                IORequest.uriBuilder().scheme("http").hostAndPort("localhost:8080").path("bucket/").path("/dir").path("a b.mpc").build().toString());
    }

    @Test
    public void invalidConfigsAndRequestsAreRefused()
    {
        // A 512-byte buffer is refused, as is a group buffer equal to the buffer size.
        assertThrows(IllegalStateException.class, () -> IOConfig.builder().http().bufferSize(512).build());
        assertThrows(IllegalStateException.class, () -> IOConfig.builder().http().bufferSize(4096).groupBufferSize(4096).build());

        IOGroup group = manager.createGroup("invalid", 1);
        RecordingHandler handler = new RecordingHandler();
        // A request is refused without a group, without a handler, with a size of 0, or with a
        // file path but no file size.
        assertThrows(IllegalStateException.class, () -> IORequest.builder().httpGet().uri(uri("x")).handler(handler).build());
        assertThrows(IllegalStateException.class, () -> IORequest.builder().httpGet().uri(uri("x")).group(group).build());
        assertThrows(IllegalStateException.class, () -> get(group, "x", handler).size(0).build());
        assertThrows(IllegalStateException.class, () -> get(group, "x", handler).filePath(root.resolve("x").toFile()).build());
    }
}
