/*
 * Describes one ranged I/O operation against a URI and tracks its lifecycle within an IOGroup. A
 * Builder validates the settings and, for HTTP, appends a RangeFilter; applyFilters then passes
 * the request through each filter, and filters derive new immutable copies through addHeader that
 * share the retry context and buffer counter. start moves the request to RUNNING and complete
 * moves it to COMPLETED, and the group is told of each step, as it is of every buffer allocation
 * and release. When a file path is set, received data can be appended to a lazily opened file
 * channel that completion closes. UriBuilder assembles target URIs from scheme, host, port and
 * path segments.
 */
package com.quavavio.partition.io;

import com.quavavio.partition.io.buffer.IOBufferListener;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Strings;
import com.quavavio.spark.thirdparty.com.google.common.collect.ArrayListMultimap;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableList;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableListMultimap;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableMap;
import com.quavavio.spark.thirdparty.com.google.common.collect.Iterables;
import com.quavavio.spark.thirdparty.com.google.common.collect.LinkedListMultimap;
import com.quavavio.spark.thirdparty.com.google.common.collect.ListMultimap;
import com.quavavio.spark.thirdparty.com.google.common.collect.Multimap;
import com.quavavio.spark.thirdparty.com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import static com.quavavio.spark.thirdparty.com.google.common.base.Preconditions.checkNotNull;
import static com.quavavio.spark.thirdparty.com.google.common.base.Preconditions.checkState;
import static com.quavavio.spark.thirdparty.com.google.common.base.Throwables.propagate;

/**
 * A request of IO operation, responsible for:
 *
 * <ul>
 * <li>Filters RequestFilter to attach special headers</li>
 * <li>Create RetryContext</li>
 * <li>Holds URI to send</li>
 * </ul>
 */
