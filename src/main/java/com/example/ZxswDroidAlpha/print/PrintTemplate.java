/*
 * Holds one print layout: the page, font and table settings inherited from PrintSettings, one text
 * item per sheet field, the table column layouts, and any extra text items. getDefault builds a
 * starting layout in code. toJson and fromJson save and load a layout as JSON through Gson, field
 * by field.
 */
package com.example.ZxswDroidAlpha.print;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PrintTemplate extends PrintSettings {

    public TextItem title;
    public TextItem titleInv;
    public TextItem sheetID;
    public TextItem passDate;
    public TextItem storeName;
    public TextItem custName;
    public TextItem transName;
    public TextItem custAcc;

    public ColumnLayout[] tableColLayouts;

    public TextItem empName;
    public TextItem printDate;
    public TextItem printUserName;
    public TextItem sheetRemark;

    public TextItem[] customItems;

    /**
     * With indent set, the output is pretty-printed and HTML characters are not escaped. Without
     * it, a plain Gson is used, which gives compact output with Gson's default escaping.
     */
    public String toJson(boolean indent) {
        Gson gson = indent ? new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create() : new Gson();
        String s = gson.toJson(this);
        // Line breaks become CRLF only if the text has no CRLF yet, so an existing CRLF is not
        // turned into CR CR LF.
        if (indent && !s.contains("\r\n") && s.contains("\n")) {
            s = s.replace("\n", "\r\n");
        }
        return s;
    }

    /**
     * Returns a new layout on each call, so callers can change it freely.
     */
    public static PrintTemplate getDefault() {
        PrintTemplate pt = new PrintTemplate();
        pt.paperWidth = 20;
        pt.paddingTop = 12;
        pt.paddingBottom = 24;

        pt.customFont = null;
        pt.renderTextCustomFont = false;
        pt.renderNumCustomFont = false;
        pt.antiAlias = false;

        pt.title = new TextItem("销售单", 36, 0, 0, 36, true);
        pt.titleInv = new TextItem("销售单(红冲)", 36, 0, 0, 36, true);
        pt.sheetID = new TextItem("单号：", 24, 0, 5, 120, true);
        pt.passDate = new TextItem("日期：", 24, 0, 350, 120, true);
        pt.storeName = new TextItem("仓库：", 24, 0, 630, 120, true);
        pt.custName = new TextItem("客户：", 24, 0, 880, 120, true);
        pt.transName = new TextItem("", 24, 0, 5, 64, true);

        pt.custAcc = new TextItem("", 24, 0, 5, 92, true);

        pt.tableStartX = 10;
        pt.tableStartY = 130;
        pt.tableLineHeight = 40;
        pt.tableFontSize = 28;
        pt.tableCellPadding = 3;
        pt.tableCellOffsetVert = -5;

        // The eight widths add up to 1285, so a table starting at tableStartX 10 ends at x 1295.
        pt.tableColLayouts = new ColumnLayout[]{
                new ColumnLayout("商品编号", 170, true),
                new ColumnLayout("品名规格", 300, true),
                new ColumnLayout("单位", 80, true),
                new ColumnLayout("数量", 95, true),
                new ColumnLayout("单价", 130, true),
                new ColumnLayout("金额", 170, true),
                new ColumnLayout("折扣", 80, true),
                new ColumnLayout("备注", 260, true),
        };

        pt.empName = new TextItem("经手人：", 24, 1, 350, 32, true);
        pt.printDate = new TextItem("打印日期：", 24, 1, 5, 32, true);
        pt.printUserName = new TextItem("制表人：", 24, 1, 605, 32, true);
        pt.sheetRemark = new TextItem("备注：", 24, 1, 850, 32, true);

        pt.customItems = new TextItem[]{
                new TextItem("示例市【样例公司】", 24, 1, 590, 70, true),
                new TextItem("联系电话 138 xxxx xxxx", 24, 1, 580, 95, true),
        };

        return pt;
    }

    /**
     * Gson fills only the fields present in the JSON. Missing fields are not taken from
     * getDefault, and an empty string gives null.
     */
    public static PrintTemplate fromJson(String json) {
        return new Gson().fromJson(json, PrintTemplate.class);
    }
}
