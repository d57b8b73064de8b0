/*
 * Drives the producer and consumer end to end over HTTP. Producers write blob, tuple, TT and
 * heartbeat records; consumers read them back through readAll, and some checks read the server's
 * raw records directly. The tests cover shard choice, the three ways an async batch leaves, group
 * rebalancing without duplicates, shared-consumer reads, retry classification, TT attributes and
 * TT compression on the wire. Every consumer uses SUB_ID, so offsets committed by one consumer are
 * where the next one in the same test starts.
 */
package com.aliyun.datahub.clientlibrary;

import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.exception.InvalidParameterException;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.client.model.RecordSchema;
import com.aliyun.datahub.client.model.TupleRecordData;
import com.aliyun.datahub.clientlibrary.common.ExceptionChecker;
import com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import com.aliyun.datahub.clientlibrary.consumer.DatahubConsumer;
import com.aliyun.datahub.clientlibrary.exception.ClientException;
import com.aliyun.datahub.clientlibrary.exception.NoActiveShardFound;
import com.aliyun.datahub.clientlibrary.internal.tt.compatible.TTRecordEntry;
import com.aliyun.datahub.clientlibrary.models.HeartbeatRecord;
import com.aliyun.datahub.clientlibrary.producer.DatahubProducer;
import com.aliyun.datahub.clientlibrary.producer.DefaultRecordPartitioner;
import com.aliyun.datahub.clientlibrary.producer.WriteFuture;
import com.aliyun.datahub.clientlibrary.producer.WriteResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.StandInServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The library as the examples use it, against the stand-in server on a free port, fresh for each test.
 */
public class ClientLibraryTest {
  private static final String PROJECT = "proj_tt_migrate";
  private static final String TOPIC = "demo_blob_01";
  /**
   * Used as given; not interpreted by the test.
   */
  private static final String SUB_ID = "1667888021157HEZXH";

  private HttpServer server;
  private String endpoint;

  @Before
  public void startStandIn() throws IOException {
    server = StandInServer.start(0);
    endpoint = "http://localhost:" + server.getAddress().getPort();
  }

  @After
  public void stopStandIn() {
    server.stop(0);
  }

