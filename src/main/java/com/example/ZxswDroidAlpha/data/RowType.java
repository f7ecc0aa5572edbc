/*
 * Lists the kinds of table row that GridRow assigns from a numeric code.
 */
package com.example.ZxswDroidAlpha.data;

/**
 * 表格行的类型
 */
public enum RowType {
    DataRow,
    SumRow,
    SubHeaderRow,
    SubSumRow
}
