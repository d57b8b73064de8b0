package com.aliyun.odps;

import java.util.List;

/**
 * Stand-in for a table's schema in the table service: its columns, then its partition columns.
 */
public class TableSchema {
    private final List<Column> columns;
    private final List<Column> partitionColumns;

    TableSchema(List<Column> columns, List<Column> partitionColumns) {
        this.columns = columns;
        this.partitionColumns = partitionColumns;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Column> getPartitionColumns() {
        return partitionColumns;
    }
}
