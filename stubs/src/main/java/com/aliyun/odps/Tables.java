package com.aliyun.odps;

import com.aliyun.datahub.client.http.HttpClient;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the table service's tables of one project, read from the stand-in server
 * (standin.StandInServer). A table that is not there fails the get.
 */
public class Tables {
    private final String url;

    Tables(String url) {
        this.url = url;
    }

    public Table get(String tableName) {
        // Fetches at once, unlike the SDK, whose Table loads on first use.
        JsonNode table = HttpClient.request("GET", url + tableName, null);
        return new Table(tableName,
                new TableSchema(columns(table.path("columns")), columns(table.path("partitionColumns"))));
    }

    private static List<Column> columns(JsonNode nodes) {
        List<Column> columns = new ArrayList<Column>();
        for (JsonNode node : nodes) {
            columns.add(new Column(node.get("name").asText(), OdpsType.valueOf(node.get("type").asText())));
        }
        return columns;
    }
}
