package com.aliyun.datahub.clientlibrary.common;

import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.models.HeartbeatRecord;

public class LibraryUtils {
  /**
   * Looks at the attribute rather than the class, so a heartbeat read back from a shard is still
   * one.
   */
  public static boolean isHeartbeat(RecordEntry record) {
    // A record with no attribute map is not a heartbeat. Only the key's presence counts, not its
    // value.
    return record.getAttributes() != null && record.getAttributes().containsKey(HeartbeatRecord.HEARTBEAT_KEY);
  }
}