  @Test
  public void sendWritesTheWholeListToOneShardInTurn() {
    DatahubProducer producer = producer(null, new ProducerConfig(endpoint, "id", "key"));
    List<String> shards = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      shards.add(producer.send(blobs("a" + i, "b" + i)));
    }
    // A new producer's turn starts at 0 and the topic has three active shards, so the fourth send
    // wraps back to shard 0.
    assertEquals(Arrays.asList("0", "1", "2", "0"), shards);
    // A consumer held to shard 0 sees only the first and fourth lists.
    List<RecordEntry> read = readAll(consumer(Collections.singletonList("0")));
    assertEquals(Arrays.asList("a0", "b0", "a3", "b3"), texts(read));
    // The fourth record read is the second of a two-record put, so its batch segment size is 2 and
    // its zero-based index is 1.
    assertEquals(2, read.get(3).getSegmentSizeForBatch());
    assertEquals(1, read.get(3).getSegmentIndexForBatch());
  }

  @Test
  public void producerWithShardListWritesOnlyThereAndFailsWithoutAnActiveOne() {
    DatahubProducer producer = producer(Collections.singletonList("2"), new ProducerConfig(endpoint, "id", "key"));
    // With one shard in the list, every send lands there whatever the turn counter holds.
    assertEquals("2", producer.send(blobs("x")));
    assertEquals("2", producer.send(blobs("y")));
    try {
      // The producer is built without error; the shard lookup happens on the first send, which
      // finds none of the listed ids active.
      producer(Collections.singletonList("7"), new ProducerConfig(endpoint, "id", "key")).send(blobs("z"));
      fail("wrote to a shard the topic does not have");
    } catch (NoActiveShardFound expected) {
      // the only shard named is not there
    }
  }

  @Test
  public void sendAsyncGoesOutOnFlushBufferTimeOrFullBuffer() throws Exception {
    ProducerConfig config = new ProducerConfig(endpoint, "id", "key");
    // Sixty seconds keeps the timer from sending during the test, so only flush can complete the
    // future.
    config.setMaxAsyncBufferTimeMs(60000L);
    DatahubProducer producer = producer(null, config);
    AtomicReference<WriteResult> heard = new AtomicReference<>();
    WriteFuture future = producer.sendAsync(blobs("a", "b"), (result, e) -> heard.set(result));
    Thread.sleep(300);
    assertFalse(future.isDone());
    producer.flush();
    WriteResult result = future.get();
    assertEquals("0", result.getShardId());
    // Elapsed time counts from the sendAsync call, so it covers the 300 ms sleep and also the send
    // time.
    assertTrue(result.getElapsedTimeMs() >= 300 && result.getElapsedTimeMs() >= result.getSendTimeMs());
    // flush completes the future on this thread, which runs the callback before get returns.
    assertEquals(result, heard.get());

    List<RecordEntry> thousand = new ArrayList<>();
    for (int i = 0; i < 1000; i++) {
      // Each pass builds a new record.
      thousand.add(blobs("r").get(0));
    }
    // This call is the second turn, so it goes to shard 1. Its 1000 records fill the batch, so it
    // is written inside sendAsync with no flush.
    assertEquals("1", producer.sendAsync(thousand, null).get(5, TimeUnit.SECONDS).getShardId());

    config.setMaxAsyncBufferTimeMs(200L);
    // The new producer reads the 200 ms setting, and its own turn starts at 0. Its timer sends the
    // batch within a few checks.
    WriteFuture timed = producer(null, config).sendAsync(blobs("c"), null);
    assertEquals("0", timed.get(5, TimeUnit.SECONDS).getShardId());
  }

  @Test
  public void partitionerSendsOnePartitionKeyToOneShard() throws Exception {
    DatahubProducer producer = producer(null, new ProducerConfig(endpoint, "id", "key"));
    Set<String> shardsOfKey = new HashSet<>();
    Set<String> shardsOfKeys = new HashSet<>();
    for (int i = 0; i < 30; i++) {
      RecordEntry keyed = blobs("k").get(0);
      keyed.setPartitionKey("XXX");
      RecordEntry other = blobs("o").get(0);
      other.setPartitionKey("key" + i);
      WriteFuture first = producer.sendAsync(keyed, null, DefaultRecordPartitioner.INSTANCE);
      WriteFuture second = producer.sendAsync(other, null, DefaultRecordPartitioner.INSTANCE);
      // Flushing each round completes both futures before get.
      producer.flush();
      shardsOfKey.add(first.get().getShardId());
      shardsOfKeys.add(second.get().getShardId());
    }
    // The fixed key landed on one shard all 30 times, while 30 distinct keys reached all three
    // shards.
    assertEquals(1, shardsOfKey.size());
    assertEquals(3, shardsOfKeys.size());
  }

  @Test
  public void topicSchemaBuildsTuplesThatReadBack() {
    // A separate topic with a tuple schema, read here at version 0.
    DatahubProducer producer = new DatahubProducer(PROJECT, "example_blob_topic", new ProducerConfig(endpoint, "id", "key"));
    RecordSchema schema = producer.getTopicSchema(0);
    assertEquals("f1", schema.getFields().get(0).getName());
    TupleRecordData data = new TupleRecordData(schema);
    data.setField("f1", "f1_0");
    RecordEntry record = new RecordEntry();
    record.setRecordData(data);
    String shard = producer.send(Collections.singletonList(record));

    // Reads only the shard that send reported, so the single record comes back.
    RecordEntry read = readAll(new DatahubConsumer(PROJECT, "example_blob_topic", "<subscription-id>",
        Collections.singletonList(shard), new ConsumerConfig(endpoint, "id", "key"))).get(0);
    assertEquals("f1_0", ((TupleRecordData) read.getRecordData()).getField(0));
  }

  @Test
  public void groupMovesShardsWithoutHandingOutARecordTwiceAndResumesAfterCommits() throws Exception {
    DatahubProducer producer = producer(null, new ProducerConfig(endpoint, "id", "key"));
    // 150 two-record sends put 300 records over the three shards, 100 in each by round robin.
    for (int i = 0; i < 150; i++) {
      producer.send(blobs("x", "y"));
    }
    // The first group member receives every shard.
    DatahubConsumer first = consumer(null);
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < 10; i++) {
      RecordEntry record = first.read(5000);
      seen.add(id(record));
    }
    // The first consumer holds every shard and has more of them fetched than read; the group
    // now moves some to the second.
    DatahubConsumer second = consumer(null);
    // Two seconds covers several of the consumers' 500 ms heartbeats, enough for the group to move
    // shards to the second member.
    Thread.sleep(2000);
    List<RecordEntry> fromFirst = readAll(first);
    List<RecordEntry> fromSecond = readAll(second);
    assertFalse(fromSecond.isEmpty());
    // seen.add returns false on a repeat, so these loops prove that no record came out twice.
    assertTrue(Collections.disjoint(shards(fromFirst), shards(fromSecond)));
    for (RecordEntry record : fromFirst) {
      assertTrue(seen.add(id(record)));
    }
    for (RecordEntry record : fromSecond) {
      assertTrue(seen.add(id(record)));
    }
    // The ten early reads and both lists together cover all 300 records.
    assertEquals(300, seen.size());

    producer.send(blobs("late"));
    // A fresh group member starts after the committed offsets, so only the new record comes back.
    assertEquals(Collections.singletonList("late"), texts(readAll(consumer(null))));
  }

  @Test
  public void consumerSharedByThreadsHandsOutEachRecordOnce() throws Exception {
    DatahubProducer producer = producer(null, new ProducerConfig(endpoint, "id", "key"));
    for (int i = 0; i < 150; i++) {
      producer.send(blobs("x", "y"));
    }
    DatahubConsumer consumer = consumer(null);
    // Four threads add at once, so a concurrent set is needed.
    Set<String> seen = ConcurrentHashMap.newKeySet();
    List<Thread> threads = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Thread thread = new Thread(() -> {
        // Each thread stops once a read waits 1000 ms with nothing; 300 distinct ids afterwards
        // show the threads together read every record.
        for (RecordEntry record; (record = consumer.read(1000)) != null; ) {
          assertTrue(seen.add(id(record)));
        }
      });
      thread.start();
      threads.add(thread);
    }
    for (Thread thread : threads) {
      thread.join();
    }
    consumer.close();
    assertEquals(300, seen.size());
  }

  @Test
  public void consumerWithShardListReadsOnlyThoseShards() {
    DatahubProducer producer = producer(null, new ProducerConfig(endpoint, "id", "key"));
    // Three sends go to shards 0, 1 and 2 in turn.
    for (int i = 0; i < 3; i++) {
      producer.send(blobs("a" + i));
    }
    List<RecordEntry> read = readAll(consumer(Arrays.asList("1", "2")));
    // Compared as sets because records from the two shards may arrive in either order.
    assertEquals(new HashSet<>(Arrays.asList("a1", "a2")), new HashSet<>(texts(read)));
  }

  @Test
  public void missingTopicIsFinalAndLostConnectionIsRetryable() {
    try {
      // The topic lookup on the first send fails with a server answer that is not 429 or 5xx and
      // has no IOException cause.
      new DatahubProducer(PROJECT, "no_such_topic", new ProducerConfig(endpoint, "id", "key")).send(blobs("x"));
      fail("wrote to a missing topic");
    } catch (DatahubClientException e) {
      assertFalse(ExceptionChecker.isRetryableException(e));
    }
    DatahubProducer producer = producer(null, new ProducerConfig(endpoint, "id", "key"));
    producer.send(blobs("x"));
    // The shard list is already cached, so the next failure comes from the put itself, whose cause
    // is the failed connection.
    server.stop(0);
    try {
      producer.send(blobs("y"));
      fail("wrote with the server gone");
    } catch (DatahubClientException e) {
      assertTrue(ExceptionChecker.isRetryableException(e));
    }
  }

  @Test
  public void ttRecordEntryCrossesTheWireWithItsAttributes() throws Exception {
    TTRecordEntry entry = new TTRecordEntry("line".getBytes(StandardCharsets.UTF_8), "utf8", 42L, 4L,
        "10.0.0.1", "app.log", 7, "md5", 1024L, 0L);
    entry.setFilectime("2020-01-02 03:04:05", "yyyy-MM-dd HH:mm:ss");
    entry.addAttribute("own", "value");
    producer(Collections.singletonList("0"), new ProducerConfig(endpoint, "id", "key"))
        .send(Collections.singletonList(entry));

    TTRecordEntry read = TTRecordEntry.convertFromRecordEntry(readAll(consumer(Collections.singletonList("0"))).get(0));
    assertEquals("app.log", read.getFilename());
    assertEquals(42L, read.getOffset());
    assertEquals(7, read.getInode());
    assertEquals("value", read.getAttribute("own"));
    // filectime is held in seconds; the expected value parses the same text in the default time
    // zone and divides milliseconds by 1000.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime() / 1000,
        read.getFilectime());
    assertEquals("line", new String(read.getData(), StandardCharsets.UTF_8));
    read.setData("longer".getBytes(StandardCharsets.UTF_8));
    // The message size follows setData: "longer" is six UTF-8 bytes.
    assertEquals(6L, read.getMessageSize());
  }

  @Test
  public void ttRecordEntryRefusesReservedKeysAndBadInput() {
    TTRecordEntry entry = new TTRecordEntry(new byte[0]);
    // Both named constants and a key with the __TT_R_ prefix must each be refused.
    for (String key : new String[] {TTRecordEntry.FILE_NAME, TTRecordEntry.ROW_KEY, "__TT_R_own"}) {
      try {
        entry.addAttribute(key, "v");
        fail(key + " was accepted");
      } catch (ClientException expected) {
        // reserved
      }
    }
    try {
      entry.setFilectime("", "yyyy");
      fail("empty ctime was accepted");
    } catch (InvalidParameterException expected) {
      // checked before parsing
    }
    try {
      entry.setFilectime("yesterday", "yyyy-MM-dd");
      fail("unparseable ctime was accepted");
    } catch (IllegalArgumentException expected) {
      // the parse failure
    }
    DatahubProducer producer = new DatahubProducer(PROJECT, "example_blob_topic", new ProducerConfig(endpoint, "id", "key"));
    try {
      // A TT entry built from a tuple schema has no raw payload to return.
      new TTRecordEntry(producer.getTopicSchema(0)).getData();
      fail("a tuple record gave raw bytes");
    } catch (InvalidParameterException expected) {
      // tuple records have none
    }
  }

  @Test
  public void ttCompressionShrinksLongPayloadsOnTheWireAndConsumerRestoresThem() {
    // 240 repetitive characters, long enough to shrink under both compressors, next to a payload
    // that stays uncompressed.
    String longText = StringUtils.repeat("compress me ", 20);
    String[] types = {"deflate", "zstd"};
    // The loop index doubles as the shard, so deflate goes to shard 0 and zstd to shard 1.
    for (int shard = 0; shard < types.length; shard++) {
      ProducerConfig config = new ProducerConfig(endpoint, "id", "key");
      config.setGenTTRecord(true);
      config.setTtCompressType(types[shard]);
      producer(Collections.singletonList(String.valueOf(shard)), config).send(blobs(longText, "short"));

      // Reads the server's raw records from sequence 0, past the consumer, to see the attributes
      // and payload as stored.
      JsonNode raw = HttpClient.request("GET", endpoint + "/projects/" + PROJECT + "/topics/" + TOPIC + "/shards/"
          + shard + "/records?from=0", null);
      assertEquals(types[shard], raw.at("/0/attributes/compress1").asText());
      assertTrue(raw.at("/0/data").asText().length() < longText.length());
      // The short record carries no compress1 attribute, so it was stored without compression.
      assertTrue(raw.at("/1/attributes/compress1").isMissingNode());
    }
    // The consumer restores both payloads, and the test expects shard 0's records before shard
    // 1's.
    assertEquals(Arrays.asList(longText, "short", longText, "short"),
        texts(readAll(consumer(Arrays.asList("0", "1")))));
  }

  @Test
  public void heartbeatIsReadBackAsHeartbeat() {
    producer(Collections.singletonList("0"), new ProducerConfig(endpoint, "id", "key"))
        .send(Collections.singletonList(new HeartbeatRecord()));
    // Read back from the shard, the record is still recognised as a heartbeat.
    assertTrue(readAll(consumer(Collections.singletonList("0"))).get(0) instanceof HeartbeatRecord);
  }

  private DatahubProducer producer(List<String> shardIds, ProducerConfig config) {
    return new DatahubProducer(PROJECT, TOPIC, shardIds, config);
  }

  private DatahubConsumer consumer(List<String> shardIds) {
    return new DatahubConsumer(PROJECT, TOPIC, SUB_ID, shardIds, new ConsumerConfig(endpoint, "id", "key"));
  }

  private static List<RecordEntry> blobs(String... payloads) {
    List<RecordEntry> records = new ArrayList<>();
    for (String payload : payloads) {
      RecordEntry record = new RecordEntry();
      record.setRecordData(new BlobRecordData(payload.getBytes(StandardCharsets.UTF_8)));
      records.add(record);
    }
    return records;
  }

  /**
   * Reads until a read times out with nothing, then closes the consumer, which commits.
   */
  private static List<RecordEntry> readAll(DatahubConsumer consumer) {
    List<RecordEntry> records = new ArrayList<>();
    // A 1000 ms wait with nothing ends the loop.
    for (RecordEntry record; (record = consumer.read(1000)) != null; ) {
      records.add(record);
    }
    consumer.close();
    return records;
  }

  private static List<String> texts(List<RecordEntry> records) {
    List<String> texts = new ArrayList<>();
    for (RecordEntry record : records) {
      // Works only for blob records; any other record data fails the cast.
      texts.add(new String(((BlobRecordData) record.getRecordData()).getData(), StandardCharsets.UTF_8));
    }
    return texts;
  }

  private static String id(RecordEntry record) {
    // Shard plus sequence names a record uniquely within the topic, which the duplicate checks
    // rely on.
    return record.getShardId() + "/" + record.getSequence();
  }

  private static Set<String> shards(List<RecordEntry> records) {
    Set<String> shards = new HashSet<>();
    records.forEach(record -> shards.add(record.getShardId()));
    return shards;
  }
}
