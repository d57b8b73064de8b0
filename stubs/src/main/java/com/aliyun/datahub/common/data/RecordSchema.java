package com.aliyun.datahub.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a topic schema of the streaming service: its fields in order.
 */
public class RecordSchema {
    private final List<Field> fields = new ArrayList<Field>();

    public void addField(Field field) {
        fields.add(field);
    }

    public List<Field> getFields() {
        return fields;
    }
}
