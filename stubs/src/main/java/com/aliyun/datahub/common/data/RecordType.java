package com.aliyun.datahub.common.data;

/**
 * Stand-in for the streaming service's record types.
 */
public enum RecordType {
    TUPLE
}
