/*
 * Parses a column's field name, header text and item style from a Gson object; all three keys are
 * required.
 */
package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonObject;

/**
 * 表格的列
 */
public class GridColumn {
    public String fieldName;
    public String headerText;
    public TextStyle itemStyle = new TextStyle();

    public static GridColumn parseFromJson(JsonObject gridObj) {
        GridColumn col = new GridColumn();
        col.fieldName = gridObj.get("fieldName").getAsString();
        col.headerText = gridObj.get("headerText").getAsString();
        col.itemStyle = TextStyle.parse(gridObj.get("itemStyle").getAsJsonObject());
        return col;
    }
}
