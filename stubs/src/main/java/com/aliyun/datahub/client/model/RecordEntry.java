package com.aliyun.datahub.client.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a record of the streaming service: its payload and attributes, and where it was
 * read from (shard, sequence, system time, cursors, place in its batch).
 */
public class RecordEntry {
    private String shardId;
    private RecordData recordData;
    private Map<String, String> attributes;
    private String cursor;
    private String nextCursor;
    private long sequence = -1;
    private long systemTime = -1;
    private long serial = -1;
    private String hashKey;
    private String partitionKey;
    private String key;
    private int schemaVersionId = -1;
    private int segmentSizeForBatch = -1;
    private int segmentIndexForBatch = -1;

    public String getShardId() {
        return shardId;
    }

    public void setShardId(String shardId) {
        this.shardId = shardId;
    }

    public RecordData getRecordData() {
        return recordData;
    }

    public void setRecordData(RecordData recordData) {
        this.recordData = recordData;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    public long getSerial() {
        return serial;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getSchemaVersionId() {
        return schemaVersionId;
    }

    public int getSegmentSizeForBatch() {
        return segmentSizeForBatch;
    }

    public int getSegmentIndexForBatch() {
        return segmentIndexForBatch;
    }

    public void innerSetSegmentInfo(int schemaVersionId, int segmentSizeForBatch, int segmentIndexForBatch) {
        this.schemaVersionId = schemaVersionId;
        this.segmentSizeForBatch = segmentSizeForBatch;
        this.segmentIndexForBatch = segmentIndexForBatch;
    }
}
