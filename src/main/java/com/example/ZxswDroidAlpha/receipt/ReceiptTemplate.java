/*
 * Builds the built-in sales-sheet layout and parses saved layouts from JSON. The KEY_ constants
 * name summary fields that TextItem replacement arrays refer to. The COL_ constants name per-item
 * fields for table columns, and ReceiptWriter matches both sets without regard to case. getDefault
 * fills the inherited ReceiptLayout fields through small factory helpers that differ only in which
 * TextItem fields they set.
 */
package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;

import com.example.ZxswDroidAlpha.print.TextSize;

public class ReceiptTemplate extends ReceiptLayout {

    public static final String KEY_SHEETID = "sheetID";
    public static final String KEY_STORENAME = "storeName";
    public static final String KEY_CUSTNAME = "custName";

    public static final String KEY_BALQUA = "balQua";
    public static final String KEY_BALAMO = "balAmo";
    public static final String KEY_PASSDATE = "passDate";
    public static final String KEY_PASSDATE_T = "passDate_t";
    public static final String KEY_PRINTDATE = "printDate";
    public static final String KEY_PRINTDATE_T = "printDate_t";
    public static final String KEY_REMARK = "remark";
    public static final String KEY_ROWCOUNT = "rowCount";

    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_PASSBY = "passBy";

    public static final String KEY_LASTARREAR = "lastArrear";
    /**
     * A key with the - prefix resolves to the negated value of its unprefixed field.
     */
    public static final String KEY_LASTARREAR_N = "-lastArrear";

    public static final String KEY_PAYED = "payed";
    public static final String KEY_UNPAY = "unpay";
    public static final String KEY_CUSTAMO = "custAmo";
    public static final String KEY_CUSTAMO_N = "-custAmo";

    public static final String COL_GOODSID = "goodsID";
    public static final String COL_GOODSNAME = "goodsName";
    public static final String COL_PRICE = "price";
    public static final String COL_BALQUA = "balQua";
    public static final String COL_BALAMO = "balAmo";



    public static ReceiptTemplate getDefault() {

        final ReceiptTemplate template = new ReceiptTemplate();
        // Widths are in pixels. With 828 and a charWidth of 12, each rule line repeats its
        // character 828 / 12 = 69 times, the title is centered at 414, the sheet number and date
        // start at 828 / 3 * 2 = 552, and the totals are right-aligned at 828.
        template.paperWidth = 828;
        // charWidth is also the unit for column offsets. Position 7 * 12 = 84 is half the first
        // column's 14 * 12 = 168 pixels, so centered text sits mid-column. The two money columns
        // are right-aligned at 90 within their 9 * 12 = 108 pixels.
        template.charWidth = 12;

        // An item with newLine false shares its line with the next item: the customer name is
        // followed by the sheet number at x 552, and the phone label is followed by the date at
        // 552.
        template.topItems = new TextItem[]{

                //纸联
                textLine("客户联", true),
                //标题
                positionedTextLine("销  售  单", (template.paperWidth / 2), Align.CENTER, TextSize.Double, true),
                textLine("", true),
                textLine("", true),
                //客户
                positionedFieldLine("客户：%s", KEY_CUSTNAME, null, Align.LEFT, TextSize.DoubleHeight, false),
                //编号
                positionedFieldLine("No:%s", KEY_SHEETID, template.paperWidth/3*2, Align.LEFT, TextSize.Normal, true),
                //电话
                textLine("电话：", false),
                //日期
                positionedFieldLine("%s", KEY_PASSDATE_T, template.paperWidth/3*2, Align.LEFT, TextSize.Normal, true),
                //结束线
                textLine(repeatChar('=', template.paperWidth / template.charWidth), true)


        };

        //表格各栏：表头、字段、相对位置、对齐方式、字符宽度
        template.columns = new ColumnSpec[]{
                columnSpec("商品编号", COL_GOODSID, 7 * template.charWidth, Align.CENTER, 14),
                columnSpec("品名规格", COL_GOODSNAME, 12 * template.charWidth, Align.CENTER, 24),

                columnSpec("数量", COL_BALQUA, 4 * template.charWidth, Align.CENTER, 8),
                columnSpec("单价", COL_PRICE, 90, Align.RIGHT, 9),
                columnSpec("金额", COL_BALAMO, 90, Align.RIGHT, 9),

        };


        //底部项目
        template.bottomItems = new TextItem[]{

                textLine(repeatChar('-', template.paperWidth / template.charWidth), true),

                replacementLine("共%d款  计：%s件", new String[]{KEY_ROWCOUNT, KEY_BALQUA},
                        template.paperWidth, Align.RIGHT, TextSize.Normal, true),
                positionedFieldLine("总金额：%s", KEY_BALAMO, template.paperWidth, Align.RIGHT, TextSize.Double, true),
                textLine(repeatChar('=', template.paperWidth / template.charWidth), true),
                fieldLine("备注：%s", KEY_REMARK, true),
                textLine("", true),
                textLine("网址：http://www.shop.example/  电话：000 000 00000", true),
                textLine("", true),
                positionedTextLine("---------- 星辰科技 云端收银 ----------", (template.paperWidth / 2),
                        Align.CENTER, TextSize.Normal, true),

                textLine("", true),
                textLine("", true),


        };
        return template;


    }


