/*
 * Receipt template that Gson can write out and read back. It adds the text items placed around the
 * table and the per-column layouts to the print settings it extends. getDefault builds a complete
 * starting template, and toJson and fromJson convert it to and from text.
 */
package com.example.ZxswDroidAlpha.print;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ReceiptTemplate extends PrintSettings {

    // region personal
    public TextItem title;
    public TextItem titleRed;
    public TextItem titleInv;
    public TextItem sheetID;
    public TextItem passDate;
    public TextItem custName;
    public TextItem sheetRemark;
    public TextItem isPrepay;
    public TextItem empName;
    public TextItem printDate;
    public TextItem printUserName;
    public TextItem[] customItems;
    public ColumnLayout[] tableColLayouts;    // 表格列定义
    // endregion

    public String toJson(boolean format) {
        // The pretty form leaves characters such as < and = unescaped, which Gson escapes by
        // default, while the compact form uses Gson's defaults. Null fields are omitted in both
        // forms.
        Gson gson = format ? new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create() : new Gson();
        String json = gson.toJson(this);
        // Pretty output gets CRLF line endings, unless a CRLF is already present.
        if (format && !json.contains("\r\n") && json.contains("\n")) {
            json = json.replace("\n", "\r\n");
        }
        return json;
    }

    public static ReceiptTemplate getDefault() {
        ReceiptTemplate template = new ReceiptTemplate();

        // At 180 px per inch, 20 cm renders 1417 px wide.
        template.paperWidth = 20F;
        template.paddingTop = 12;
        template.paddingBottom = 24;
        template.customFont = null;
        template.renderTextCustomFont = false;
        template.renderNumCustomFont = false;
        template.antiAlias = false;

        template.title = new TextItem("收款单", 36, 0, 0, 36, true);
        template.titleRed = new TextItem("收款单(红冲)", 36, 0, 0, 36, true);
        template.titleInv = new TextItem("收款单(退款)", 36, 0, 0, 36, true);
        template.sheetID = new TextItem("单号：", 24, 0, 5, 64, true);
        template.passDate = new TextItem("日期：", 24, 0, 350, 64, true);
        template.custName = new TextItem("客户：", 24, 0, 5, 92, true);
        template.sheetRemark = new TextItem("备注：", 24, 0, 5, 120, true);
        template.isPrepay = new TextItem("预收款", 24, 0, 850, 120, true);

        template.tableStartX = 10;
        template.tableStartY = 130;
        template.tableLineHeight = 40;
        template.tableFontSize = 28;
        template.tableCellPadding = 3;
        template.tableCellOffsetVert = -5;
        // Layouts pair with createColumns by array position, so this order must match the fixed
        // column indexes 0 to 7.
        template.tableColLayouts = new ColumnLayout[] {
                new ColumnLayout("序号", 60, true),
                new ColumnLayout("业务单号", 260, true),
                new ColumnLayout("金额", 150, true),
                new ColumnLayout("红蓝单", 90, true),
                new ColumnLayout("账户编号", 120, true),
                new ColumnLayout("账户名称", 120, true),
                new ColumnLayout("卡号", 200, false),
                new ColumnLayout("备注", 250, true),
        };

        template.empName = new TextItem("经手人：", 24, 1, 350, 32, true);
        template.printDate = new TextItem("打印日期：", 24, 1, 5, 32, true);
        template.printUserName = new TextItem("制表人：", 24, 1, 605, 32, true);
        // Custom items are drawn after the table with their title only.
        template.customItems = new TextItem[]
        {
                new TextItem("示例市【样例公司】", 24, 1, 430, 70, true),
                new TextItem("联系电话 138 xxxx xxxx", 24, 1, 415, 95, true),
        };

        return template;
    }

    /**
     * Fields missing from the JSON keep Java defaults (null, 0, false), not getDefault's values;
     * for example, a missing tableColLayouts hides every column.
     */
    public static ReceiptTemplate fromJson(String json) {
        return new Gson().fromJson(json, ReceiptTemplate.class);
    }
}
