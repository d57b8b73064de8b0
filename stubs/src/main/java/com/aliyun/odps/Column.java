package com.aliyun.odps;

/**
 * Stand-in for a column of a table in the table service.
 */
public class Column {
    private final String name;
    private final OdpsType type;

    Column(String name, OdpsType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public OdpsType getType() {
        return type;
    }
}
