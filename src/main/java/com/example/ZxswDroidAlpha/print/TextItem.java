/*
 * One positioned text element of a bill template: an optional prefix, a font size, visibility and
 * coordinates.
 */
package com.example.ZxswDroidAlpha.print;

public class TextItem {

    public static final int BEFORE_TABLE = 0;
    public static final int AFTER_TABLE = 1;//表下抬头，y是相对表格底部的坐标

    public String title;//前缀
    public int fontSize;
    public boolean visible = false;
    public int part = BEFORE_TABLE;
    /**
     * x is absolute; y is absolute for BEFORE_TABLE, or an offset from the table bottom for
     * AFTER_TABLE.
     */
    public int x, y;

    public TextItem(){

    }

    public TextItem(String title, int fontSize, int part, int x, int y, boolean visible) {
        this();
        this.title = title;
        this.fontSize = fontSize;
        this.part = part;
        this.x = x;
        this.y = y;
        this.visible = visible;
    }
}
