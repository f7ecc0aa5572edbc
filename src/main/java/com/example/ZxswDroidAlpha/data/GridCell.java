package com.example.ZxswDroidAlpha.data;

/**
 * 表格中的单元格
 */
public class GridCell {
    public String text;
    public TextStyle style = new TextStyle();

    /**
     * A null element gives null. Otherwise a cell is always returned, and the else branch keeps
     * the default style.
     */
    public static GridCell parseFromJsonElement(com.a.a.l cellElt) {
        if (cellElt == null) {
            return null;
        }
        GridCell cell = new GridCell();
        if (cellElt.i()) {
            com.a.a.o cellObj = cellElt.l();
            cell.text = cellObj.b("text").c();
            cell.style = TextStyle.parse(cellObj.b("style").l());
        }
        else {
            cell.text = cellElt.k() ? null : cellElt.c();
        }
        return cell;
    }
}
