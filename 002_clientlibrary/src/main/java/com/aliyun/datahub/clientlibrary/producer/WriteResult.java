package com.aliyun.datahub.clientlibrary.producer;

/**
 * Both times are in milliseconds. The elapsed time covers the send time, since the write happens
 * within it.
 */
public class WriteResult {
  private final String shardId;
  private final long elapsedTimeMs;
  private final long sendTimeMs;

  public WriteResult(String shardId, long elapsedTimeMs, long sendTimeMs) {
    this.shardId = shardId;
    this.elapsedTimeMs = elapsedTimeMs;
    this.sendTimeMs = sendTimeMs;
  }

  public String getShardId() {
    return shardId;
  }

  /**
   * From the sendAsync call to the end of the write, time in the buffer included.
   */
  public long getElapsedTimeMs() {
    return elapsedTimeMs;
  }

  /**
   * The write of the batch alone.
   */
  public long getSendTimeMs() {
    return sendTimeMs;
  }
}
