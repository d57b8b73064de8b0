package com.aliyun.datahub.auth;

/**
 * Stand-in for the streaming service's access-key credentials; the stand-in server checks none.
 */
public class AliyunAccount implements Account {
    private final String accessId;
    private final String accessKey;

    public AliyunAccount(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }
}
