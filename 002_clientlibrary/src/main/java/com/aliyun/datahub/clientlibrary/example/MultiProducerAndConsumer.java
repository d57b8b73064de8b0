/*
 * Runs several producers or consumers at the same time, and each thread owns its own client built
 * from one shared config. main runs the consumer pass and closes HttpClient in a finally. Each
 * pass starts three threads, joins them all, and then logs per-shard results that the threads
 * gathered in shared ConcurrentHashMaps. Producer threads each send a two-record batch 100 times
 * and count batches per returned shard id. Consumer threads read under one subscription until a
 * read returns null and keep the first record, the last record and a count for each shard.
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

public class MultiProducerAndConsumer {

	private static final Logger LOGGER = LoggerFactory.getLogger(MultiProducerAndConsumer.class);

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
		// A ConcurrentHashMap is used because all three producer threads update this map at the
		// same time.
		Map<String, AtomicInteger> shardCountMap = new ConcurrentHashMap<String, AtomicInteger>();

		List<Thread> threads = new ArrayList<Thread>();
		// Each ProducerThread creates its own DatahubProducer in its constructor, so that work
		// runs on the calling thread before start.
		for (int i = 0; i < 3; ++i) {
			ProducerThread thread = new ProducerThread(config, records, shardCountMap);
			thread.start();
			threads.add(thread);
		}
		// All threads are joined before logging; reading the map earlier could show partial
		// counts.
		for (int i = 0; i < 3; ++i) {
			threads.get(i).join();
		}
		for (Map.Entry<String, AtomicInteger> entry : shardCountMap.entrySet()) {
			LOGGER.info("ShardId:{}, count:{}", entry.getKey(), entry.getValue());
		}
	}

	private static class ProducerThread extends Thread {
		/**
		 * Each thread has its own producer and closes it when run ends.
		 */
		private final DatahubProducer producer;
		/**
		 * The same batch list instance is passed to every thread.
		 */
		private final List<RecordEntry> records;
		private final Map<String, AtomicInteger> shardCountMap;

		public ProducerThread(final ProducerConfig config, List<RecordEntry> records, Map<String, AtomicInteger> shardCountMap) {
			this.producer = new DatahubProducer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, config);
			this.records = records;
			this.shardCountMap = shardCountMap;
		}

		@Override
		public void run() {
			try {
				// Each thread sends 100 batches, so with three threads the counts add up to at
				// most 300 batches.
				for (int i = 0; i < 100; ++i) {
					try {
						String shardId = producer.send(records);
						// putIfAbsent followed by get gives every thread the same counter for a
						// shard: if two threads see a new shard at once, only one AtomicInteger is
						// stored and both increment it. A new AtomicInteger is still allocated on
						// every send and discarded when the key already exists.
						shardCountMap.putIfAbsent(shardId, new AtomicInteger(0));
						AtomicInteger cnt = shardCountMap.get(shardId);
						cnt.incrementAndGet();
					} catch (DatahubClientException e) {
						// Every client failure is logged. A retryable one is followed by a
						// one-second pause, and an interrupt during that pause is swallowed so the
						// loop carries on.
						LOGGER.info("Producer send fail", e);
						if (!ExceptionChecker.isRetryableException(e)) {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							//ignore
						}
					} catch (Exception e) {
						// Any exception other than a client error ends this thread's loop; the
						// finally below still closes the producer.
						LOGGER.info("Producer send fail", e);
						break;
					}
				}
			} finally {
				producer.close();
			}
		}
	}

	private static void testConsumer() throws Exception {
		ConsumerConfig config = new ConsumerConfig(ExampleConstants.ENDPOINT, ExampleConstants.ACCESS_ID, ExampleConstants.SUB_ACCESS_KEY);
		config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
		// All three consumer threads share these three maps.
		Map<String, RecordEntry> firstMap = new ConcurrentHashMap<String, RecordEntry>();
		Map<String, RecordEntry> lastMap = new ConcurrentHashMap<String, RecordEntry>();
		Map<String, AtomicInteger> shardCountMap = new ConcurrentHashMap<String, AtomicInteger>();

		List<Thread> threads = new ArrayList<Thread>();
		// Each ConsumerThread builds its own DatahubConsumer on the same SUB_ID, so all three read
		// through one subscription.
		for (int i = 0; i < 3; ++i) {
			ConsumerThread thread = new ConsumerThread(config, firstMap, lastMap, shardCountMap);
			thread.start();
			threads.add(thread);
		}
		for (int i = 0; i < 3; ++i) {
			threads.get(i).join();
		}

		// Runs only after every thread has been joined, so the maps are no longer being written.
		for (RecordEntry firstRec : firstMap.values()) {
			RecordEntry lastRec = lastMap.get(firstRec.getShardId());
			AtomicInteger cnt = shardCountMap.get(firstRec.getShardId());
			LOGGER.info("ShardId:{}, startSeq:{}, endSeq:{}, cnt:{}", firstRec.getShardId(), firstRec.getSequence(), lastRec.getSequence(), cnt);
		}
	}

	private static class ConsumerThread extends Thread {

		private final DatahubConsumer consumer;
		private final Map<String, RecordEntry> firstMap;
		private final Map<String, RecordEntry> lastMap;
		private final Map<String, AtomicInteger> shardCountMap;

		public ConsumerThread(final ConsumerConfig config, Map<String, RecordEntry> firstMap,
		                      Map<String, RecordEntry> lastMap, Map<String, AtomicInteger> shardCountMap) {
			// The consumer is built here on the calling thread and is used only by this thread's
			// run.
			this.consumer = new DatahubConsumer(ExampleConstants.PROJECT_NAME, ExampleConstants.TOPIC_NAME, ExampleConstants.SUB_ID, config);
			this.lastMap = lastMap;
			this.firstMap = firstMap;
			this.shardCountMap = shardCountMap;
		}

		@Override
		public void run() {
			try {
				while (true) {
					try {
						// A null result ends only this thread; the others keep reading until they
						// also get null or stop on an error.
						RecordEntry rec = consumer.read(30000);
						if (rec == null) {
							break;
						}

						String shardId = rec.getShardId();
						// With several threads, which record counts as first or last for a shard
						// depends on which thread reached these lines first or last.
						firstMap.putIfAbsent(shardId, rec);
						lastMap.put(shardId, rec);
						shardCountMap.putIfAbsent(shardId, new AtomicInteger(0));
						AtomicInteger cnt = shardCountMap.get(shardId);
						cnt.incrementAndGet();
					} catch (DatahubClientException e) {
						// A non-retryable client error is logged and ends this thread; a retryable
						// one pauses one second, swallowing any interrupt, and then tries another
						// read.
						if (!ExceptionChecker.isRetryableException(e)) {
							LOGGER.info("Read data fail", e);
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							//ignore
						}
						continue;
					} catch (Exception e) {
						// Any other exception is logged at warn level and stops this thread, and
						// the finally still closes its consumer.
						LOGGER.warn("Read fail.", e);
						break;
					}
				}
			} finally {
				this.consumer.close();
			}
		}
	}
}
