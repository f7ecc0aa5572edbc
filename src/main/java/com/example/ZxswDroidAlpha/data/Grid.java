/*
 * Holds a table as a list of column definitions and a list of rows parsed from a Gson object. A
 * row's cells line up with the columns by position.
 */
package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 表格：列定义和行数据
 */
public class Grid {
    public ArrayList<GridColumn> columns = new ArrayList<>();
    public ArrayList<GridRow> rows = new ArrayList<>();

    /**
     * Creates one blank cell per current column, so it must be called after the columns are added;
     * the row type is left null.
     */
    public GridRow createEmptyRow() {
        GridRow row = new GridRow();
        row.cells = new GridCell[columns.size()];
        for (int i = 0; i < row.cells.length; i++) {
            row.cells[i] = new GridCell();
        }
        return row;
    }

    /**
     * Matches field names ignoring case and returns the first hit, or -1 when the name is null or
     * absent.
     */
    public int indexOfColumn(String fieldName) {
        if (fieldName == null) {
            return -1;
        }
        for (int i = 0; i < columns.size(); i++) {
            if (fieldName.equalsIgnoreCase(columns.get(i).fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both the columns and rows arrays must be present, and row cell counts are not checked
     * against the column count.
     */
    public static Grid parseFromJson(JsonObject gridObj) {
        Grid grid = new Grid();
        JsonArray columnsArray = gridObj.getAsJsonArray("columns");
        for (int i = 0; i < columnsArray.size(); i++) {
            JsonObject colObj = columnsArray.get(i).getAsJsonObject();
            grid.columns.add(GridColumn.parseFromJson(colObj));
        }
        JsonArray rowsArray = gridObj.getAsJsonArray("rows");
        for (int i = 0; i < rowsArray.size(); i++) {
            JsonObject rowObj = rowsArray.get(i).getAsJsonObject();
            grid.rows.add(GridRow.parseFromJson(rowObj));
        }
        return grid;
    }
}
