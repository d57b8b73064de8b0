package com.aliyun.datahub.client.model;

/**
 * Stand-in for a record's payload in the streaming service client.
 */
public interface RecordData {
    long getDataSize();
}
