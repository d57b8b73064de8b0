/*
 * Hook that takes one shard's batch of records on produce and returns the list to pass on.
 */
package com.aliyun.datahub.clientlibrary.interceptor;

import com.aliyun.datahub.client.model.RecordEntry;

import java.util.List;

public interface ProducerInterceptor {
  List<RecordEntry> onProduce(String shardId, List<RecordEntry> records);
}
