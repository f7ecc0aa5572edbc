/*
 * A row whose values line up by position with its table's columns. Lookups by name scan the
 * columns ignoring case and take the first match, and the typed getters convert the value they
 * find.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import com.example.ZxswDroidAlpha.util.AmountParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Row {
    public Object[] values;

    private DataTable table;

    public Row(DataTable table) {
        this.table = table;
    }

    /**
     * It returns null when no column matches. A JSON null in the data is stored as
     * JSONObject.NULL, not Java null.
     */
    public Object getValue(String colName) {
        for (int i = 0; i < table.columns.length; i++) {
            if (colName.equalsIgnoreCase(table.columns[i]))
                return values[i];
        }

        return null;
    }

    public boolean hasColumn(String colName) {
        boolean result = false;

        for (int i = 0; i < table.columns.length; i++) {
            if (colName.equalsIgnoreCase(table.columns[i])) {
                result = true;
                break;
            }
        }

        return result;
    }

    public String getString(String colName) {
        Object val = getValue(colName);
        // JSONObject.NULL.toString() is "null", so a JSON null value comes back as the string
        // "null", not as null.
        return val == null ? null : val.toString();
    }

    public int getInt(String colName) {
        Object val = getValue(colName);
        // A missing column gives 0. Otherwise the value must be an Integer as org.json stored it,
        // or the cast throws ClassCastException.
        return val == null ? 0 : (Integer) val;
    }

    public BigDecimal getDecimal(String colName) {
        // The string from getString, which may be null or "null", is handed to AmountParser as is.
        return AmountParser.parse(getString(colName));
    }

    public static Row parse(JSONObject json, DataTable table) throws JSONException {
        Row row = new Row(table);

        // The items array is required; a missing key makes arr.length() throw.
        JSONArray arr = json.optJSONArray("items");
        row.values = new Object[arr.length()];
        for (int i = 0; i < row.values.length; i++) {
            row.values[i] = arr.get(i);
        }

        return row;
    }
}
