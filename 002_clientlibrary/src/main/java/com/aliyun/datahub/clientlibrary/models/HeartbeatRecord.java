package com.aliyun.datahub.clientlibrary.models;

import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;

/**
 * A record with no payload that only marks a shard as alive; readers tell it by its attribute.
 */
public class HeartbeatRecord extends RecordEntry {
  public static final String HEARTBEAT_KEY = "__dh_heartbeat__";

  public HeartbeatRecord() {
    // Empty data rather than none, so the producer interceptor can measure it like any record.
    setRecordData(new BlobRecordData(new byte[0]));
    // Only this attribute marks the record, so LibraryUtils recognises it after it has crossed the
    // wire.
    addAttribute(HEARTBEAT_KEY, "true");
  }
}
