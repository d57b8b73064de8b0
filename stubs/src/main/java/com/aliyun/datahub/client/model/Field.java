package com.aliyun.datahub.client.model;

/**
 * Stand-in for a field of a topic schema; only its name is used here.
 */
public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
