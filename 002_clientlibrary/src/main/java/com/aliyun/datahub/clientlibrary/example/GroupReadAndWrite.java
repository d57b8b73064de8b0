/*
 * Writes blob records and then reads them back without naming any shards, so the producer and
 * consumer choose the shards. main runs the producer pass and then the consumer pass in that
 * order, and closes HttpClient in a finally. The producer sends a two-record batch 100 times and
 * counts batches for each returned shard id. The consumer reads under a subscription id until a
 * read returns null, then logs for each shard the sequences of the first and last records seen and
 * how many were read. Both passes pause one second on a retryable client error and stop on any
 * other error.
 */
package com.aliyun.datahub.clientlibrary.example;

import com.aliyun.datahub.client.common.DatahubConfig;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.common.ExceptionChecker;
import com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import com.aliyun.datahub.clientlibrary.consumer.DatahubConsumer;
import com.aliyun.datahub.clientlibrary.producer.DatahubProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupReadAndWrite {

	private static final Logger LOGGER = LoggerFactory.getLogger(GroupReadAndWrite.class);

	public static void main(String[] args) throws Exception {
		try {
		    testProducer();
		    testConsumer();
		} finally {
			HttpClient.close();
		}
	}

	private static void testProducer() throws Exception {
		List<RecordEntry> records = new ArrayList<RecordEntry>();
		for (int i = 0; i < 2; i++) {
			RecordEntry record = new RecordEntry();
			BlobRecordData data = new BlobRecordData(("HelloWorld-" + i).getBytes());
			record.setRecordData(data);
			record.addAttribute("key1", "value1");
			records.add(record);
		}

		ProducerConfig config = new ProducerConfig(ExampleConstants.ENDPOINT, ExampleConstants.ACCESS_ID, ExampleConstants.ACCESS_KEY);
		config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);

		Map<String, AtomicInteger> shardCountMap = new TreeMap<String, AtomicInteger>();

		// No shard list is given here; the shard used for each batch comes back as the return
		// value of send.
		DatahubProducer producer = new DatahubProducer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, config);
		try {
			// 100 batches of two records each, so the shard counts add up to at most 100, which is
			// at most 200 records.
			for (int i = 0; i < 100; ++ i) {
				try {
					String shardId = producer.send(records);
					AtomicInteger cnt = shardCountMap.get(shardId);
					if (cnt == null) {
						cnt = new AtomicInteger(0);
						shardCountMap.put(shardId, cnt);
					}
					cnt.incrementAndGet();
				} catch (DatahubClientException e) {
					// After a retryable failure the loop pauses and continues with the next
					// iteration, so failed iterations are not counted.
					if (!ExceptionChecker.isRetryableException(e)) {
						LOGGER.info("Write data fail", e);
						break;
					}
					Thread.sleep(1000);
				}
			}
		} finally {
			producer.close();
			for (Map.Entry<String, AtomicInteger> entry : shardCountMap.entrySet()) {
				LOGGER.info("ShardId:{}, count:{}", entry.getKey(), entry.getValue());
			}
		}
	}

	private static void testConsumer() throws Exception {
		// The consumer is built with SUB_ACCESS_KEY under the same ACCESS_ID, while the producer
		// uses ACCESS_KEY.
		ConsumerConfig config = new ConsumerConfig(ExampleConstants.ENDPOINT, ExampleConstants.ACCESS_ID, ExampleConstants.SUB_ACCESS_KEY);
		config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
		Map<String, RecordEntry> firstMap = new TreeMap<String, RecordEntry>();
		Map<String, RecordEntry> lastMap = new TreeMap<String, RecordEntry>();
		Map<String, AtomicInteger> shardCountMap = new TreeMap<String, AtomicInteger>();

		// Reads through the subscription SUB_ID with no shard list.
		DatahubConsumer consumer = new DatahubConsumer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, ExampleConstants.SUB_ID, config);
		try {
			while (true) {
				try {
					// A null result after the 30000 timeout argument is treated as the end of the
					// data.
					RecordEntry rec = consumer.read(30000);
					if (rec == null) {
						break;
					}

					String shardId = rec.getShardId();
					// firstMap keeps the first record for each shard and lastMap the most recent
					// one; their sequences become the start and end values in the summary.
					firstMap.putIfAbsent(shardId, rec);
					lastMap.put(shardId, rec);

					AtomicInteger cnt = shardCountMap.get(shardId);
					if (cnt == null) {
						cnt = new AtomicInteger(0);
						shardCountMap.put(shardId, cnt);
					}
					cnt.incrementAndGet();
				} catch (DatahubClientException e) {
					// A retryable read error is followed by a one-second pause and another read
					// attempt; any other error stops reading.
					if (!ExceptionChecker.isRetryableException(e)) {
						LOGGER.info("Read data fail", e);
						break;
					}
					Thread.sleep(1000);
				}
			}
		} finally {
			// The summary is logged after close, even when the loop ended on an error.
			consumer.close();
			for (RecordEntry firstRec : firstMap.values()) {
				RecordEntry lastRec = lastMap.get(firstRec.getShardId());
				AtomicInteger cnt = shardCountMap.get(firstRec.getShardId());
				LOGGER.info("ShardId:{}, startSeq:{}, endSeq:{}, cnt:{}", firstRec.getShardId(), firstRec.getSequence(), lastRec.getSequence(), cnt);
			}
		}
	}
}
