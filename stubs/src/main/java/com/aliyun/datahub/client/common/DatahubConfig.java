package com.aliyun.datahub.client.common;

/**
 * Stand-in for the streaming service client's settings: where the service is and the credentials,
 * which the stand-in server does not check. Every protocol is sent as JSON to the stand-in.
 */
public class DatahubConfig {
    public enum Protocol {
        BATCH
    }

    private final String endpoint;
    private final String accessId;
    private final String accessKey;
    private Protocol protocol;

    public DatahubConfig(String endpoint, String accessId, String accessKey) {
        this.endpoint = endpoint;
        this.accessId = accessId;
        this.accessKey = accessKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
