package com.aliyun.datahub.common.data;

/**
 * Stand-in for the streaming service's field types that the migration tool maps to.
 */
public enum FieldType {
    BIGINT, STRING, TIMESTAMP, BOOLEAN, DOUBLE
}
