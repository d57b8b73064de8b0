package com.aliyun.datahub.client.model;

/**
 * Stand-in for a record payload of raw bytes.
 */
public class BlobRecordData implements RecordData {
    private byte[] data;

    public BlobRecordData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public long getDataSize() {
        return data == null ? 0 : data.length;
    }
}
