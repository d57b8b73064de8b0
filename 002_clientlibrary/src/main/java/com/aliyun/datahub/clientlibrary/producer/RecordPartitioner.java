package com.aliyun.datahub.clientlibrary.producer;

import com.aliyun.datahub.client.model.RecordEntry;

import java.util.List;

/**
 * DatahubProducer passes its cached active shards, which are never empty, since an empty lookup
 * throws first.
 */
public interface RecordPartitioner {
  /**
   * Picks the shard, one of shardIds, that the record is written to.
   */
  String partition(RecordEntry record, List<String> shardIds);
}
