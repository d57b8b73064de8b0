package com.aliyun.odps;

/**
 * Stand-in for a table of the table service: its name and schema.
 */
public class Table {
    private final String name;
    private final TableSchema schema;

    Table(String name, TableSchema schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public TableSchema getSchema() {
        return schema;
    }
}
