/*
 * Holds the immutable settings for the IO layer (service type, buffer and download size limits,
 * timeouts, thread bounds, key store, SOCKS proxy and a string-to-string path map) and creates
 * them through the nested Builder. Callers start with builder(), set the service type through
 * about() or http(), override any defaults they need, and finish with build(). build() checks the
 * service type and buffer sizes before calling the private constructor. Every field is final and
 * the path map is an immutable copy, so an instance never changes after construction.
 */
package com.quavavio.partition.io;

import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.ImmutableMap;
import com.quavavio.spark.thirdparty.com.google.common.net.HostAndPort;
import com.quavavio.spark.thirdparty.com.google.common.primitives.Ints;

import java.util.Map;

public class IOConfig {
  private final IOServiceType serviceType;
  private final int maxConnectionsPerServer;
  private final int bufferSize;
  /**
   * IOGroup divides this by bufferSize to get how many buffers one group may hold, and build()
   * requires it to be strictly larger than bufferSize.
   */
  private final long groupBufferSize;
  /**
   * Per-group download budget in bytes: IOGroup starts its available counter at this value and
   * resets the counter to it when the group's last user leaves.
   */
  private final long groupDownloadSize;
  private final long systemDownloadSize;
  private final long bufferPoolSize;
  private final long receiveSocketBufferSize;
  private final long connectTimeout;
  private final long idleTimeout;
  private final String keyStorePath;
  private final String keyStorePassword;
  private final HostAndPort socksProxy;
  private final int maxThreads;
  private final int minThreads;
  private final long requestTimeout;
  private final ImmutableMap<String, String> pathMap;

  private IOConfig(
      IOServiceType serviceType,
      int maxConnectionsPerServer,
      int bufferSize,
      long groupBufferSize,
      long groupDownloadSize,
      long systemDownloadSize,
      long bufferPoolSize,
      long receiveSocketBufferSize,
      long connectTimeout,
      long idleTimeout,
      long requestTimeout,
      int maxThreads,
      int minThreads,
      String keyStorePath,
      String keyStorePassword,
      HostAndPort socksProxy,
      Map<String, String> pathMap) {
    this.serviceType = serviceType;
    this.maxConnectionsPerServer = maxConnectionsPerServer;
    this.bufferSize = bufferSize;
    this.groupBufferSize = groupBufferSize;
    this.groupDownloadSize = groupDownloadSize;
    this.systemDownloadSize = systemDownloadSize;
    this.bufferPoolSize = bufferPoolSize;
    this.receiveSocketBufferSize = receiveSocketBufferSize;
    this.connectTimeout = connectTimeout;
    this.idleTimeout = idleTimeout;
    this.requestTimeout = requestTimeout;
    this.maxThreads = maxThreads;
    this.minThreads = minThreads;
    this.keyStorePath = keyStorePath;
    this.keyStorePassword = keyStorePassword;
    this.socksProxy = socksProxy;
    // copyOf throws NullPointerException on a null key or value. The Builder always passes an
    // already built map here.
    this.pathMap = ImmutableMap.copyOf(pathMap);
  }

  public static Builder builder() {
    return new Builder();
  }

  public IOServiceType getServiceType() {
    return serviceType;
  }

