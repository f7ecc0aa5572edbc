/*
 * Holds one table column's header text, position order, width and visibility flag for a print
 * layout.
 */
package com.example.ZxswDroidAlpha.print;

public class ColumnLayout {
    public String header;

    public int order;

    public int width;

    public boolean visible;

    public ColumnLayout() {
    }

    /**
     * The three-argument form leaves order at 0.
     */
    public ColumnLayout(String header, int width, boolean visible) {
        this.header = header;
        this.visible = visible;
        this.width = width;
    }

    public ColumnLayout(String header, int order, int width, boolean visible) {
        this(header, width, visible);
        this.order = order;
    }
}
