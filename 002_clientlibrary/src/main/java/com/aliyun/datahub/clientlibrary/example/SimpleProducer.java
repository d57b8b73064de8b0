/*
 * Writes a fixed batch of ten blob records to a topic by calling the synchronous send up to 10000
 * times, logging the shard id that each send returns. Each record holds the UTF-8 bytes of
 * "HelloWorld" and one attribute. A retryable client exception costs a one-second pause, and any
 * other client exception ends the loop. The producer is closed in the finally block, then
 * HttpClient.close() is called.
 */
package com.aliyun.datahub.clientlibrary.example;

import com.aliyun.datahub.client.common.DatahubConfig;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.http.HttpClient;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.common.ExceptionChecker;
import com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import com.aliyun.datahub.clientlibrary.producer.DatahubProducer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleProducer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleProducer.class);

    public static void main(String[] args) throws Exception {
        String endpoint = "http://datahub.example";
        String accessId = "<access-id>";
        String accessKey = "<access-key>";
        String projectName = "proj_tt_migrate";
        String topicName = "example_blob_topic";
        ProducerConfig config = new ProducerConfig(endpoint, accessId, accessKey);
        config.getDatahubConfig().setProtocol(DatahubConfig.Protocol.BATCH);
        DatahubProducer datahubProducer = new DatahubProducer(projectName, topicName, config);

        // The same list instance is reused for every send, so all 10000 calls submit identical
        // content.
        List<RecordEntry> recordList = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            RecordEntry record = new RecordEntry();
            BlobRecordData data = new BlobRecordData("HelloWorld".getBytes(StandardCharsets.UTF_8));
            record.setRecordData(data);
            record.addAttribute("key1", "value1");
            recordList.add(record);
        }

        try {
            for (int i = 0; i < 10000; ++i) {
                try {
                    String shardId = datahubProducer.send(recordList);
                    LOGGER.info("Write shard {} ok, record count:{}", shardId, recordList.size());
                } catch (DatahubClientException e) {
                    // A failed attempt is not repeated: after the pause the loop counter still
                    // advances, so each retry counts toward the 10000 iterations.
                    if (!ExceptionChecker.isRetryableException(e)) {
                        LOGGER.info("Write data fail", e);
                        break;
                    }

                    Thread.sleep(1000);
                }
            }
        } finally {
            datahubProducer.close();
        }

        // Reached only when no exception escapes the loop, since exceptions other than client
        // exceptions are not caught here and propagate out of main after the finally block.
        HttpClient.close();
    }
}