  public String getKeyStorePath() {
    return keyStorePath;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public long getReceiveSocketBufferSize() {
    return receiveSocketBufferSize;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public long getGroupBufferSize() {
    return groupBufferSize;
  }

  public long getGroupDownloadSize() {
    return groupDownloadSize;
  }

  public long getSystemDownloadSize() {
    return systemDownloadSize;
  }

  public long getBufferPoolSize() {
    return bufferPoolSize;
  }

  public int getMaxConnectionsPerServer() {
    return maxConnectionsPerServer;
  }

  public long getIdleTimeout() {
    return idleTimeout;
  }

  public long getConnectTimeout() {
    return connectTimeout;
  }

  public long getRequestTimeout() {
    return requestTimeout;
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  public int getMinThreads() {
    return minThreads;
  }

  public HostAndPort getSocksProxy() {
    return socksProxy;
  }

  public Map<String, String> getPathMap() {
    return pathMap;
  }

  public static class Builder {
    private IOServiceType serviceType;
    private int maxConnectionsPerServer = 10;
    /**
     * With the 64M group default this gives 67,108,864 / 131,072 = 512 buffers per group.
     */
    private int bufferSize = 128 * 1024; // 128kb
    /**
     * Evaluated in int arithmetic as 67,108,864, which fits in an int before widening to long.
     */
    private long groupBufferSize = 64 * 1024 * 1024; // 64M
    private long groupDownloadSize = 1_073_741_824L; // 1GB
    /**
     * The 1L operand makes the whole product long (32,212,254,720). The same expression in int
     * arithmetic would not fit.
     */
    private long systemDownloadSize = 30 * (1L << 30); // 30GB
    private long bufferPoolSize = 1_073_741_824L;
    private long receiveSocketBufferSize = 1024 * 1024; // 1MB
    private long connectTimeout = 5 * 1000; // 5sec
    private long idleTimeout = 10 * 1000; // 10sec
    private long requestTimeout = 300 * 1000; // 300sec
    private int maxThreads = 200;
    private int minThreads = 10;
    private String keyStorePath;
    private String keyStorePassword;
    private HostAndPort socksProxy;
    /**
     * Collects entries across every addPathMap call and is turned into the final map only in
     * build().
     */
    private ImmutableMap.Builder<String, String> pathMap = ImmutableMap.builder();

    /**
     * The service type is the one setting build() requires. A later call overwrites an earlier
     * one.
     */
    public Builder about(IOServiceType serviceType) {
      this.serviceType = serviceType;
      return this;
    }

    /**
     * Shorthand for about(IOServiceType.HTTP).
     */
    public Builder http() {
      return about(IOServiceType.HTTP);
    }

    public Builder maxConnectionsPerServer(int maxConnectionsPerServer) {
      this.maxConnectionsPerServer = maxConnectionsPerServer;
      return this;
    }

    public Builder receiveSocketBufferSize(long receiveSocketBufferSize) {
      this.receiveSocketBufferSize = receiveSocketBufferSize;
      return this;
    }

    public Builder bufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
      return this;
    }

    /**
     * Ints.checkedCast throws IllegalArgumentException for values outside the int range, such as
     * 3L << 30, instead of silently truncating.
     */
    public Builder bufferSize(long size) {
      this.bufferSize = Ints.checkedCast(size);
      return this;
    }

    public Builder groupBufferSize(long groupBufferSize) {
      this.groupBufferSize = groupBufferSize;
      return this;
    }

    public Builder groupDownloadSize(long groupDownloadSize) {
      this.groupDownloadSize = groupDownloadSize;
      return this;
    }

    public Builder systemDownloadSize(long systemDownloadSize) {
      this.systemDownloadSize = systemDownloadSize;
      return this;
    }

    public Builder bufferPoolSize(long bufferPoolSize) {
      this.bufferPoolSize = bufferPoolSize;
      return this;
    }

    public Builder connectTimeout(long connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder idleTimeout(long idleTimeout) {
      this.idleTimeout = idleTimeout;
      return this;
    }

    public Builder requestTimeout(long requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    public Builder maxThreads(int maxThreads) {
      this.maxThreads = maxThreads;
      return this;
    }

    public Builder minThreads(int minThreads) {
      this.minThreads = minThreads;
      return this;
    }

    public Builder keyStorePath(String keyStorePath) {
      this.keyStorePath = keyStorePath;
      return this;
    }

    public Builder keyStorePassword(String keyStorePassword) {
      this.keyStorePassword = keyStorePassword;
      return this;
    }

    public Builder socksProxy(HostAndPort socksProxy) {
      this.socksProxy = socksProxy;
      return this;
    }

    /**
     * The Guava map builder throws NullPointerException at once on a null key or value. A key
     * added twice makes build() fail with IllegalArgumentException.
     */
    public Builder addPathMap(String key, String value) {
      pathMap.put(key, value);
      return this;
    }

    /**
     * Copies every entry of m, under the same null and duplicate-key rules as the single-entry
     * overload.
     */
    public Builder addPathMap(Map<String, String> m) {
      pathMap.putAll(m);
      return this;
    }

    /**
     * Example: bufferSize 512 fails the second check, and bufferSize 131,072 with groupBufferSize
     * 131,072 fails the third because the group size must be strictly larger. No other field is
     * checked, so values such as minThreads above maxThreads pass.
     */
    public IOConfig build() {
      Preconditions.checkState(serviceType != null, "serviceType has not been set");
      Preconditions.checkState(
          bufferSize >= 1024, "bufferSize too small. bufferSize: %d", bufferSize);
      Preconditions.checkState(
          groupBufferSize > bufferSize,
          "group buffer size too small. bufferSize: %d, groupBufferSize: %d",
          bufferSize,
          groupBufferSize);

      // pathMap.build() is where a duplicate key is finally rejected.
      return new IOConfig(
          serviceType,
          maxConnectionsPerServer,
          bufferSize,
          groupBufferSize,
          groupDownloadSize,
          systemDownloadSize,
          bufferPoolSize,
          receiveSocketBufferSize,
          connectTimeout,
          idleTimeout,
          requestTimeout,
          maxThreads,
          minThreads,
          keyStorePath,
          keyStorePassword,
          socksProxy,
          pathMap.build());
    }
  }
}
