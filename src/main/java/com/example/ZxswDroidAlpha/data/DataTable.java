/*
 * A table of column names and positional rows. Each Row keeps a reference to this table and looks
 * up its values through columns, so columns are filled before rows are parsed.
 */
package com.example.ZxswDroidAlpha.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据表
 */
public class DataTable {
    /**
     * 列
     */
    public String[] columns;
    /**
     * 行
     */
    public Row[] rows;

    public static DataTable parse(JSONObject json) throws JSONException {
        DataTable table = new DataTable();

        // Both arrays are required here: optJSONArray returns null for a missing key, and
        // arr.length() then throws.
        JSONArray arr = json.optJSONArray("columns");
        table.columns = new String[arr.length()];
        for (int i = 0; i < table.columns.length; i++) {
            table.columns[i] = arr.getString(i);
        }

        arr = json.optJSONArray("rows");
        table.rows = new Row[arr.length()];
        for (int i = 0; i < table.rows.length; i++) {
            // Each row's values are matched to columns by index, so the i-th value belongs to
            // columns[i].
            table.rows[i] = Row.parse(arr.getJSONObject(i), table);
        }

        return table;
    }
}
