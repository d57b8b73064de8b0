/*
 * Reads records from one subscription of a topic in an endless polling loop and logs each record
 * at debug level. Tuple records are rendered as their field values joined by commas, and any other
 * record as a string built from its raw bytes. The inner loop ends only by exception: a retryable
 * client exception sleeps one second and re-enters it, a non-retryable one breaks out, and any
 * other exception is logged as a warning. The consumer is closed in the finally block, and then
 * HttpClient.close() is called.
 */
package com.aliyun.datahub.clientlibrary.example;

import com.aliyun.datahub.client.common.DatahubConfig;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.client.model.RecordSchema;
import com.aliyun.datahub.client.model.TupleRecordData;
import com.aliyun.datahub.clientlibrary.common.ExceptionChecker;
import com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import com.aliyun.datahub.clientlibrary.consumer.DatahubConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConsumer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleConsumer.class);

    public static void main(String[] args) throws Exception {
        String endpoint = "http://datahub.example";
        String accessId = "<access-id>";
        String accessKey = "<access-key>";
        String projectName = "proj_tt_migrate";
        String topicName = "example_blob_topic";
        String subId = "<subscription-id>";
        ConsumerConfig config = new ConsumerConfig(endpoint, accessId, accessKey);
        // The protocol is switched to batch on the config before the consumer is constructed from
        // it.
        config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
        DatahubConsumer datahubConsumer = new DatahubConsumer(projectName, topicName, subId, config);
        try {
            while(true) {
                try {
                    while (true) {
                        RecordEntry record;
                        // A null result is skipped and the inner loop polls again with the same
                        // 3000 argument, so only non-null records reach the logging branches.
                        if ((record = datahubConsumer.read(3000)) != null) {
                            RecordData recordData = record.getRecordData();
                            if (recordData instanceof TupleRecordData) {
                                TupleRecordData data = (TupleRecordData) recordData;
                                RecordSchema schema = data.getRecordSchema();
                                StringBuilder sb = new StringBuilder();
                                // Appends every schema field in order with a comma after each one,
                                // so fields a, b, c log as "a,b,c," with a trailing comma.
                                for (int i = 0; i < schema.getFields().size(); i++) {
                                    sb.append(data.getField(i)).append(",");
                                }
                                LOGGER.debug("Read record. shardId:{}, seq:{}, ts:{}, batchIndex:{}, batchSize:{}, data:{}",
                                        record.getShardId(),
                                        record.getSequence(),
                                        record.getSystemTime(),
                                        record.getSegmentIndexForBatch(),
                                        record.getSegmentSizeForBatch(),
                                        sb);
                            } else {
                                // Any record data that is not tuple data is cast to blob data
                                // here, and its bytes are turned into text with the platform
                                // default charset.
                                BlobRecordData data = (BlobRecordData) recordData;
                                LOGGER.debug("Read record. shardId:{}, seq:{}, ts:{}, batchIndex:{}, batchSize:{}, data:{}",
                                        record.getShardId(),
                                        record.getSequence(),
                                        record.getSystemTime(),
                                        record.getSegmentIndexForBatch(),
                                        record.getSegmentSizeForBatch(),
                                        new String(data.getData()));
                            }
                        }
                    }
                } catch (DatahubClientException e) {
                    // Retryable errors fall through to a one-second sleep, after which the outer
                    // loop restarts reading; non-retryable ones leave the outer loop, so the
                    // method goes on to close the consumer.
                    if (!ExceptionChecker.isRetryableException(e)) {
                        LOGGER.info("Read data fail", e);
                        break;
                    }

                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            // Catches everything else, including non-client exceptions thrown by read and an
            // interrupt during the sleep.
            LOGGER.warn("Read data fail", e);
        } finally {
            datahubConsumer.close();
        }

        HttpClient.close();
    }
}
