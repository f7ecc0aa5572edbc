/*
 * Parses a table row made of a numeric row type and an array of cells, any of which may be null.
 */
package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 表格的行
 */
public class GridRow {
    public RowType rowType;
    public GridCell[] cells;

    public static GridRow parseFromJson(JsonObject rowObj) {
        if (rowObj == null || rowObj.isJsonNull()) {
            return null;
        }
        GridRow row = new GridRow();
        // Codes 1, 2 and 3 select the sum, sub-header and sub-sum types; any other number, such as
        // 0 or 7, gives a data row.
        switch (rowObj.get("rowType").getAsInt()) {
            case 1:
                row.rowType = RowType.SumRow;
                break;
            case 2:
                row.rowType = RowType.SubHeaderRow;
                break;
            case 3:
                row.rowType = RowType.SubSumRow;
                break;
            default:
                row.rowType = RowType.DataRow;
                break;
        }
        JsonArray cellsArray = rowObj.getAsJsonArray("cells");
        row.cells = new GridCell[cellsArray.size()];
        for (int i = 0; i < cellsArray.size(); i++) {
            row.cells[i] = GridCell.parseFromJsonElement(cellsArray.get(i));
        }
        return row;
    }
}
