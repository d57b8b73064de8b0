/*
 * Collects a producer's settings: a connection config built once from endpoint and credentials,
 * and mutable options with defaults of a 10 second async buffer time, parallelism 1, TT records
 * off and deflate compression.
 */
package com.aliyun.datahub.clientlibrary.config;

import com.aliyun.datahub.client.common.DatahubConfig;

public class ProducerConfig {
  private final DatahubConfig datahubConfig;
  /**
   * DatahubProducer reads this once in its constructor, so changing it later affects only
   * producers built afterwards.
   */
  private long maxAsyncBufferTimeMs = 10000L;
  private int parallelism = 1;
  private boolean genTTRecord = false;
  /**
   * TTCompressUtils knows only "deflate" and "zstd"; it throws IllegalArgumentException for any
   * other name.
   */
  private String ttCompressType = "deflate";

  public ProducerConfig(String endpoint, String accessId, String accessKey) {
    this.datahubConfig = new DatahubConfig(endpoint, accessId, accessKey);
  }

  public DatahubConfig getDatahubConfig() {
    return datahubConfig;
  }

  public long getMaxAsyncBufferTimeMs() {
    return maxAsyncBufferTimeMs;
  }

  /**
   * A batch of sendAsync records goes out at the latest this long after its first record came in.
   */
  public void setMaxAsyncBufferTimeMs(long maxAsyncBufferTimeMs) {
    this.maxAsyncBufferTimeMs = maxAsyncBufferTimeMs;
  }

  public int getParallelism() {
    return parallelism;
  }

  public void setParallelism(int parallelism) {
    this.parallelism = parallelism;
  }

  public boolean isGenTTRecord() {
    return genTTRecord;
  }

  public void setGenTTRecord(boolean genTTRecord) {
    this.genTTRecord = genTTRecord;
  }

  public String getTtCompressType() {
    return ttCompressType;
  }

  public void setTtCompressType(String ttCompressType) {
    this.ttCompressType = ttCompressType;
  }
}
