/*
 * Prepares records before sending. Every record except a TTRecordEntry is tagged with a timestamp,
 * host address and raw size, under tt names in tt mode and under __dh_ names otherwise. In tt mode
 * a blob payload larger than 100 bytes is also compressed with zstd or deflate. The result is kept
 * only when it is smaller. onProduce runs processRecord over the batch with a parallel stream, in
 * a dedicated ForkJoinPool when parallelism exceeds one. Heartbeat records get attributes but are
 * never compressed.
 */
package com.aliyun.datahub.clientlibrary.interceptor;

import com.aliyun.datahub.client.common.ForkJoinPoolFactory;
import com.aliyun.datahub.client.exception.DatahubClientException;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.clientlibrary.common.LibraryUtils;
import com.aliyun.datahub.clientlibrary.internal.tt.compatible.TTRecordEntry;
import com.aliyun.datahub.clientlibrary.internal.tt.compress.TTCompressUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DefaultProducerInterceptor implements ProducerInterceptor {

  /**
   * Payloads of this size or less are sent unchanged: 100 bytes is skipped, 101 bytes is tried.
   */
  private static final int TT_COMPRESS_THRESHOLD_SIZE = 100;
  /**
   * Computed once at class load; a RuntimeException from getIpAddress there fails initialization
   * of the whole class.
   */
  private static final String IP_ADDRESS = getIpAddress();

  private final boolean genTTRecord;
  private final String ttCompressType;

  private ForkJoinPool pool;

  public DefaultProducerInterceptor(int parallelism, boolean genTTRecord, String ttCompressType) {
    this.genTTRecord = genTTRecord;
    // Any other value, in any letter case, and null as well, falls back to deflate.
    if (StringUtils.equalsIgnoreCase(ttCompressType, "zstd")) {
      this.ttCompressType = "zstd";
    } else {
      this.ttCompressType = "deflate";
    }
    if (parallelism > 1) {
      pool = ForkJoinPoolFactory.getPool(parallelism, "DefaultProducerInterceptor");
    }
  }

  @Override
  public List<RecordEntry> onProduce(final String shardId, final List<RecordEntry> records) {
    Callable<List<RecordEntry>> callable = () -> records.parallelStream().map(this::processRecord).collect(Collectors.toList());
    if (pool != null) {
      // join rethrows a task failure unchecked; only the direct path below wraps exceptions.
      return pool.submit(callable).join();
    }
    try {
      return callable.call();
    } catch (Exception e) {
      throw new DatahubClientException("OnProduce fail", e);
    }
  }

  private RecordEntry processRecord(RecordEntry record) {
    // Attributes are added before compression, so message_size and __dh_raw_size__ hold the
    // uncompressed length.
    addReservedAttribute(record);
    if (LibraryUtils.isHeartbeat(record)) {
      return record;
    }
    return genTTRecord ? doCompress(record) : record;
  }

  private void addReservedAttribute(RecordEntry record) {
    // A TTRecordEntry only gets the source-type tag; its file and size attributes come from its
    // own setters.
    if (record instanceof TTRecordEntry) {
      record.addAttribute("__srctype__", "tt");
      return;
    }
    if (genTTRecord) {
      record.addAttribute("__srctype__", "tt");
      record.addAttribute("timestamp", String.valueOf(System.currentTimeMillis()));
      record.addAttribute("hostname", IP_ADDRESS);
      record.addAttribute("message_size", String.valueOf(record.getRecordData().getDataSize()));
    } else {
      record.addAttribute("__dh_timestamp__", String.valueOf(System.currentTimeMillis()));
      record.addAttribute("__dh_host_ip__", IP_ADDRESS);
      record.addAttribute("__dh_raw_size__", String.valueOf(record.getRecordData().getDataSize()));
    }
  }

  /**
   * On success this returns a new entry that carries only the attributes and the compressed data;
   * no other field of the input is set on it.
   */
  private RecordEntry doCompress(RecordEntry record) {
    BlobRecordData recordData = (BlobRecordData) record.getRecordData();
    if (recordData == null) {
      return record;
    }

    byte[] data = recordData.getData();
    // Example: a 500-byte payload that compresses to 120 bytes is replaced, while a result of 500
    // bytes or more, a null result or a thrown exception keeps the original record.
    if (data.length > TT_COMPRESS_THRESHOLD_SIZE) {
      try {
        byte[] compressData = TTCompressUtils.compress(data, ttCompressType);
        // If compression is invalid, return the original data.
        if (compressData == null || compressData.length >= data.length) {
          return record;
        }
        // Added to the input's attributes before they are handed to the new entry; the consumer
        // side reads this key to choose the decompression codec.
        record.addAttribute("compress1", ttCompressType);

        return new RecordEntry() {{
          setAttributes(record.getAttributes());
          setRecordData(new BlobRecordData(compressData));
        }};
      } catch (Exception e) {
        // if compress fail, return the original data.
        return record;
      }
    }
    return record;
  }

  /**
   * Walks every interface and address, skips loopback addresses and keeps the last IPv4 address
   * seen; returns null when there is none.
   */
  private static String getIpAddress() {
    String ip = null;
    Enumeration<NetworkInterface> interfaces = null;
    try {
      interfaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      throw new RuntimeException(e);
    }

    while (interfaces.hasMoreElements()) {
      NetworkInterface element = interfaces.nextElement();
      Enumeration<InetAddress> addresses = element.getInetAddresses();

      while (addresses.hasMoreElements()) {
        InetAddress address = addresses.nextElement();
        if (address.isLoopbackAddress()) {
          continue;
        }
        if (address instanceof Inet4Address) {
          ip = address.getHostAddress();
        }
      }
    }
    return ip;
  }
}
