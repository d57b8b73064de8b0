/*
 * Sink connector settings with setters only; the annotation lets Jackson serialize the private
 * fields directly.
 */
package com.aliyun.datahub.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the settings of a connector that sinks a topic into a table of the table service.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OdpsDesc {
    private String project;
    private String table;
    private String odpsEndpoint;
    private String tunnelEndpoint;
    private String accessId;
    private String accessKey;

    public void setProject(String project) {
        this.project = project;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setOdpsEndpoint(String odpsEndpoint) {
        this.odpsEndpoint = odpsEndpoint;
    }

    public void setTunnelEndpoint(String tunnelEndpoint) {
        this.tunnelEndpoint = tunnelEndpoint;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }
}
