package com.aliyun.datahub.common.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for a topic field of the streaming service: a name and a type.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Field {
    private final String name;
    private final FieldType type;

    public Field(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }
}
