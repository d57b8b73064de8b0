package com.aliyun.datahub.client;

import com.aliyun.datahub.client.common.DatahubConfig;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.Field;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.client.model.RecordSchema;
import com.aliyun.datahub.client.model.TupleRecordData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the streaming service's client: the calls the client library makes (topic schema,
 * shards, writing and reading a shard, subscription offsets, consumer group), sent to the stand-in
 * server (standin.StandInServer).
 */
public class DatahubClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String endpoint;
    private final Map<String, RecordSchema> schemas = new ConcurrentHashMap<>();

    public DatahubClient(DatahubConfig config) {
        this.endpoint = config.getEndpoint();
    }

    /**
     * The stand-in keeps one schema a topic, so every version reads the same; null for a BLOB topic.
     */
    public RecordSchema getTopicSchema(String project, String topic, int version) {
        JsonNode fields = HttpClient.request("GET", topicUrl(project, topic), null).path("recordSchema");
        if (fields.isMissingNode()) {
            return null;
        }
        RecordSchema schema = new RecordSchema();
        for (JsonNode field : fields) {
            schema.addField(new Field(field.get("name").asText()));
        }
        return schema;
    }

    public List<String> listActiveShards(String project, String topic) {
        List<String> active = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> shards =
                HttpClient.request("GET", topicUrl(project, topic) + "/shards", null).fields();
        while (shards.hasNext()) {
            Map.Entry<String, JsonNode> shard = shards.next();
            if ("ACTIVE".equals(shard.getValue().path("state").asText())) {
                active.add(shard.getKey());
            }
        }
        return active;
    }

    public void putRecordsByShard(String project, String topic, String shardId, List<RecordEntry> records) {
        ArrayNode body = MAPPER.createArrayNode();
        for (RecordEntry record : records) {
            ObjectNode node = body.addObject();
            node.putPOJO("attributes", record.getAttributes());
            if (record.getRecordData() instanceof TupleRecordData) {
                TupleRecordData data = (TupleRecordData) record.getRecordData();
                ArrayNode values = node.putArray("values");
                for (int i = 0; i < data.getRecordSchema().getFields().size(); i++) {
                    values.addPOJO(data.getField(i));
                }
            } else {
                node.put("data", ((BlobRecordData) record.getRecordData()).getData());
            }
        }
        HttpClient.request("POST", topicUrl(project, topic) + "/shards/" + shardId + "/records", body);
    }

    /**
     * Reads the records of a shard from the given sequence on, as many as the server hands out at once.
     */
    public List<RecordEntry> getRecords(String project, String topic, String shardId, long sequence) {
        List<RecordEntry> records = new ArrayList<>();
        String url = topicUrl(project, topic) + "/shards/" + shardId + "/records?from=" + sequence;
        for (JsonNode node : HttpClient.request("GET", url, null)) {
            RecordEntry record = new RecordEntry();
            record.setShardId(shardId);
            record.setSequence(node.get("sequence").asLong());
            // Here a cursor is just the sequence written in decimal, and the next cursor is that
            // sequence plus one, so sequence 41 gives cursor "41" and next cursor "42". The real
            // service hands out cursors as opaque strings that cannot be computed this way.
            record.setCursor(String.valueOf(record.getSequence()));
            record.setNextCursor(String.valueOf(record.getSequence() + 1));
            record.setSystemTime(node.get("systemTime").asLong());
            record.innerSetSegmentInfo(0, node.get("batchSize").asInt(), node.get("batchIndex").asInt());
            record.setAttributes(MAPPER.convertValue(node.get("attributes"), Map.class));
            if (node.has("values")) {
                TupleRecordData data = new TupleRecordData(
                        schemas.computeIfAbsent(project + "/" + topic, k -> getTopicSchema(project, topic, 0)));
                for (int i = 0; i < node.get("values").size(); i++) {
                    data.setField(i, MAPPER.convertValue(node.get("values").get(i), Object.class));
                }
                record.setRecordData(data);
            } else {
                try {
                    record.setRecordData(new BlobRecordData(node.get("data").binaryValue()));
                } catch (IOException e) {
                    throw new IllegalStateException("Bad record data from " + url, e);
                }
            }
            records.add(record);
        }
        return records;
    }

    /**
     * -1 where the subscription has committed nothing for the shard yet.
     */
    public long getSubscriptionOffset(String project, String topic, String subId, String shardId) {
        return HttpClient.request("GET", subscriptionUrl(project, topic, subId), null)
                .path("offsets").path(shardId).asLong(-1);
    }

    public void commitSubscriptionOffsets(String project, String topic, String subId, Map<String, Long> offsets) {
        HttpClient.request("POST", subscriptionUrl(project, topic, subId) + "/offsets", offsets);
    }

    /**
     * Joins the subscription's group, or stays in it: tells the shards the member still holds and
     * answers the shards it may hold from now on.
     */
    public List<String> heartbeat(String project, String topic, String subId, String memberId,
                                  Collection<String> holding) {
        ObjectNode body = MAPPER.createObjectNode().put("member", memberId);
        body.putPOJO("holding", holding);
        List<String> shards = new ArrayList<>();
        for (JsonNode shard : HttpClient.request("POST", subscriptionUrl(project, topic, subId) + "/heartbeat", body)) {
            shards.add(shard.asText());
        }
        return shards;
    }

    public void leaveGroup(String project, String topic, String subId, String memberId) {
        HttpClient.request("POST", subscriptionUrl(project, topic, subId) + "/heartbeat",
                MAPPER.createObjectNode().put("member", memberId).put("leave", true));
    }

    private String topicUrl(String project, String topic) {
        return endpoint + "/projects/" + project + "/topics/" + topic;
    }

    private String subscriptionUrl(String project, String topic, String subId) {
        try {
            return topicUrl(project, topic) + "/subscriptions/" + URLEncoder.encode(subId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
