package com.aliyun.datahub.clientlibrary.consumer;

import com.aliyun.datahub.client.DatahubClient;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import com.aliyun.datahub.clientlibrary.exception.InterruptException;
import com.aliyun.datahub.clientlibrary.interceptor.ConsumerInterceptor;
import com.aliyun.datahub.clientlibrary.interceptor.DefaultConsumerInterceptor;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a topic for a subscription, one record at a time, starting after the subscription's
 * committed offsets and committing as it goes. Without a shard list it joins the subscription's
 * group and reads the shards the group gives it. One consumer may be shared by many threads.
 */
public class DatahubConsumer {
  private static final Logger LOGGER = LoggerFactory.getLogger(DatahubConsumer.class);
  /**
   * Well inside the group's session timeout, so that a live consumer keeps its shards.
   */
  private static final long HEARTBEAT_INTERVAL_MS = 500;
  /**
   * The pause after a round that fetched nothing or failed.
   */
  private static final long IDLE_FETCH_MS = 100;
  /**
   * Checked before each shard's fetch, so one batch can push the buffer past this.
   */
  private static final int MAX_BUFFERED_RECORDS = 1000;

  private final String project;
  private final String topic;
  private final String subId;
  private final boolean inGroup;
  /**
   * Random, so every consumer is a separate member of the group.
   */
  private final String memberId = UUID.randomUUID().toString();
  private final DatahubClient client;
  private final ConsumerInterceptor interceptor;
  // Shard -> sequence of the next record to fetch, for the shards held; used by one thread at a time.
  private final Map<String, Long> nextSequences = new HashMap<>();
  // Records fetched and not yet read, with their shard, and per shard the last sequence read. Both
  // change together under the buffer's lock, so a shard let go takes its unread records with it and
  // its commit covers exactly what was read.
  private final Deque<Map.Entry<String, RecordEntry>> buffer = new ArrayDeque<>();
  private final Map<String, Long> readSequences = new HashMap<>();
  private final Thread fetcher;
  /**
   * Set by close() on another thread and read by the fetch loop.
   */
  private volatile boolean closed;

  public DatahubConsumer(String project, String topic, String subId, ConsumerConfig config) {
    this(project, topic, subId, null, config);
  }

  public DatahubConsumer(String project, String topic, String subId, List<String> shardIds, ConsumerConfig config) {
    this.project = project;
    this.topic = topic;
    this.subId = subId;
    // A null shard list means the group decides the shards.
    this.inGroup = shardIds == null;
    this.client = new DatahubClient(config.getDatahubConfig());
    this.interceptor = new DefaultConsumerInterceptor(config.getParallelism());
    if (inGroup) {
      // This runs on the constructor's thread before the fetcher starts, so nextSequences still
      // has only one user. A failure here fails the constructor.
      heartbeat();
    } else {
      shardIds.forEach(this::take);
    }
    fetcher = new Thread(this::fetchLoop, "DatahubConsumer-" + topic);
    fetcher.setDaemon(true);
    fetcher.start();
  }

  /**
   * Returns the next record, or null when none came in within timeoutMs.
   */
  public RecordEntry read(long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    synchronized (buffer) {
      try {
        // The wait is recomputed after every wakeup, because another reader may have taken the
        // record or the wakeup may be spurious. A timeout of zero or less returns null at once on
        // an empty buffer; it never calls wait(0), which would wait forever.
        for (long left = timeoutMs; buffer.isEmpty(); left = deadline - System.currentTimeMillis()) {
          if (left <= 0) {
            return null;
          }
          buffer.wait(left);
        }
      } catch (InterruptedException e) {
        throw new InterruptException(e);
      }
      Map.Entry<String, RecordEntry> next = buffer.poll();
      // The commit sends this sequence, and take resumes one past it. Example: reading sequence 41
      // commits 41, and the next holder fetches from 42.
      readSequences.put(next.getKey(), next.getValue().getSequence());
      return next.getValue();
    }
  }

  /**
   * Commits what was read and, in a group, leaves it so that the shards move on at once.
   */
  public void close() {
    // Order matters. The fetcher is stopped first, so its commits and heartbeats cannot run
    // alongside these. The final commit comes next, and only then is the group left. If the join
    // is interrupted, nothing is committed.
    closed = true;
    fetcher.interrupt();
    try {
      fetcher.join();
    } catch (InterruptedException e) {
      throw new InterruptException(e);
    }
    commit();
    if (inGroup) {
      client.leaveGroup(project, topic, subId, memberId);
    }
  }

