/*
 * Writes records to a topic, either at once or through per-shard batches. send picks the next
 * active shard in turn and writes through the interceptor on the caller's thread. sendAsync adds
 * records and one completion to the shard's Batch under the buffers lock. A batch leaves when it
 * reaches 1000 records, when the timer finds it at least maxAsyncBufferTimeMs old (checked every
 * 100 ms), or on flush or close. writeBatch then completes every WriteFuture in the batch with
 * timings, or with the write's failure.
 */
package com.aliyun.datahub.clientlibrary.producer;

import com.aliyun.datahub.client.DatahubClient;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.client.model.RecordSchema;
import com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import com.aliyun.datahub.clientlibrary.exception.NoActiveShardFound;
import com.aliyun.datahub.clientlibrary.interceptor.DefaultProducerInterceptor;
import com.aliyun.datahub.clientlibrary.interceptor.ProducerInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records to a topic, either at once (send) or buffered per shard (sendAsync). One producer
 * may be shared by many threads.
 */
public class DatahubProducer {
  private static final Logger LOGGER = LoggerFactory.getLogger(DatahubProducer.class);
  /**
   * A shard's buffer goes out as soon as it holds this many records.
   */
  private static final int MAX_BUFFERED_RECORDS = 1000;
  private static final long BUFFER_CHECK_MS = 100;

  private final String project;
  private final String topic;
  private final List<String> shardIds;
  private final DatahubClient client;
  private final ProducerInterceptor interceptor;
  private final long maxAsyncBufferTimeMs;
  private final AtomicInteger turn = new AtomicInteger();
  /**
   * Shard id to the batch being filled, guarded by synchronizing on the map. A batch removed from
   * it belongs only to the thread that writes it.
   */
  private final Map<String, Batch> buffers = new HashMap<>();
  private final ScheduledExecutorService timer;
  /**
   * Empty until the first shard choice; once loaded it is never reset, so every later choice uses
   * the same list.
   */
  private volatile List<String> activeShards = Collections.emptyList();

  public DatahubProducer(String project, String topic, ProducerConfig config) {
    this(project, topic, null, config);
  }

