/*
 * Runs DatahubMigration.main end to end against the local HTTP server from StandInServer, then
 * checks what it created there and what it printed. Before each run, run writes a fresh
 * datahub.conf naming the tables and a datahub project, and it sends stdout and stderr into one
 * buffer. get reads server state back as JSON through HttpClient.request. Both tests share one
 * server for the whole class, so each test writes into its own datahub project names.
 */
package com.aliyun.datahub;

import com.aliyun.datahub.client.http.HttpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DatahubMigrationTest {
  /**
   * Shared by both tests; started once before either test and stopped after both.
   */
  private static HttpServer server;
  private static String endpoint;

  @BeforeClass
  public static void startStandIn() throws IOException {
    // Port 0 lets the system pick a free port, which is then read back to build the endpoint.
    server = StandInServer.start(0);
    endpoint = "http://localhost:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopStandIn() {
    server.stop(0);
  }

  @Test
  public void createsTopicsAndConnectorsAndReportsFailingTables() throws Exception {
    // Each table is given as name:shardCount, so t_all_types asks for two shards; this is why
    // shard index 1 can be checked below.
    String output = run("dh_job", "t_all_types:2,t_decimal:1,t_int:1,t_datetime_partition:1,t_missing:1",
        "default.create_connector=true");

    JsonNode topic = get("/projects/dh_job/topics/t_all_types");
    assertEquals("TUPLE", topic.get("recordType").asText());
    // Index 1 exists only because t_all_types asked for two shards.
    assertEquals("ACTIVE", topic.at("/shards/1/state").asText());
    // The expected schema has seven fields ending with ds and hh. The sink connector's
    // columnFields repeat the same names in the same order.
    assertEquals("[{\"name\":\"id\",\"type\":\"BIGINT\"},{\"name\":\"name\",\"type\":\"STRING\"},"
        + "{\"name\":\"created\",\"type\":\"TIMESTAMP\"},{\"name\":\"active\",\"type\":\"BOOLEAN\"},"
        + "{\"name\":\"score\",\"type\":\"DOUBLE\"},{\"name\":\"ds\",\"type\":\"STRING\"},"
        + "{\"name\":\"hh\",\"type\":\"STRING\"}]", topic.get("recordSchema").toString());
    assertEquals("[\"id\",\"name\",\"created\",\"active\",\"score\",\"ds\",\"hh\"]",
        topic.at("/connectors/SINK_ODPS/columnFields").toString());
    // Only t_all_types produced a topic. Each of the other four tables fails, and the output lines
    // below show each failure.
    assertEquals(1, get("/projects/dh_job/topics").size());
    assertTrue(output.contains("DECIMAL暂不支持"));
    assertTrue(output.contains("不支持的类型:INT"));
    assertTrue(output.contains("分区字段必须是String或bigint."));
    // The missing table is reported through the request path that failed.
    assertTrue(output.contains("tables/t_missing"));
  }

  @Test
  public void reportsWhatExistsSkipsConnectorWhenOffAndStopsOnBadTables() throws Exception {
    run("dh_again", "t_orders:1", "default.create_connector=true");
    // Repeating an identical run finds the project, topic and connector already there and reports
    // each one.
    String again = run("dh_again", "t_orders:1", "default.create_connector=true");
    assertTrue(again.contains("Project已存在"));
    assertTrue(again.contains("Topic已存在"));
    assertTrue(again.contains("Connector已存在"));

    // An empty extra line leaves default.create_connector unset, so no connector is made.
    run("dh_plain", "t_orders:1", "");
    assertEquals(0, get("/projects/dh_plain/topics/t_orders/connectors").size());

    // A zero shard count and a missing count must both stop the tool with an IOException that
    // names default.tables.
    for (String bad : new String[] {"t_orders:0", "t_orders"}) {
      try {
        run("dh_plain", bad, "");
        // fail throws an AssertionError, not an IOException, so it passes the catch below and
        // fails the test.
        fail("accepted default.tables=" + bad);
      } catch (IOException e) {
        assertTrue(e.getMessage().contains("default.tables"));
      }
    }
  }

  private static JsonNode get(String path) {
    return HttpClient.request("GET", endpoint + path, null);
  }

  private static String run(String datahubProject, String tables, String connector) throws Exception {
    // The path is relative to the working directory; mkdirs does nothing when the folder already
    // exists.
    File config = new File("../config");
    config.mkdirs();
    String conf = "default.access.id=id\ndefault.access.key=key\ndefault.project=odps_proj\n"
        + "default.endpoint=" + endpoint + "\ndefault.odps.endpoint=" + endpoint + "/odps\n"
        + "default.datahub.project=" + datahubProject + "\ndefault.tables=" + tables + "\n" + connector + "\n";
    Files.write(new File(config, "datahub.conf").toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // The tool prints each failure's stack trace to stderr; the test keeps both streams.
    System.setOut(new PrintStream(captured, true, "UTF-8"));
    // System.out is already the capturing stream at this point, so stderr goes into the same
    // buffer; swapping these two lines would send stderr to the real console.
    System.setErr(System.out);
    try {
      DatahubMigration.main(new String[0]);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    // Decoded with the same UTF-8 the PrintStream wrote with, so the Chinese messages compare
    // intact.
    return captured.toString("UTF-8");
  }
}
