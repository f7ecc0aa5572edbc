package com.example.ZxswDroidAlpha.data;

/**
 * 表格的列
 */
public class GridColumn {
    public String fieldName;
    public String headerText;
    public TextStyle itemStyle = new TextStyle();

    /**
     * Every column reads all three fields, with no fallback for any of them.
     */
    public static GridColumn parseFromJson(com.a.a.o gridObj) {
        GridColumn col = new GridColumn();
        col.fieldName = gridObj.b("fieldName").c();
        col.headerText = gridObj.b("headerText").c();
        col.itemStyle = TextStyle.parse(gridObj.b("itemStyle").l());
        return col;
    }
}
