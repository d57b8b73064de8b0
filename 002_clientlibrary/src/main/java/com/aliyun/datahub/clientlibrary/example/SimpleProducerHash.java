/*
 * Builds 1000 tuple records one at a time and submits each through the asynchronous send with the
 * default record partitioner. Each record has field f1 set to f1_0 through f1_999, one attribute
 * and the partition key "XXX". One future is kept per accepted record; after a single flush the
 * futures are awaited in order and each result's shard and timing are logged. Retryable client
 * exceptions pause one second and skip that record, other client exceptions stop the loop, and any
 * other exception is logged as a warning. The producer is then closed, followed by
 * HttpClient.close().
 */
package com.aliyun.datahub.clientlibrary.example;

import com.aliyun.datahub.client.common.DatahubConfig;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.client.model.RecordSchema;
import com.aliyun.datahub.client.model.TupleRecordData;
import com.aliyun.datahub.clientlibrary.common.ExceptionChecker;
import com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import com.aliyun.datahub.clientlibrary.producer.DatahubProducer;
import com.aliyun.datahub.clientlibrary.producer.DefaultRecordPartitioner;
import com.aliyun.datahub.clientlibrary.producer.WriteFuture;
import com.aliyun.datahub.clientlibrary.producer.WriteResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleProducerHash {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleProducerHash.class);

    public static void main(String[] args) throws Exception {
        String endpoint = "http://datahub.example";
        String accessId = "<access-id>";
        String accessKey = "<access-key>";
        String projectName = "proj_tt_migrate";
        String topicName = "example_blob_topic";
        ProducerConfig config = new ProducerConfig(endpoint, accessId, accessKey);
        config.setMaxAsyncBufferTimeMs(30000L);
        config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
        DatahubProducer datahubProducer = new DatahubProducer(projectName, topicName, config);

        // The schema is fetched once before the loop and shared by all 1000 records.
        RecordSchema schema = datahubProducer.getTopicSchema(0);
        try {
            List<WriteFuture> futures = new ArrayList<>();
            for (int i = 0; i < 1000; ++i) {
                try {
                    // Record construction sits inside the inner try, so a client exception raised
                    // while building a record gets the same retry-or-stop handling as one raised
                    // by the send.
                    RecordEntry record = new RecordEntry();
                    TupleRecordData data = new TupleRecordData(schema);
                    data.setField("f1", "f1_" + i);
                    record.setRecordData(data);
                    record.addAttribute("key1", "value1");
                    // Every record carries the same key, so the partitioner receives identical key
                    // input for all of them.
                    record.setPartitionKey("XXX");
                    // The partitioner is passed explicitly for this call.
                    WriteFuture future = datahubProducer.sendAsync(record, null, DefaultRecordPartitioner.INSTANCE);
                    futures.add(future);
                } catch (DatahubClientException e) {
                    if (!ExceptionChecker.isRetryableException(e)) {
                        LOGGER.info("Write data fail", e);
                        break;
                    }
                    Thread.sleep(1000);
                }
            }

            datahubProducer.flush();
            // Each future here covers a single record, so index i matches the i-th accepted
            // record; a failing get jumps to the outer catch and leaves the later futures unread.
            for (int i = 0; i < futures.size(); ++i) {
                WriteFuture future = futures.get(i);
                WriteResult result = future.get();
                LOGGER.info("Write shard {} ok, index:{}, elapsedTimeMs:{}, sendTimeMs:{}",
                        result.getShardId(),
                        i,
                        result.getElapsedTimeMs(),
                        result.getSendTimeMs());
            }
        } catch (Exception e) {
            LOGGER.warn("Write fail", e);
        } finally {
            datahubProducer.close();
        }

        HttpClient.close();
    }
}
