/*
 * Writes blob records to a fixed pair of shards and logs per-shard totals. main starts client
 * metrics, runs the producer pass, and closes the shared HttpClient in a finally so it is released
 * even when sending throws. The producer pass sends one two-record batch up to 10000 times and
 * counts each returned shard id in a TreeMap, so the final log is ordered by shard id. The
 * consumer pass reads from the same shards until a read returns null, keeping the first record,
 * the last record and a count for each shard.
 */
package com.aliyun.datahub.clientlibrary.example;

import com.aliyun.datahub.client.common.DatahubConfig;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.metircs.ClientMetrics;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.common.ExceptionChecker;
import com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import com.aliyun.datahub.clientlibrary.consumer.DatahubConsumer;
import com.aliyun.datahub.clientlibrary.producer.DatahubProducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignShardReadAndWrite {

	private static final Logger LOGGER = LoggerFactory.getLogger(AssignShardReadAndWrite.class);

	/**
	 * The same two shard ids go to both the producer and the consumer constructors, so the reads
	 * cover the shards that were written to.
	 */
	private static final List<String> SHARD_LIST = Arrays.asList("0", "1");

	public static void main(String[] args) throws Exception {
	    ClientMetrics.startMetrics();
		try {
		    testProducer();
		} finally {
			// The finally block runs after a failed send as well as after a normal return.
			HttpClient.close();
		}
	}

	private static void testProducer() throws Exception {
		// Builds one batch of two blob records with payloads HelloWorld-0 and HelloWorld-1 and the
		// same attribute on each; this list is sent again on every iteration.
		List<RecordEntry> records = new ArrayList<RecordEntry>();
		for (int i = 0; i < 2; i++) {
			RecordEntry record = new RecordEntry();
			BlobRecordData data = new BlobRecordData(("HelloWorld-" + i).getBytes());
			record.setRecordData(data);
			record.addAttribute("key1", "value1");
			records.add(record);
		}

		ProducerConfig config = new ProducerConfig(ExampleConstants.ENDPOINT, ExampleConstants.ACCESS_ID, ExampleConstants.ACCESS_KEY);
		// The protocol is set on the config before the producer is constructed with it.
		config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
		Map<String, AtomicInteger> shardCountMap = new TreeMap<String, AtomicInteger>();

		DatahubProducer producer = new DatahubProducer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, SHARD_LIST, config);
		try {
			// Counts are per batch, not per record: with two records in each batch, a shard count
			// of 5000 means 10000 records went to that shard.
			for (int i = 0; i < 10000; ++ i) {
				try {
					String shardId = producer.send(records);
					// The counter for a shard is created on first sight, so only shards that
					// actually received a batch appear in the log.
					AtomicInteger cnt = shardCountMap.get(shardId);
					if (cnt == null) {
						cnt = new AtomicInteger(0);
						shardCountMap.put(shardId, cnt);
					}
					cnt.incrementAndGet();
				} catch (DatahubClientException e) {
					// A retryable error sleeps one second and then moves on to the next iteration,
					// so that iteration's batch is neither resent nor counted; any other error
					// ends the loop.
					if (!ExceptionChecker.isRetryableException(e)) {
						LOGGER.info("Write data fail", e);
						break;
					}
					Thread.sleep(1000);
				}
			}
		} finally {
			// The producer is closed before the tallies are logged, and the tallies are printed
			// even when the loop ended on an error.
			producer.close();
			for (Map.Entry<String, AtomicInteger> entry : shardCountMap.entrySet()) {
				LOGGER.info("ShardId:{}, count:{}", entry.getKey(), entry.getValue());
			}
		}
	}

	private static void testConsumer() throws Exception {
		ConsumerConfig config = new ConsumerConfig(ExampleConstants.ENDPOINT, ExampleConstants.ACCESS_ID, ExampleConstants.ACCESS_KEY);
		config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
		Map<String, RecordEntry> firstMap = new TreeMap<String, RecordEntry>();
		Map<String, RecordEntry> lastMap = new TreeMap<String, RecordEntry>();
		Map<String, AtomicInteger> shardCountMap = new TreeMap<String, AtomicInteger>();

		DatahubConsumer consumer = new DatahubConsumer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, ExampleConstants.SUB_ID, SHARD_LIST, config);
		try {
			while (true) {
				try {
					// Blocks with a timeout argument of 30000; a null result is taken as no more
					// data and ends the loop.
					RecordEntry rec = consumer.read(30000);
					if (rec == null) {
						break;
					}
					String shardId = rec.getShardId();
					// putIfAbsent keeps the earliest record seen for each shard, while put on
					// lastMap overwrites it with every later one.
					firstMap.putIfAbsent(shardId, rec);
					lastMap.put(shardId, rec);

					AtomicInteger cnt = shardCountMap.get(shardId);
					if (cnt == null) {
						cnt = new AtomicInteger(0);
						shardCountMap.put(shardId, cnt);
					}
					cnt.incrementAndGet();
				} catch (DatahubClientException e) {
					if (!ExceptionChecker.isRetryableException(e)) {
						LOGGER.info("Read data fail", e);
						break;
					}
					Thread.sleep(1000);
				}
			}
		} finally {
			consumer.close();
			// Every shard in firstMap also has entries in lastMap and shardCountMap, because all
			// three maps are updated in the same step for each record.
			for (RecordEntry firstRec : firstMap.values()) {
				RecordEntry lastRec = lastMap.get(firstRec.getShardId());
				AtomicInteger cnt = shardCountMap.get(firstRec.getShardId());
				LOGGER.info("ShardId:{}, startSeq:{}, endSeq:{}, cnt:{}", firstRec.getShardId(), firstRec.getSequence(), lastRec.getSequence(), cnt);
			}
		}
	}
}
