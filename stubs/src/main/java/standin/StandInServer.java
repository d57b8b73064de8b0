/*
 * Serves every request and timer on one daemon thread. A GET walks the seed tree segment by
 * segment or, for a shard's records, reads up to 100 entries of its in-memory log from the given
 * sequence. A POST appends records stamped with sequence, time and batch position, merges offsets,
 * runs a heartbeat, or else adds the body at its path. A missing segment answers 404 and an
 * existing name 409, each as an errorCode and errorMessage body. Topics made by a POST start with
 * their shards OPENING, and these turn ACTIVE after 300 ms.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the two hosted services, on loopback, with all state in memory from seed.json on:
 * the table service's tables under /odps/projects/{project}/tables, and the streaming service's
 * projects, topics, shard logs, connectors, subscription offsets and consumer groups under
 * /projects. A GET of any part of the tree, /projects/proj_tt_migrate say, shows it; credentials
 * are not checked. Usage: StandInServer port
 */
public class StandInServer implements HttpHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long SHARD_OPENING_MS = 300;
    private static final long SESSION_TIMEOUT_MS = 5000;
    private static final int MAX_READ_RECORDS = 100;

    private final ObjectNode root;
    // shard path -> its records, the index being the sequence
    private final Map<String, List<JsonNode>> logs = new HashMap<>();
    // subscription path -> member -> time of its last heartbeat
    private final Map<String, Map<String, Long>> members = new HashMap<>();
    // subscription path -> shard -> the member that holds it
    private final Map<String, Map<String, String>> owners = new HashMap<>();
    // Every request and timer runs on this one thread, so the state needs no locks.
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server listening on http://localhost:" + args[0]);
    }

    /**
     * Port 0 takes a free one; the server's getAddress() tells which.
     */
    public static HttpServer start(int port) throws IOException {
        // Without it every small answer waits on the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        StandInServer handler = new StandInServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.setExecutor(handler.worker);
        server.start();
        return server;
    }

    private StandInServer() throws IOException {
        root = (ObjectNode) MAPPER.readTree(StandInServer.class.getResource("/seed.json"));
        for (JsonNode project : root.path("projects")) {
            for (JsonNode topic : project.path("topics")) {
                addShards((ObjectNode) topic, "ACTIVE");
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            answer = "GET".equals(exchange.getRequestMethod())
                    ? get(path, exchange.getRequestURI().getQuery())
                    : post(path, MAPPER.readTree(exchange.getRequestBody()));
        } catch (Failure failure) {
            status = failure.status;
            answer = MAPPER.createObjectNode().put("errorCode", failure.code).put("errorMessage", failure.getMessage());
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode get(String[] path, String query) {
        if (path.length == 7 && "records".equals(path[6])) {
            find(path, 6);
            List<JsonNode> log = logs.getOrDefault(String.join("/", Arrays.copyOf(path, 6)), Collections.emptyList());
            ArrayNode records = MAPPER.createArrayNode();
            // query is "from=<sequence>"
            for (int seq = Integer.parseInt(query.substring(5)); seq < log.size() && records.size() < MAX_READ_RECORDS; seq++) {
                records.add(log.get(seq));
            }
            return records;
        }
        return find(path, path.length);
    }

    private JsonNode post(String[] path, JsonNode body) {
        if (path.length == 7) {
            String key = String.join("/", Arrays.copyOf(path, 6));
            JsonNode target = find(path, 6);
            switch (path[6]) {
                case "records":
                    return write(key, body);
                case "offsets":
                    return ((ObjectNode) target).withObjectProperty("offsets").setAll((ObjectNode) body);
                case "heartbeat":
                    return heartbeat(key, find(path, 4).get("shards"), body);
                default:
                    break;
            }
        }
        return create(path, (ObjectNode) body);
    }

    private JsonNode find(String[] path, int depth) {
        JsonNode node = root;
        for (int i = 0; i < depth; i++) {
            node = node.get(path[i]);
            if (node == null) {
                throw new Failure(404, "ResourceNotFound", "No such resource: " + String.join("/", Arrays.copyOf(path, i + 1)));
            }
        }
        return node;
    }

    private JsonNode create(String[] path, ObjectNode body) {
        ObjectNode parent = (ObjectNode) find(path, path.length - 1);
        String name = path[path.length - 1];
        if (parent.has(name)) {
            throw new Failure(409, "ResourceAlreadyExist", String.join("/", path) + " already exists");
        }
        if (path.length == 2) {
            body.putObject("topics");
        } else if (path.length == 4) {
            addShards(body, "OPENING");
            worker.schedule(() -> body.get("shards").forEach(shard -> ((ObjectNode) shard).put("state", "ACTIVE")),
                    SHARD_OPENING_MS, TimeUnit.MILLISECONDS);
        }
        parent.set(name, body);
        return body;
    }

    private static void addShards(ObjectNode topic, String state) {
        ObjectNode shards = topic.putObject("shards");
        for (int i = 0; i < topic.get("shardCount").asInt(); i++) {
            shards.putObject(String.valueOf(i)).put("state", state);
        }
        topic.withObjectProperty("connectors");
        topic.withObjectProperty("subscriptions");
    }

    private JsonNode write(String shardPath, JsonNode records) {
        List<JsonNode> log = logs.computeIfAbsent(shardPath, k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        int index = 0;
        for (JsonNode record : records) {
            log.add(((ObjectNode) record).put("sequence", log.size()).put("systemTime", now)
                    .put("batchSize", records.size()).put("batchIndex", index++));
        }
        return MAPPER.createObjectNode().put("recordCount", records.size());
    }

    /**
     * Splits the topic's shards over the live members in turn. A shard goes to its new member only
     * once the member before has let it go (left it out of "holding", left the group, or missed
     * its heartbeats), so that no record is handed out twice. Answers the shards the caller holds.
     */
    private JsonNode heartbeat(String subscription, JsonNode shards, JsonNode body) {
        String member = body.get("member").asText();
        Map<String, Long> live = members.computeIfAbsent(subscription, k -> new TreeMap<>());
        Map<String, String> owner = owners.computeIfAbsent(subscription, k -> new HashMap<>());
        long now = System.currentTimeMillis();
        live.put(member, now);
        if (body.path("leave").asBoolean()) {
            live.remove(member);
        }
        live.values().removeIf(last -> now - last > SESSION_TIMEOUT_MS);
        owner.values().removeIf(holder -> !live.containsKey(holder));
        Set<String> holding = new HashSet<>();
        body.path("holding").forEach(shard -> holding.add(shard.asText()));
        owner.entrySet().removeIf(entry -> entry.getValue().equals(member) && !holding.contains(entry.getKey()));

        ArrayNode mine = MAPPER.createArrayNode();
        List<String> names = new ArrayList<>(live.keySet());
        Iterator<String> ids = shards.fieldNames();
        for (int i = 0; ids.hasNext() && !names.isEmpty(); i++) {
            String shard = ids.next();
            if (member.equals(names.get(i % names.size())) && member.equals(owner.computeIfAbsent(shard, s -> member))) {
                mine.add(shard);
            }
        }
        return mine;
    }

    private static class Failure extends RuntimeException {
        private final int status;
        private final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
