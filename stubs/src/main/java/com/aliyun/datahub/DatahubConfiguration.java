package com.aliyun.datahub;

import com.aliyun.datahub.auth.Account;

/**
 * Stand-in for the streaming service's client settings: the account and where the service is.
 */
public class DatahubConfiguration {
    private final Account account;
    private final String endpoint;

    public DatahubConfiguration(Account account, String endpoint) {
        this.account = account;
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
