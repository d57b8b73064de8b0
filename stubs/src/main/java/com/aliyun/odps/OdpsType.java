package com.aliyun.odps;

/**
 * Stand-in for the table service's column types: those the migration tool names, and INT, which
 * it does not map.
 */
public enum OdpsType {
    BIGINT, INT, STRING, DATETIME, BOOLEAN, DOUBLE, DECIMAL
}
