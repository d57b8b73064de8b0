/*
 * Restores records on the consuming side. Heartbeat records are rebuilt as HeartbeatRecord
 * objects, and records tagged as tt source with a compress1 codec have their blob payload
 * decompressed in place. onConsume maps every record through processRecord with a parallel stream.
 * That stream runs inside a dedicated ForkJoinPool when parallelism exceeds one, and otherwise
 * from the caller's thread on the common pool. The collected list keeps the input order.
 */
package com.aliyun.datahub.clientlibrary.interceptor;

import com.aliyun.datahub.client.common.ForkJoinPoolFactory;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.common.LibraryUtils;
import com.aliyun.datahub.clientlibrary.internal.tt.compress.TTCompressUtils;
import com.aliyun.datahub.clientlibrary.models.HeartbeatRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConsumerInterceptor implements ConsumerInterceptor {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConsumerInterceptor.class);

  /**
   * Stays null for a parallelism of one or less, which sends onConsume down the direct call path.
   */
  private ForkJoinPool pool;

  public DefaultConsumerInterceptor(int parallelism) {
    if(parallelism > 1){
      pool = ForkJoinPoolFactory.getPool(parallelism, "DefaultConsumerInterceptor");
    }
  }

  @Override
  public List<RecordEntry> onConsume(final String shardId, final List<RecordEntry> records) {
    Callable<List<RecordEntry>> callable = () -> records.parallelStream().map(this::processRecord).collect(Collectors.toList());
    if(pool != null){
      // A parallel stream started inside the submitted task splits its work over this pool's
      // threads; join rethrows a task failure unchecked rather than wrapping it.
      return pool.submit(callable).join();
    }
    try {
      // Any exception is wrapped once more here, including the DatahubClientException that
      // processRecord throws when decompression fails.
      return callable.call();
    } catch (Exception e) {
      throw new DatahubClientException("OnConsume fail", e);
    }
  }

  private RecordEntry processRecord(RecordEntry record) {
    if (LibraryUtils.isHeartbeat(record)) {
      // The new heartbeat copies sequence, system time, segment info, attributes and both cursors;
      // record data and shard id are not set on it.
      return new HeartbeatRecord() {{
        setSequence(record.getSequence());
        setSystemTime(record.getSystemTime());
        innerSetSegmentInfo(record.getSchemaVersionId(),
            record.getSegmentSizeForBatch(), record.getSegmentIndexForBatch());
        setAttributes(record.getAttributes());
        setCursor(record.getCursor());
        setNextCursor(record.getNextCursor());
      }};
    } else {
      Map<String, String> attributes = record.getAttributes();
      if (attributes == null) {
        return record;
      }
      String ttSourceType = attributes.get("__srctype__");
      // Only tt-source records with a codec other than none are changed; every other record comes
      // back as the same object.
      if ("tt".equals(ttSourceType)) {
        String compressName = attributes.get("compress1");
        if (compressName == null || "none".equals(compressName)) {
          return record;
        }
        BlobRecordData recordData = (BlobRecordData) record.getRecordData();
        byte[] rawData;
        try {
          rawData = TTCompressUtils.decompress(recordData.getData(), compressName);
        } catch (Exception e) {
          LOGGER.warn("Decompress record fail. shardId:{}, sequence:{}", record.getShardId(), record.getSequence(), e);
          // A payload that can't be restored fails the batch, rather than reaching the reader as a
          // record without data.
          throw new DatahubClientException("Decompress record fail", e);
        }
        // The payload is replaced inside the existing blob data object, so the returned record is
        // the input record.
        recordData.setData(rawData);
      }
      return record;
    }
  }
}
