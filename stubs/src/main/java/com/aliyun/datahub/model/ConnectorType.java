package com.aliyun.datahub.model;

/**
 * Stand-in for the streaming service's connector types.
 */
public enum ConnectorType {
    SINK_ODPS
}
