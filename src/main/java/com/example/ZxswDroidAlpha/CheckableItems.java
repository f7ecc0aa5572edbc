/*
 * Holds parallel arrays of display names, submitted values and check flags for a multi-choice
 * list, where index i of each array describes the same item. Callers toggle items with setChecked,
 * grow the list with append, and read the selection back as indices, a count or a comma-joined
 * value string. The checked array is sized from names, so the valid index range for every check
 * operation follows the name count.
 */
package com.example.ZxswDroidAlpha;

import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.ArrayList;

/**
 * 多重选择列表
 */
public class CheckableItems {
    String[] names;
    String[] values;
    boolean[] checked;

    public CheckableItems() {
        this(null, null);
    }

    /**
     * A null names array gives an empty checked array, so every check operation then sees zero
     * items; new flags all start false.
     */
    public CheckableItems(String[] names, String[] values) {
        this.names = names; this.values = values;
        if (names != null)
            checked = new boolean[names.length];
        else
            checked = new boolean[0];
    }

    public String[] getNames() {
        return names;
    }

    public String[] getValues() {
        return values;
    }

    /**
     * Scans from index 0 upward, so the indices come out in ascending order.
     */
    public ArrayList<Integer> getCheckedIndices() {
        ArrayList<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < checked.length; i++)
            if (checked[i])
                indices.add(i);

        return indices;
    }

    public int countChecked() {
        int c = 0;
        for (int i = 0; i < checked.length; i++)
            if (checked[i])
                c++;
        return c;
    }

    public void setChecked(int idx, boolean isChecked) {
        // Out-of-range indices, negatives included, are ignored without any error.
        if (idx < 0 || idx >= checked.length)
            return;
        checked[idx] = isChecked;
    }

    /**
     * Append other items to current items.
     */
    public void append(String[] nameItems, String[] valueItems) {
        // Builds new arrays and swaps them in at the end: names, then values, each copied
        // old-first and appended-second.
        String[] newNames = new String[(names == null ? 0 : names.length) + (nameItems == null ? 0 : nameItems.length)];
        FormatUtil.copyArray(names, 0, newNames, 0, names == null ? 0 : names.length);
        FormatUtil.copyArray(nameItems, 0, newNames, names == null ? 0 : names.length, nameItems == null ? 0 : nameItems.length);
        String[] newValues = new String[(values == null ? 0 : values.length) + (valueItems == null ? 0 : valueItems.length)];
        FormatUtil.copyArray(values, 0, newValues, 0, values == null ? 0 : values.length);
        FormatUtil.copyArray(valueItems, 0, newValues, values == null ? 0 : values.length, valueItems == null ? 0 : valueItems.length);
        // The flag array grows by one per appended name; existing flags are copied across, so
        // earlier selections survive, and appended items start unchecked.
        boolean[] newChecked = new boolean[(checked == null ? 0 : checked.length) + (nameItems == null ? 0 : nameItems.length)];
        for (int i = 0, n = checked == null ? 0 : checked.length; i < n; i++)
            newChecked[i] = checked[i];
        names = newNames;
        values = newValues;
        checked = newChecked;
    }


    /**
     * Joins the values of the checked items with commas and stores their count in countOut[0].
     */
    public String joinCheckedValues(int[] countOut) {
        // Example: values {"a","b","c"} with items 0 and 2 checked gives "a,c" and countOut[0] =
        // 2; with nothing checked it gives "" and 0. countOut needs at least one element.
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> indices = getCheckedIndices();
        int count = indices.size();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(getValues()[indices.get(i)]);
        }
        countOut[0] = count;
        return sb.toString();
    }
}
