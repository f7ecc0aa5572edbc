/*
 * Parses a table cell given either as an object with text and style or as a bare value.
 */
package com.example.ZxswDroidAlpha.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 表格中的单元格
 */
public class GridCell {
    public String text;
    public TextStyle style = new TextStyle();

    /**
     * A null element gives a null cell; a JSON null value gives a cell with null text and the
     * default style.
     */
    public static GridCell parseFromJsonElement(JsonElement cellElt) {
        if (cellElt == null) {
            return null;
        }
        GridCell cell = new GridCell();
        if (cellElt.isJsonObject()) {
            JsonObject cellObj = cellElt.getAsJsonObject();
            cell.text = cellObj.get("text").getAsString();
            cell.style = TextStyle.parse(cellObj.get("style").getAsJsonObject());
        }
        else {
            cell.text = cellElt.isJsonNull() ? null : cellElt.getAsString();
        }
        return cell;
    }
}