    /**
     * Left-aligned, normal-size text with no position, so it prints right after the previous
     * output; empty text with newLine true gives a blank line.
     */
    private static TextItem textLine(String text, boolean newLine) {
        return positionedTextLine(text, null, Align.LEFT, TextSize.Normal, newLine);
    }

    /**
     * Sets every TextItem field except replacement and isCommand, which keep their defaults.
     */
    private static TextItem positionedTextLine(String text, Integer position, Align align, TextSize size, boolean newLine) {

        final TextItem item = new TextItem();
        item.text = text;
        item.position = position;
        item.align = align;
        item.fontSize = size;
        item.withLF = newLine;

        return item;

    }

    private static TextItem fieldLine(String text, String field, boolean newLine) {
        return positionedFieldLine(text, field, null, Align.LEFT, TextSize.Normal, newLine);
    }

    /**
     * Wraps the single field key in an array so that all field lines go through replacementLine.
     */
    private static TextItem positionedFieldLine(String text, String field, Integer position, Align align, TextSize size, boolean newLine) {
        return replacementLine(text, new String[]{field}, position, align, size, newLine);
    }

    /**
     * The order of the replacement keys must match the placeholders in text, because ReceiptWriter
     * passes the resolved values to String.format in that order.
     */
    private static TextItem replacementLine(String text, String[] replacement, Integer position, Align align,
                                            TextSize size, boolean newLine) {
        final TextItem item = new TextItem();
        item.text = text;
        item.replacement = replacement;
        item.position = position;
        item.align = align;
        item.fontSize = size;
        item.withLF = newLine;

        return item;
    }

    /**
     * position is an offset from the column's start as ReceiptWriter computes it, and cw is the
     * column width in characters.
     */
    private static ColumnSpec columnSpec(String header, String key, Integer position, Align align, int cw) {

        final ColumnSpec spec = new ColumnSpec();
        spec.header = header;
        spec.fieldName = key;
        spec.align = align;
        spec.position = position;
        spec.charWidth = cw;

        return spec;
    }

    /**
     * Gives an empty string when count is 0; a negative count fails in the StringBuilder
     * constructor.
     */
    private static String repeatChar(char c, int count) {
        final StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; ++i) {
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Parses with the same TextSize and Align adapters, so fontSize and align must be numeric
     * codes in the JSON.
     */
    public static ReceiptTemplate fromJson(String json) {
        return createGson(false).fromJson(json, ReceiptTemplate.class);
    }

}
