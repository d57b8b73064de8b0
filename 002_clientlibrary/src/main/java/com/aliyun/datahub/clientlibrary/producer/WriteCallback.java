package com.aliyun.datahub.clientlibrary.producer;

/**
 * Runs on the thread that wrote the batch, which may be the producer's timer thread.
 */
public interface WriteCallback {
  /**
   * Gets the result, or the failure with a null result.
   */
  void onCompletion(WriteResult result, Exception exception);
}
