package com.aliyun.odps.account;

/**
 * Stand-in for the table service's access-key credentials; the stand-in server checks none.
 */
public class AliyunAccount implements Account {
    private final String accessId;
    private final String accessKey;

    public AliyunAccount(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }
}
