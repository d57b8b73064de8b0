package com.aliyun.datahub.client.metircs;

/**
 * Stand-in for the streaming service client's metrics reporter; there is no metrics service here,
 * so starting it does nothing.
 */
public class ClientMetrics {
    public static void startMetrics() {
    }
}
