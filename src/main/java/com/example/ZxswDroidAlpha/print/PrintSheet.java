/*
 * Describes a whole printable sheet layout and converts it to and from JSON with Gson. It adds
 * title, header, footer and table column settings to the inherited print settings. getDefault
 * builds a starting layout, toJson serializes it, and fromJson reads it back. The text items and
 * column layouts are public fields that callers share directly.
 */
package com.example.ZxswDroidAlpha.print;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PrintSheet extends PrintSettings {
    public TextItem title;
    public TextItem titleInv;
    public TextItem sheetID;
    public TextItem passDate;
    public TextItem storeName;
    public TextItem custName;

    public TextItem transName;
    public TextItem custAcc;

    /**
     * Column widths and visibility for the item table; getDefault fills 31 entries.
     */
    public ColumnLayout[] tableColLayouts;

    public TextItem empName;
    public TextItem printDate;
    public TextItem printUserName;
    public TextItem sheetRemark;

    /**
     * Extra text items beyond the named fields.
     */
    public TextItem[] customItems;

    /**
     * Pretty output leaves characters such as < and & unescaped and uses CRLF line breaks. Compact
     * output uses default Gson, which escapes those characters.
     */
    public String toJson(boolean pretty) {
        Gson gson = pretty
                ? new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
                : new Gson();
        String r = gson.toJson(this);

        // Converts only when no CRLF is present yet, so "{\n}" becomes "{\r\n}" and existing CRLFs
        // are never turned into \r\r\n.
        if (pretty && !r.contains("\r\n") && r.contains("\n")) {
            r = r.replace("\n", "\r\n");
        }

        return r;
    }

    public static PrintSheet getDefault(){
        PrintSheet r = new PrintSheet();

        // The fields set from here through tableCellOffsetVert are inherited from PrintSettings.
        r.paperWidth = 20.0F;
        r.paddingTop = 12;
        r.paddingBottom = 24;
        r.customFont = null;
        r.renderTextCustomFont = false;
        r.renderNumCustomFont = false;
        r.antiAlias = false;

        r.title = new TextItem("销售明细单", 36, 0, 0, 36, true);
        r.titleInv = new TextItem("销售明细单(红冲)", 36, 0, 0, 36, true);
        r.sheetID = new TextItem("单号：", 24, 0, 5, 120, true);
        r.passDate = new TextItem("日期：", 24, 0, 350, 120, true);
        r.storeName = new TextItem("仓库：", 24, 0, 630, 120, true);
        r.custName = new TextItem("客户：", 24, 0, 880, 120, true);
        r.transName = new TextItem("", 24, 0, 5, 64, true);
        r.custAcc = new TextItem("", 24, 0, 5, 92, true);

        r.tableStartX = 10;
        r.tableStartY = 130;
        r.tableLineHeight = 40;
        r.tableFontSize = 28;
        r.tableCellPadding = 3;
        r.tableCellOffsetVert = -5;
        // There are five named leading columns, six blank visible ones, fifteen blank hidden ones
        // and five named trailing columns. The visible widths sum to 1980, and every order stays 0
        // because the three-argument constructor is used.
        r.tableColLayouts = new ColumnLayout[]{
                new ColumnLayout("序号", 80, true),
                new ColumnLayout("商品编号", 170, true),
                new ColumnLayout("品名规格", 300, true),
                new ColumnLayout("单位", 80, true),
                new ColumnLayout("颜色", 100, true),
                new ColumnLayout("", 80, true),
                new ColumnLayout("", 80, true),
                new ColumnLayout("", 80, true),
                new ColumnLayout("", 80, true),
                new ColumnLayout("", 80, true),
                new ColumnLayout("", 80, true),

                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),
                new ColumnLayout("", 80, false),

                new ColumnLayout("小计", 130, true),
                new ColumnLayout("单价", 130, true),
                new ColumnLayout("金额", 170, true),
                new ColumnLayout("折扣", 80, true),
                new ColumnLayout("备注", 260, true),
        };


        // The footer items pass 1 as the third TextItem argument, where the header items pass 0.
        r.empName = new TextItem("经手人：", 24, 1, 350, 32, true);
        r.printDate = new TextItem("打印日期：", 24, 1, 5, 32, true);
        r.printUserName = new TextItem("制表人：", 24, 1, 605, 32, true);
        r.sheetRemark = new TextItem("备注：", 24, 1, 850, 32, true);

        r.customItems = new TextItem[]{
                new TextItem("某市【示例公司】", 24, 1, 590, 70, true),
                new TextItem("联系电话 138 xxxx xxxx", 24, 1, 580, 95, true)
        };

        return r;
    }

    /**
     * Keys missing from the JSON leave their fields at the no-arg constructor values, such as null
     * objects and zero numbers, not at getDefault values.
     */
    public static PrintSheet fromJson(String json) {
        return new Gson().fromJson(json, PrintSheet.class);
    }
}
