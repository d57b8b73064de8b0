/*
 * Submits the same ten-record tuple batch through the asynchronous send up to 1000 times and keeps
 * one future per accepted submission. It then flushes the producer and blocks on each future in
 * order, logging the shard and timing each result reports. Retryable client exceptions during
 * submission pause one second, and other client exceptions stop submitting. Any exception while
 * flushing or waiting is logged as a warning and ends the waits; the producer is then closed in
 * finally, followed by HttpClient.close().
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
import com.aliyun.datahub.clientlibrary.producer.WriteFuture;
import com.aliyun.datahub.clientlibrary.producer.WriteResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleProducerAsync {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleProducerAsync.class);

    public static void main(String[] args) throws Exception {
        String endpoint = "http://datahub.example";
        String accessId = "<access-id>";
        String accessKey = "<access-key>";
        String projectName = "proj_tt_migrate";
        String topicName = "example_blob_topic";
        ProducerConfig config = new ProducerConfig(endpoint, accessId, accessKey);
        // The async buffer time of 30000 ms and the batch protocol are both set on the config
        // before the producer is built from it.
        config.setMaxAsyncBufferTimeMs(30000L);
        config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
        DatahubProducer datahubProducer = new DatahubProducer(projectName, topicName, config);

        // The schema is fetched once and shared by every record, whose field f1 is set to f1_0
        // through f1_9.
        RecordSchema schema = datahubProducer.getTopicSchema(0);
        List<RecordEntry> recordList = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            RecordEntry record = new RecordEntry();
            TupleRecordData data = new TupleRecordData(schema);
            data.setField("f1", "f1_" + i);
            record.setRecordData(data);
            record.addAttribute("key1", "value1");
            recordList.add(record);
        }

        try {
            List<WriteFuture> futures = new ArrayList<>();
            for (int i = 0; i < 1000; ++i) {
                try {
                    // A submission that fails with a retryable error is skipped, not retried, so
                    // the list can end up holding fewer than 1000 futures.
                    WriteFuture future = datahubProducer.sendAsync(recordList, null);
                    futures.add(future);
                } catch (DatahubClientException e) {
                    if (!ExceptionChecker.isRetryableException(e)) {
                        LOGGER.info("Write data fail", e);
                        break;
                    }
                    Thread.sleep(1000);
                }
            }

            // Flush is called once, after all submissions and before the first get. The logged
            // index is the position in the futures list, which lags the submission counter once
            // any submission was skipped.
            datahubProducer.flush();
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
