package com.aliyun.odps;

import com.aliyun.odps.account.Account;

/**
 * Stand-in for the table service's client: where the service is and which project it reads.
 */
public class Odps {
    private final Account account;
    private String defaultProject;
    private String endpoint;

    public Odps(Account account) {
        this.account = account;
    }

    public void setDefaultProject(String defaultProject) {
        this.defaultProject = defaultProject;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Tables tables() {
        return new Tables(endpoint + "/projects/" + defaultProject + "/tables/");
    }
}