  private void fetchLoop() {
    long lastHeartbeat = System.currentTimeMillis();
    try {
      while (!closed) {
        boolean fetched = false;
        try {
          // Commits and heartbeats run at most every 500 ms. They run only on this thread, which
          // owns nextSequences after the constructor.
          if (System.currentTimeMillis() - lastHeartbeat >= HEARTBEAT_INTERVAL_MS) {
            lastHeartbeat = System.currentTimeMillis();
            commit();
            if (inGroup) {
              heartbeat();
            }
          }
          fetched = fetch();
        } catch (DatahubClientException e) {
          LOGGER.warn("Reading {}/{} failed, trying again", project, topic, e);
        }
        // The loop sleeps only after an empty round, so a busy topic is read without pauses.
        if (!fetched) {
          Thread.sleep(IDLE_FETCH_MS);
        }
      }
    } catch (InterruptedException e) {
      // close() interrupts the loop to stop it.
    }
  }

  private boolean fetch() {
    boolean fetched = false;
    for (Map.Entry<String, Long> shard : nextSequences.entrySet()) {
      synchronized (buffer) {
        if (buffer.size() >= MAX_BUFFERED_RECORDS) {
          return fetched;
        }
      }
      List<RecordEntry> records = client.getRecords(project, topic, shard.getKey(), shard.getValue());
      if (records.isEmpty()) {
        continue;
      }
      List<RecordEntry> consumed;
      try {
        consumed = interceptor.onConsume(shard.getKey(), records);
      } catch (DatahubClientException e) {
        // The shard stays at this batch, so nothing in it is handed out or committed past, and the
        // other shards go on.
        LOGGER.warn("Reading shard {} of {}/{} failed, trying again", shard.getKey(), project, topic, e);
        continue;
      }
      // The position follows the fetched batch rather than what the interceptor returned. Example:
      // a batch of 10 through 19 makes the next fetch start at 20.
      shard.setValue(records.get(records.size() - 1).getSequence() + 1);
      synchronized (buffer) {
        consumed.forEach(record -> buffer.add(new AbstractMap.SimpleImmutableEntry<>(shard.getKey(), record)));
        buffer.notifyAll();
      }
      fetched = true;
    }
    return fetched;
  }

  /**
   * Lets go of the shards the group has moved to another member, committing them first, and takes
   * up those it gives this one. The group hands a shard on only once its holder has let it go, so
   * a release is told at once by another heartbeat.
   */
  private void heartbeat() {
    List<String> released;
    do {
      // Reports the shards held. The answer is the list this member should hold.
      List<String> mine = client.heartbeat(project, topic, subId, memberId, nextSequences.keySet());
      released = new ArrayList<>(nextSequences.keySet());
      released.removeAll(mine);
      // Releases come before takes, so a shard given up is committed before the loop asks again.
      released.forEach(this::release);
      for (String shardId : mine) {
        if (!nextSequences.containsKey(shardId)) {
          take(shardId);
        }
      }
    } while (!released.isEmpty());
  }

  private void take(String shardId) {
    // Starts one past the committed offset. Example: committed 99 means fetching from 100.
    nextSequences.put(shardId, client.getSubscriptionOffset(project, topic, subId, shardId) + 1);
  }

  private void release(String shardId) {
    nextSequences.remove(shardId);
    Long read;
    synchronized (buffer) {
      // Unread records of the shard are dropped, so no reader gets a record that the shard's next
      // holder will also read.
      buffer.removeIf(entry -> entry.getKey().equals(shardId));
      read = readSequences.remove(shardId);
    }
    // null means this consumer read nothing from the shard, so there is nothing to commit.
    if (read != null) {
      client.commitSubscriptionOffsets(project, topic, subId, Collections.singletonMap(shardId, read));
    }
  }

  private void commit() {
    Map<String, Long> offsets;
    synchronized (buffer) {
      // The copy is taken under the lock and the call is made outside it, so readers are not
      // blocked. readSequences is not cleared, so unchanged offsets are sent again each interval.
      offsets = new HashMap<>(readSequences);
    }
    if (!offsets.isEmpty()) {
      client.commitSubscriptionOffsets(project, topic, subId, offsets);
    }
  }
}