public class IORequest
        implements IOBufferListener
{
    private static final Logger log = Logger.getLogger(IORequest.class.getName());

    /**
     * Keys under which setThis stores the request object itself and its creation time in epoch
     * milliseconds.
     */
    public static final String ATTRIBUTE_THIS = "_IO_REQUEST_";
    public static final String ATTRIBUTE_CREATED_AT = "_IO_REQUEST_CREATED_AT_";
    public static final String ATTRIBUTE_STARTED_AT = "_IO_REQUEST_STARTED_AT_";

    private final IOGroup group;
    private final long offset;
    private final long size;
    private final URI uri;
    private final String method;
    private final IOPriority priority;
    private final IOHandler handler;
    private final RetryContext retryContext;
    private final ListMultimap<String, String> headers;
    private final Map<String, Object> attributes;
    private final List<IORequestFilter> filters;
    private final Path filePath;
    private final long fileSize;
    /**
     * Moves from PENDING to RUNNING in start and from RUNNING to COMPLETED in complete; every
     * newly constructed copy begins PENDING.
     */
    private final AtomicReference<State> state;
    /**
     * Number of buffers this request currently holds; requests derived through addHeader share
     * this same counter object, so allocations made through any of them are counted together.
     */
    private final AtomicInteger bufferAllocated;
    /**
     * Set on the first getFileChannel call and cleared by closeFileChannel; each instance, derived
     * copies included, has its own reference.
     */
    private final AtomicReference<FileChannel> fileChannel = new AtomicReference<>();
    private final AtomicReference<IORequest> filteredRequest = new AtomicReference<>();

    /**
     * Headers and filters are copied into immutable collections, so later changes to the builder's
     * collections do not reach the request.
     */
    private IORequest(IOGroup group,
                      IOPriority priority,
                      long offset,
                      long size,
                      URI uri,
                      String method,
                      IOHandler handler,
                      RetryContext retryContext,
                      Path filePath,
                      long fileSize,
                      Multimap<String, String> requestHeaders,
                      Map<String, Object> requestAttributes,
                      List<IORequestFilter> requestFilters)
    {
        this.group = group;
        this.priority = priority;
        this.offset = offset;
        this.size = size;
        this.uri = uri;
        this.method = method;
        this.handler = handler;
        this.retryContext = retryContext;
        this.headers = ImmutableListMultimap.copyOf(requestHeaders);
        this.filters = ImmutableList.copyOf(requestFilters);
        this.state = new AtomicReference<>(State.PENDING);
        this.bufferAllocated = new AtomicInteger();
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.attributes = setThis(requestAttributes);
    }

    /**
     * Creates a fresh PENDING copy for another attempt, with the given retry context and a new
     * zero buffer counter, keeping the headers, attributes and the same filter instances, so a
     * RangeFilter's remaining byte count carries over into the copy.
     */
    public IORequest(IORequest request, RetryContext context)
    {
        this(request, context, new AtomicInteger(), request.getHeaders());
    }

    /**
     * Shared by the retry constructor and addHeader; attributes are copied as they are, so no new
     * creation time is recorded.
     */
    private IORequest(IORequest request, RetryContext retryContext, AtomicInteger bufferAllocated, Multimap<String, String> requestHeaders)
    {
        this.group = request.group;
        this.priority = request.priority;
        this.offset = request.offset;
        this.size = request.size;
        this.uri = request.uri;
        this.method = request.method;
        this.handler = request.handler;
        this.retryContext = retryContext;
        this.filters = request.filters;
        this.state = new AtomicReference<>(State.PENDING);
        this.bufferAllocated = bufferAllocated;
        this.filePath = request.filePath;
        this.fileSize = request.fileSize;
        this.headers = ImmutableListMultimap.copyOf(requestHeaders);
        this.attributes = ImmutableMap.copyOf(request.attributes);
    }

    /**
     * The two entries overwrite any caller attributes with the same keys before the map is frozen.
     */
    private Map<String, Object> setThis(Map<String, Object> attrs)
    {
        HashMap<String, Object> merged = new HashMap<>(attrs);
        merged.put(ATTRIBUTE_THIS, this);
        merged.put(ATTRIBUTE_CREATED_AT, System.currentTimeMillis());
        return ImmutableMap.copyOf(merged);
    }

    public IOGroup getGroup()
    {
        return group;
    }

    public IOPriority getPriority()
    {
        return priority;
    }

    public long getOffset()
    {
        return offset;
    }

    public long getSize()
    {
        return size;
    }

    public URI getUri()
    {
        return uri;
    }

    /**
     * Returns null when no file path was configured. The channel is opened once in create, write
     * and append mode and then cached; it is never reopened after completion, and since complete
     * clears the cache, later calls return null.
     */
    public FileChannel getFileChannel()
            throws IOException
    {
        if (filePath == null) {
            return null;
        }

        if (fileChannel.get() == null && state.get() != State.COMPLETED) {
            fileChannel.set(FileChannel.open(filePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND));
        }

        return fileChannel.get();
    }

    public void closeFileChannel()
    {
        // getAndSet clears the reference before closing, so a repeated call finds null and does
        // nothing; close failures are ignored.
        FileChannel channel = fileChannel.getAndSet(null);
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            }
            catch (IOException ignore) {
            }
        }
    }

    public Path getFilePath()
    {
        return filePath;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static UriBuilder uriBuilder()
    {
        return new UriBuilder();
    }

    public String getMethod()
    {
        return method;
    }

    public Multimap<String, String> getHeaders()
    {
        return headers;
    }

    public IOHandler getHandler()
    {
        return handler;
    }

    /**
     * Each filter receives the previous filter's output, so filters run in the order they were
     * added, with the builder's RangeFilter last for HTTP. RangeFilter returns a new copy via
     * addHeader, leaving this request's headers unchanged.
     */
    public IORequest applyFilters()
    {
        IORequest request = this;
        for (IORequestFilter filter : filters) {
            request = filter.filter(request);
        }
        filteredRequest.set(request);
        return request;
    }

    public String getHeader(String name)
    {
        // The name is lower-cased like in every header setter, so lookup ignores case; returns
        // null when the header is absent and throws IllegalArgumentException when it holds more
        // than one value.
        return Iterables.getOnlyElement(headers.get(name.toLowerCase(Locale.ENGLISH)), null);
    }

    public List<String> getHeaders(String name)
    {
        return headers.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns a new PENDING request with the value appended to any existing ones; the copy shares
     * this request's retry context and buffer counter.
     */
    public IORequest addHeader(String name, String value)
    {
        ListMultimap<String, String> newHeaders = ArrayListMultimap.create();
        newHeaders.putAll(this.headers);
        newHeaders.put(name.toLowerCase(Locale.ENGLISH), value);
        return new IORequest(this, retryContext, bufferAllocated, newHeaders);
    }

    public RetryContext getRetryContext()
    {
        return retryContext;
    }

    @Override
    public void bufferAllocated()
    {
        // Raises both the local count and the group total so the two stay in step.
        bufferAllocated.incrementAndGet();
        group.bufferAllocated();
    }

    @Override
    public void bufferReleased()
    {
        // A negative count is only logged; the release still reaches the group, so the group total
        // is decremented anyway.
        if (bufferAllocated.decrementAndGet() < 0) {
            log.severe("Buffer released multiple times");
        }

        group.bufferReleased();
    }

    public int getQueuedBufferCount()
    {
        return bufferAllocated.get();
    }

    public void complete()
    {
        // compareAndSet lets completion happen only from RUNNING, so a second call, or a call
        // before start, neither closes the channel nor notifies the group again.
        if (state.compareAndSet(State.RUNNING, State.COMPLETED)) {
            closeFileChannel();
            group.complete(this);
        }
    }

    public boolean completed()
    {
        return state.get() == State.COMPLETED;
    }

    IORequest start()
    {
        // The state is swapped to RUNNING before the check, so only an already running request is
        // rejected; a PENDING or COMPLETED one becomes RUNNING and is reported to the group.
        checkState(state.getAndSet(State.RUNNING) != State.RUNNING, "IORequest is already started");
        group.start(this);
        return this;
    }

    boolean started()
    {
        // True in both RUNNING and COMPLETED.
        return state.get() != State.PENDING;
    }

    public boolean hasMore()
    {
        // True while any filter still has work; for a RangeFilter that means bytes not yet covered
        // by a Range header.
        return filters.stream().anyMatch(filter -> filter.hasMore());
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("group", group.getId())
                .add("uri", uri.toString())
                .add("state", state.toString())
                .add("buffer", bufferAllocated.get())
                .add("handler-fin", handler.isFinished())
                .toString();
    }

    private enum State
    {
        PENDING,
        RUNNING,
        COMPLETED,
    }

    public static class Builder
    {
        private IOServiceType serviceType;
        private IOGroup group;
        private long offset;
        /**
         * -1 marks an unknown size, for which RangeFilter adds no Range header; build rejects only
         * zero.
         */
        private long size = -1L;
        private URI uri;
        private String method = "GET";
        private IOPriority priority = IOPriority.HEADER;
        private IOHandler handler;
        /**
         * Defaults to a fresh context; retry replaces it with a copy of the one given.
         */
        private RetryContext retryContext = new RetryContext();

        // Used to write binary data to a local file
        private Path filePath;
        private long fileSize = -1L;

        private final ListMultimap<String, String> headers = ArrayListMultimap.create();
        private final HashMap<String, Object> attributes = new HashMap<>();
        private final ArrayList<IORequestFilter> filters = new ArrayList<>();

        public Builder about(IOServiceType serviceType)
        {
            this.serviceType = serviceType;
            return this;
        }

        public Builder http()
        {
            return about(IOServiceType.HTTP);
        }

        public Builder httpGet()
        {
            method("GET");
            return about(IOServiceType.HTTP);
        }

        public Builder httpPost()
        {
            method("POST");
            return about(IOServiceType.HTTP);
        }

        public Builder group(IOGroup group)
        {
            this.group = group;
            return this;
        }

        public Builder offset(long offset)
        {
            this.offset = offset;
            return this;
        }

        public Builder size(long size)
        {
            this.size = size;
            return this;
        }

        public Builder uri(URI uri)
        {
            this.uri = uri;
            return this;
        }

        public Builder method(String method)
        {
            this.method = method;
            return this;
        }

        public Builder priority(IOPriority priority)
        {
            this.priority = priority;
            return this;
        }

        public Builder handler(IOHandler handler)
        {
            this.handler = handler;
            return this;
        }

        public Builder filePath(Path filePath)
        {
            this.filePath = filePath;
            return this;
        }

        public Builder filePath(File file)
        {
            this.filePath = file.toPath();
            return this;
        }

        public Builder fileSize(long fileSize)
        {
            this.fileSize = fileSize;
            return this;
        }

        public Builder retry(RetryContext context)
        {
            this.retryContext = new RetryContext(context);
            return this;
        }

        public Builder header(String name, String value)
        {
            // Replaces every existing value for the name, whereas addHeader keeps them; both
            // lower-case the name so lookups match regardless of case.
            this.headers.removeAll(name.toLowerCase(Locale.ENGLISH));
            this.headers.put(name.toLowerCase(Locale.ENGLISH), value);
            return this;
        }

        public Builder addHeader(String name, String value)
        {
            this.headers.put(name.toLowerCase(Locale.ENGLISH), value);
            return this;
        }

        public Builder addAttribute(String key, String value)
        {
            this.attributes.put(key, value);
            return this;
        }

        public Builder filter(IORequestFilter filter)
        {
            this.filters.add(filter);
            return this;
        }

        public Builder filter(List<IORequestFilter> filtersToAdd)
        {
            this.filters.addAll(filtersToAdd);
            return this;
        }

        public IORequest build()
        {
            checkState(serviceType != null, "serviceType has not been set");
            checkState(group != null, "group has not been set");
            checkState(handler != null, "handler has not been set");
            checkState(size != 0L, "size cannot be zero");

            // Passes only when both are set with a positive size or neither is: a path with
            // fileSize -1 gives false XOR false and fails, and no path with fileSize 10 gives true
            // XOR true and fails.
            checkState((fileSize > 0L) ^ (filePath == null), "filePath and fileSize must be set together");

            // Each request gets its own RangeFilter, so building again adds none to this builder.
            List<IORequestFilter> requestFilters = new ArrayList<>(filters);
            if (this.serviceType == IOServiceType.HTTP) {
                checkState(method != null, "method has not been set");
                // Appended after the caller's filters, so the Range header is added to the request
                // those filters produced.
                requestFilters.add(new RangeFilter(size));
            }

            // The constructor copies the builder's collections, so further builder calls do not
            // change the built request.
            return new IORequest(group, priority, offset, size, uri, method, handler, retryContext, filePath, fileSize, headers, attributes, requestFilters);
        }
    }

    public static class UriBuilder
    {
        private String scheme;
        private String host;
        private int port = -1;
        private String path = "";
        private final ListMultimap<String, String> params = LinkedListMultimap.create();

        /**
         * Copies scheme, host, port and path but not the query or fragment; the port is -1 when
         * the URI has none.
         */
        public UriBuilder fromUri(URI uri)
        {
            this.scheme = uri.getScheme();
            this.host = uri.getHost();
            this.port = uri.getPort();
            this.path = uri.getPath();
            return this;
        }

        public UriBuilder scheme(String scheme)
        {
            this.scheme = scheme;
            return this;
        }

        public UriBuilder host(String host)
        {
            this.host = host;
            return this;
        }

        public UriBuilder port(int port)
        {
            this.port = port;
            return this;
        }

        public UriBuilder hostAndPort(String address)
        {
            return hostAndPort(HostAndPort.fromString(address));
        }

        /**
         * The current port is kept when the address carries none: "node1:8080" sets host and port,
         * while "node1" changes only the host.
         */
        public UriBuilder hostAndPort(HostAndPort hostAndPort)
        {
            this.host = hostAndPort.getHost();
            if (hostAndPort.hasPort()) {
                this.port = hostAndPort.getPort();
            }
            return this;
        }

        /**
         * Joins with exactly one slash when the segment has at most one leading slash: "/a" plus
         * "b" and "/a/" plus "/b" both give "/a/b", and an empty path plus "b" gives "/b".
         */
        public UriBuilder path(String segment)
        {
            checkNotNull(segment, "path is null");

            StringBuilder builder = new StringBuilder(path);
            if (!path.endsWith("/")) {
                builder.append('/');
            }
            if (segment.startsWith("/")) {
                segment = segment.substring(1);
            }

            builder.append(segment);
            path = builder.toString();
            return this;
        }

        public URI build()
        {
            checkState(scheme != null, "scheme has not been set");
            checkState(host != null, "host has not been set");

            try {
                // The multi-argument URI constructor quotes illegal characters, and a port of -1
                // leaves the port out.
                // An empty query is passed as null, since "" would still add a bare '?'.
                return new URI(scheme, null, host, port, path, Strings.emptyToNull(toQueryString()), null);
            }
            catch (URISyntaxException e) {
                // propagate rethrows the checked exception wrapped in a RuntimeException, so
                // callers need no throws clause.
                throw propagate(e);
            }
        }

        /**
         * Entries come out in insertion order because the multimap is linked. Keys and values are
         * form-encoded in UTF-8, a null value leaves a bare key, and entries are joined by '&':
         * (a, "x y") then (b, null) gives "?a=x+y&b". No entries give "".
         */
        private String toQueryString()
        {
            StringBuilder builder = new StringBuilder();
            try {
                if (!params.isEmpty()) {
                    builder.append('?');
                    for (Iterator<Map.Entry<String, String>> it = params.entries().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();

                        builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()));

                        if (entry.getValue() != null) {
                            builder.append('=');
                            builder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
                        }

                        if (it.hasNext()) {
                            builder.append('&');
                        }
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                throw propagate(e);
            }

            return builder.toString();
        }
    }
}
