package com.aliyun.datahub;

import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.common.data.RecordSchema;
import com.aliyun.datahub.common.data.RecordType;
import com.aliyun.datahub.exception.DatahubClientException;
import com.aliyun.datahub.exception.ResourceExistException;
import com.aliyun.datahub.model.ConnectorType;
import com.aliyun.datahub.model.OdpsDesc;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Stand-in for the streaming service's admin client: the calls the migration tool makes, sent to
 * the stand-in server (standin.StandInServer).
 */
public class DatahubClientInternal {
    private static final long SHARD_POLL_MS = 100;

    private final String endpoint;

    public DatahubClientInternal(DatahubConfiguration conf) {
        this.endpoint = conf.getEndpoint();
    }

    public void createProject(String projectName, String comment) {
        call("POST", "/projects/" + projectName, object().put("comment", comment));
    }

    public void createTopic(String projectName, String topicName, int shardCount, int lifecycle,
                            RecordType recordType, RecordSchema recordSchema, String comment) {
        call("POST", "/projects/" + projectName + "/topics/" + topicName, object()
                .put("shardCount", shardCount)
                .put("lifecycle", lifecycle)
                .put("recordType", recordType.name())
                .put("comment", comment)
                .putPOJO("recordSchema", recordSchema.getFields()));
    }

    public void waitForShardReady(String projectName, String topicName) {
        String path = "/projects/" + projectName + "/topics/" + topicName + "/shards";
        while (true) {
            boolean ready = true;
            for (JsonNode shard : call("GET", path, null)) {
                ready &= "ACTIVE".equals(shard.path("state").asText());
            }
            if (ready) {
                return;
            }
            try {
                Thread.sleep(SHARD_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DatahubClientException("Interrupted while waiting for shards of " + topicName);
            }
        }
    }

    public void createConnector(String projectName, String topicName, ConnectorType connectorType,
                                List<String> columnFields, OdpsDesc odpsDesc) {
        call("POST", "/projects/" + projectName + "/topics/" + topicName + "/connectors/" + connectorType.name(),
                object().putPOJO("columnFields", columnFields).putPOJO("config", odpsDesc));
    }

    private static ObjectNode object() {
        return JsonNodeFactory.instance.objectNode();
    }

    private JsonNode call(String method, String path, JsonNode body) {
        try {
            return HttpClient.request(method, endpoint + path, body);
        } catch (com.aliyun.datahub.client.exception.DatahubClientException e) {
            if (e.getHttpStatus() == 409) {
                throw new ResourceExistException(e.getMessage());
            }
            throw new DatahubClientException(e.getMessage());
        }
    }
}
