package com.aliyun.datahub.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a topic schema: its fields in order.
 */
public class RecordSchema {
    private final List<Field> fields = new ArrayList<>();

    public void addField(Field field) {
        fields.add(field);
    }

    public List<Field> getFields() {
        return fields;
    }
}
