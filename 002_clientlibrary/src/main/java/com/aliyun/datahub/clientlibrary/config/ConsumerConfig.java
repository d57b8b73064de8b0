/*
 * Holds a consumer's connection config, built once from endpoint and credentials, plus the
 * interceptor parallelism, which defaults to 1 and is stored as given.
 */
package com.aliyun.datahub.clientlibrary.config;

import com.aliyun.datahub.client.common.DatahubConfig;

public class ConsumerConfig {
  private final DatahubConfig datahubConfig;
  private int parallelism = 1;

  public ConsumerConfig(String endpoint, String accessId, String accessKey) {
    this.datahubConfig = new DatahubConfig(endpoint, accessId, accessKey);
  }

  public DatahubConfig getDatahubConfig() {
    return datahubConfig;
  }

  public int getParallelism() {
    return parallelism;
  }

  public void setParallelism(int parallelism) {
    this.parallelism = parallelism;
  }
}