  /**
   * With shardIds, only those of them that are active are written to.
   */
  public DatahubProducer(String project, String topic, List<String> shardIds, ProducerConfig config) {
    this.project = project;
    this.topic = topic;
    this.shardIds = shardIds;
    this.client = new DatahubClient(config.getDatahubConfig());
    this.interceptor = new DefaultProducerInterceptor(config.getParallelism(), config.isGenTTRecord(),
        config.getTtCompressType());
    this.maxAsyncBufferTimeMs = config.getMaxAsyncBufferTimeMs();
    // A daemon thread, so a producer that was never closed does not keep the JVM alive.
    this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "DatahubProducer-" + topic);
      thread.setDaemon(true);
      return thread;
    });
    // A batch can wait up to about maxAsyncBufferTimeMs plus one 100 ms check interval. For
    // example, with 200 ms a batch started at t=0 goes out at the first check at or after t=200.
    timer.scheduleWithFixedDelay(() -> sendBuffered(maxAsyncBufferTimeMs), BUFFER_CHECK_MS, BUFFER_CHECK_MS,
        TimeUnit.MILLISECONDS);
  }

  public RecordSchema getTopicSchema(int version) {
    return client.getTopicSchema(project, topic, version);
  }

  /**
   * Writes the whole list to one shard, the next one in turn, and returns its id.
   */
  public String send(List<RecordEntry> records) {
    // May throw NoActiveShardFound before anything is written; the whole list goes to this one
    // shard in a single put.
    String shardId = nextShard();
    write(shardId, records);
    return shardId;
  }

  public WriteFuture sendAsync(List<RecordEntry> records, WriteCallback callback) {
    return buffer(nextShard(), records, callback);
  }

  public WriteFuture sendAsync(RecordEntry record, WriteCallback callback, RecordPartitioner partitioner) {
    // The partitioner chooses among the cached active list, so a partition key keeps its shard
    // only while that list stays the same.
    return buffer(partitioner.partition(record, activeShards()), Collections.singletonList(record), callback);
  }

  public void flush() {
    // Every batch is at least 0 ms old, so all of them are written, on the calling thread.
    sendBuffered(0);
  }

  public void close() {
    // Stopping the timer first means no periodic send runs after the final flush has emptied the
    // buffers.
    timer.shutdownNow();
    flush();
  }

  private String nextShard() {
    List<String> shards = activeShards();
    // floorMod keeps the index in range after the counter wraps past Integer.MAX_VALUE; for
    // example floorMod(-1, 3) is 2. With three shards, turns 0, 1, 2, 3 pick shards 0, 1, 2, 0.
    return shards.get(Math.floorMod(turn.getAndIncrement(), shards.size()));
  }

  private List<String> activeShards() {
    List<String> shards = activeShards;
    if (shards.isEmpty()) {
      shards = client.listActiveShards(project, topic);
      if (shardIds != null) {
        // Keeps only the requested ids, in the server's order; ids the topic lacks or that are not
        // active drop out.
        shards.retainAll(shardIds);
      }
      if (shards.isEmpty()) {
        // Thrown here so that nextShard never takes a modulo by zero and a partitioner never gets
        // an empty list.
        throw new NoActiveShardFound("No active shard to write to in " + project + "/" + topic);
      }
      activeShards = shards;
    }
    return shards;
  }

  private void write(String shardId, List<RecordEntry> records) {
    // Any exception from the interceptor or the put goes straight to the caller; send does not
    // retry.
    client.putRecordsByShard(project, topic, shardId, interceptor.onProduce(shardId, records));
  }

  private WriteFuture buffer(String shardId, List<RecordEntry> records, WriteCallback callback) {
    // Taken before the records wait in the buffer, so the elapsed time in WriteResult includes
    // that wait.
    long start = System.currentTimeMillis();
    WriteFuture future = new WriteFuture();
    if (callback != null) {
      // The cast holds for failures from writeBatch, which always pass an Exception. The callback
      // runs on the thread that completes the future.
      future.whenComplete((result, error) -> callback.onCompletion(result, (Exception) error));
    }
    Batch full = null;
    synchronized (buffers) {
      Batch batch = buffers.computeIfAbsent(shardId, k -> new Batch());
      batch.records.addAll(records);
      // Each call adds its own completion, while the records of many calls share one put to the
      // shard.
      batch.completions.add((sendTimeMs, error) -> {
        if (error != null) {
          future.completeExceptionally(error);
        } else {
          future.complete(new WriteResult(shardId, System.currentTimeMillis() - start, sendTimeMs));
        }
      });
      // A single call adding 1500 records still makes one batch of 1500, because batches are never
      // split.
      if (batch.records.size() >= MAX_BUFFERED_RECORDS) {
        full = buffers.remove(shardId);
      }
    }
    if (full != null) {
      // Written outside the lock, so other sendAsync callers are not held up by the network write;
      // the caller whose records filled the batch pays for the write.
      writeBatch(shardId, full);
    }
    return future;
  }

  /**
   * Sends each shard's buffer whose first record has waited at least minWaitMs.
   */
  private void sendBuffered(long minWaitMs) {
    Map<String, Batch> due = new HashMap<>();
    long now = System.currentTimeMillis();
    synchronized (buffers) {
      for (Iterator<Map.Entry<String, Batch>> it = buffers.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, Batch> entry = it.next();
        // createTime is set when the batch is made, which happens with the first records added for
        // the shard.
        if (now - entry.getValue().createTime >= minWaitMs) {
          due.put(entry.getKey(), entry.getValue());
          it.remove();
        }
      }
    }
    // Writes run after the lock is released, one shard after another on this thread.
    due.forEach(this::writeBatch);
  }

  private void writeBatch(String shardId, Batch batch) {
    long start = System.currentTimeMillis();
    Exception error = null;
    // Every exception is caught so that each waiting future is completed; a single failure fails
    // every call in the batch alike.
    try {
      write(shardId, batch.records);
    } catch (Exception e) {
      LOGGER.warn("Write of {} buffered records to shard {} failed", batch.records.size(), shardId, e);
      error = e;
    }
    // Measured on failure too, although a failed completion passes only the error.
    long sendTimeMs = System.currentTimeMillis() - start;
    for (BiConsumer<Long, Exception> completion : batch.completions) {
      completion.accept(sendTimeMs, error);
    }
  }

  private static class Batch {
    private final long createTime = System.currentTimeMillis();
    private final List<RecordEntry> records = new ArrayList<>();
    // one for each sendAsync call, given the time the write took and its failure, if any
    private final List<BiConsumer<Long, Exception>> completions = new ArrayList<>();
  }
}
