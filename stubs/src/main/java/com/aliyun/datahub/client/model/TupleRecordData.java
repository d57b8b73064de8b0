package com.aliyun.datahub.client.model;

import com.aliyun.datahub.client.exception.InvalidParameterException;

/**
 * Stand-in for a record payload of one value per schema field.
 */
public class TupleRecordData implements RecordData {
    private final RecordSchema schema;
    private final Object[] values;

    public TupleRecordData(RecordSchema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFields().size()];
    }

    public RecordSchema getRecordSchema() {
        return schema;
    }

    public Object getField(int index) {
        return values[index];
    }

    public void setField(int index, Object value) {
        values[index] = value;
    }

    public void setField(String name, Object value) {
        for (int i = 0; i < values.length; i++) {
            if (schema.getFields().get(i).getName().equals(name)) {
                values[i] = value;
                return;
            }
        }
        throw new InvalidParameterException("No field " + name + " in the schema");
    }

    @Override
    public long getDataSize() {
        long size = 0;
        for (Object value : values) {
            size += value == null ? 0 : String.valueOf(value).length();
        }
        return size;
    }
}
