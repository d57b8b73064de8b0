/*
 * Shares one producer, or one consumer, among ten threads instead of giving each thread its own
 * client. main runs the consumer pass and closes HttpClient in a finally. Each pass creates a
 * single client, starts ten threads that all call it, and joins them. The producer pass then
 * closes the producer and logs its tallies, while the consumer pass logs its summary and then
 * closes the consumer. Producer threads each send the same two-record batch 100 times, and
 * consumer threads read until they get null, keeping the first record, the last record and a count
 * for each shard id.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 演示多线程读写
 */
public class MultiThreadReadWrite {

	private static final Logger LOGGER = LoggerFactory.getLogger(MultiThreadReadWrite.class);

	public static void main(String[] args) throws Exception {
		try {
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
		// Ten threads update this map at the same time, so it must be a concurrent map.
		Map<String, AtomicInteger> shardCountMap = new ConcurrentHashMap<String, AtomicInteger>();

		// One producer instance is handed to all ten threads.
		DatahubProducer producer = new DatahubProducer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, config);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 10; ++ i) {
			ProducerThread thread = new ProducerThread(producer, records, shardCountMap);
			thread.start();
			threads.add(thread);
		}

		// Every thread is joined before close; closing earlier would leave threads that are still
		// running calling send on a closed producer.
		for (int i = 0; i < 10; ++ i) {
			threads.get(i).join();
		}
		producer.close();
		for (Map.Entry<String, AtomicInteger> entry : shardCountMap.entrySet()) {
			LOGGER.info("ShardId:{}, count:{}", entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Does not close the producer it is given; the method that created it closes it after all
	 * threads finish.
	 */
	private static class ProducerThread extends Thread {
		private final DatahubProducer producer;
		private final List<RecordEntry> records;
		private final Map<String, AtomicInteger> shardCountMap;

		public ProducerThread(DatahubProducer producer, List<RecordEntry> records, Map<String, AtomicInteger> shardCountMap) {
			this.producer = producer;
			this.records = records;
			this.shardCountMap = shardCountMap;
		}

		@Override
		public void run() {
			// 100 batches per thread across ten threads gives at most 1000 counted batches in
			// total.
			for (int i = 0; i < 100; ++ i) {
				try {
					String shardId = producer.send(records);
					// Same pattern as before: putIfAbsent then get makes concurrent threads
					// increment a single counter per shard instead of replacing one another's.
					shardCountMap.putIfAbsent(shardId, new AtomicInteger(0));
					AtomicInteger cnt = shardCountMap.get(shardId);
					cnt.incrementAndGet();
				} catch (DatahubClientException e) {
					// A retryable error pauses one second, ignoring any interrupt, and then moves
					// on to the next iteration without resending or counting that batch.
					if (!ExceptionChecker.isRetryableException(e)) {
						LOGGER.info("Write data fail", e);
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
				} catch (Exception e) {
					// Any other exception ends this thread's loop without logging.
					break;
				}
			}
		}
	}

	private static void testConsumer() throws Exception {
		ConsumerConfig config = new ConsumerConfig(ExampleConstants.ENDPOINT, ExampleConstants.ACCESS_ID, ExampleConstants.SUB_ACCESS_KEY);
		config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
		Map<String, RecordEntry> firstMap = new ConcurrentHashMap<String, RecordEntry>();
		Map<String, RecordEntry> lastMap = new ConcurrentHashMap<String, RecordEntry>();
		Map<String, AtomicInteger> shardCountMap = new ConcurrentHashMap<String, AtomicInteger>();

		// A single consumer is shared by all ten threads, so all their reads go through this one
		// instance.
		DatahubConsumer consumer = new DatahubConsumer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, ExampleConstants.SUB_ID, config);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 10; ++ i) {
			ConsumerThread thread = new ConsumerThread(consumer, firstMap, lastMap, shardCountMap);
			thread.start();
			threads.add(thread);
		}

		// The threads are joined before the summary is logged, and the consumer is closed only
		// after that, because every thread reads through it.
		for (int i = 0; i < 10; ++ i) {
			threads.get(i).join();
		}

		for (RecordEntry firstRec : firstMap.values()) {
			RecordEntry lastRec = lastMap.get(firstRec.getShardId());
			AtomicInteger cnt = shardCountMap.get(firstRec.getShardId());
			LOGGER.info("ShardId:{}, startSeq:{}, endSeq:{}, cnt:{}", firstRec.getShardId(), firstRec.getSequence(), lastRec.getSequence(), cnt);
		}
		consumer.close();
	}

	/**
	 * Does not close the consumer it is given; testConsumer closes it after all threads have been
	 * joined.
	 */
	private static class ConsumerThread extends Thread {

		private final DatahubConsumer consumer;
		private final Map<String, RecordEntry> firstMap;
		private final Map<String, RecordEntry> lastMap;
		private final Map<String, AtomicInteger> shardCountMap;

		public ConsumerThread(DatahubConsumer consumer, Map<String, RecordEntry> firstMap,
                              Map<String, RecordEntry> lastMap, Map<String, AtomicInteger> shardCountMap) {
			this.consumer = consumer;
			this.lastMap = lastMap;
			this.firstMap = firstMap;
			this.shardCountMap = shardCountMap;
		}

		@Override
		public void run() {
			while (true) {
				try {
					// A null result ends only the calling thread, so the pass ends once every
					// thread has received null or stopped on an error.
					RecordEntry rec = consumer.read(30000);
					if (rec == null) {
						break;
					}

					String shardId = rec.getShardId();
					// The first and last records for a shard are whichever records threads put
					// into the maps first and last, which need not match sequence order.
					firstMap.putIfAbsent(shardId, rec);
					lastMap.put(shardId, rec);
					shardCountMap.putIfAbsent(shardId, new AtomicInteger(0));
					AtomicInteger cnt = shardCountMap.get(shardId);
					cnt.incrementAndGet();
				} catch (DatahubClientException e) {
					// A retryable client error pauses one second, swallowing any interrupt, and is
					// followed by another read; a non-retryable error is logged and ends this
					// thread.
					if (!ExceptionChecker.isRetryableException(e)) {
						LOGGER.info("Read data fail", e);
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
				} catch (Exception e) {
					// Any other exception is logged at warn level and stops only this thread.
					LOGGER.warn("Read fail.", e);
					break;
				}
			}
		}
	}
}
