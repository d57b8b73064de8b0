package com.aliyun.datahub.clientlibrary.producer;

import com.aliyun.datahub.client.model.RecordEntry;

import java.util.List;
import java.util.Objects;

public class DefaultRecordPartitioner implements RecordPartitioner {
  public static final DefaultRecordPartitioner INSTANCE = new DefaultRecordPartitioner();

  /**
   * One partition key always goes to the same shard while the shards stay the same; records
   * without a key share one shard.
   */
  @Override
  public String partition(RecordEntry record, List<String> shardIds) {
    // Objects.hashCode gives 0 for a null key, so keyless records go to shardIds.get(0). floorMod
    // keeps negative hashes in range: a hash of -7 with 3 shards picks index 2.
    return shardIds.get(Math.floorMod(Objects.hashCode(record.getPartitionKey()), shardIds.size()));
  }
}
