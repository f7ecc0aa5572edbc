/*
 * Renders a ReceiptTemplate filled from one SheetSummary onto an EscPosPrinter. printReceipt runs
 * in a fixed order: printer setup, the top items, the column headers, one row per goods item, then
 * the bottom items. Top and bottom items go through printItem, which either formats text with
 * summary fields from resolveValue or sends raw hex bytes. Table cells take their values from
 * resolveItemValue. Any write failure ends the receipt with an IOException.
 */
package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.data.GoodsItem;
import com.example.ZxswDroidAlpha.data.SheetSummary;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.print.PrintUtil;
import com.example.ZxswDroidAlpha.print.TextSize;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class ReceiptWriter {

    public EscPosPrinter printer;

    public ReceiptWriter(EscPosPrinter printer) {
        this.printer = printer;
    }


    public void printReceipt(SheetSummary sheetSummary, ReceiptTemplate template) throws IOException {

        // The char width is copied to the printer before anything is measured, because printTextAt
        // scales widths by it.
        printer.setCharWidth(template.charWidth);
        printer.setPaperWidth(template.paperWidth);
        printer.initialize();

        if (template.topItems != null) {
            for (TextItem item : template.topItems) {
                printItem(item, sheetSummary);
            }
        }
        //打印总的表头
        if (template.columns != null) {

            // Column starts are cumulative pixel offsets. With a charWidth of 12 and the default
            // widths 14, 24, 8, 9 and 9, they come out as 0, 168, 456, 552 and 660; the last
            // column's width never affects a start.
            final int[] columPositions = new int[template.columns.length];
            for (int i = 1; i < columPositions.length; i++) {
                columPositions[i] = columPositions[i - 1] + template.columns[i - 1].charWidth * template.charWidth;
            }
            for (int columnIndex = 0; columnIndex < template.columns.length; columnIndex++) {
                final ColumnSpec column = template.columns[columnIndex];
                // A column with an empty header prints nothing here but still takes up its width.
                // The first default header is centered at 0 + 14 * 12 / 2 = 84.
                if (!TextUtils.isEmpty(column.header)) {
                    //表头在栏内居中
                    printer.printTextAt(column.header, (columPositions[columnIndex] + column.charWidth * template.charWidth / 2), TextSize.Normal, Align.CENTER);
                }
            }
            printer.newLine();


            //逐行打印商品明细
            for (GoodsItem sitem : sheetSummary.sheetItems) {

                // All the cells of a row are positioned on the same line; sheetItems must be
                // non-null whenever the template has columns.
                for (int columnIndex = 0; columnIndex < template.columns.length; columnIndex++) {

                    final ColumnSpec column = template.columns[columnIndex];

                    // 获取传入的具体的字段名称的值
                    final String text = resolveItemValue(sitem, column.fieldName);
                    // Null or empty values, including those for unknown field names, leave the
                    // cell blank. Other text is cut by PrintUtil.truncate to the column's
                    // charWidth. With the default template, the price cell is anchored at 552 + 90
                    // = 642 and right-aligned there.
                    if (!TextUtils.isEmpty(text)) {
                        final String truncatedText = PrintUtil.truncate(text, column.charWidth);
                        //最终做的就是绝对打印的位置
                        printer.printTextAt(truncatedText, columPositions[columnIndex] + FormatUtil.orDefault(column.position, 0), TextSize.Normal, column.align);
                    }
                }
                // Each goods item ends with a line feed even when all of its cells were blank.
                printer.newLine();
            }

        }

        if (template.bottomItems != null) {

            for (TextItem item : template.bottomItems) {
                printItem(item, sheetSummary);
            }
        }


    }

    private void printItem(TextItem item, SheetSummary sheetSummary) throws IOException {

        // A command item with empty text is skipped entirely, while a text item always reaches
        // printTextItem so that its line feed still happens.
        if (!item.isCommand) {
            printTextItem(item, sheetSummary);
        } else if (!TextUtils.isEmpty(item.text)) {
            printHexItem(item);
        }

    }

    private void printTextItem(TextItem item, SheetSummary sheetSummary) throws IOException {
        String text = null;

        // Without replacement keys the text is printed literally, so a % in it is not read as a
        // format.
        if (item.replacement == null || item.replacement.length <= 0) {
            text = item.text;
        } else {
            final Object[] values = new Object[item.replacement.length];
            for (int i = 0; i < values.length; ++i) {
                // An unknown key gives null, which String.format renders as null for %s. In the
                // default total line, rowCount resolves to an Integer for %d, so 3 goods items
                // give 共3款.
                values[i] = resolveValue(sheetSummary, item.replacement[i]);
            }
            text = String.format(item.text, values);
        }

        if (!TextUtils.isEmpty(text)) {
            // Without a position the text is written where the printer currently is, with no
            // alignment; this is how several items share one line.
            if (item.position == null) {
                printer.writeText(text, item.fontSize);
            } else {
                printer.printTextAt(text, item.position, item.fontSize, item.align);
            }
        }

        // The line feed does not depend on the text, so an item with empty text still makes a
        // blank line when withLF is set.
        if (item.withLF) {
            printer.newLine();
        }
    }

    private void printHexItem(TextItem item) throws IOException {
        // Two hex digits make one byte, so "0A0A" gives two bytes of value 10; an odd trailing
        // character is ignored.
        final byte[] bytes = new byte[item.text.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            try {
                final String bs = item.text.substring(i * 2, i * 2 + 2);
                final int b = Integer.parseInt(bs, 16) & 0xFF;
                bytes[i] = (byte) b;
            } catch (Exception e) {
                e.printStackTrace();
                // A bad pair stops the whole item before any byte is written, because the bytes
                // are sent only after the loop.
                throw new IOException("指令不是有效的十六进制：" + item.text, e);
            }
        }
        if (bytes.length > 0) {
            printer.writeRaw(bytes);
        }
    }



    /**
     * Maps a template key, ignoring case, to the value handed to String.format. It gives an
     * Integer for rowCount and null for unknown keys. balQua and balAmo are multiplied by redBlue
     * before formatting, keys with the - prefix negate their field, print dates use the current
     * time, and operator is always empty.
     */
    private static Object resolveValue(SheetSummary sheetSummary, String fieldName) {

        // 单据表头的各个字段
        if (ReceiptTemplate.KEY_SHEETID.equalsIgnoreCase(fieldName)) {
            return FormatUtil.orDefault(sheetSummary.sheetId, "");
        } else if (ReceiptTemplate.KEY_STORENAME.equalsIgnoreCase(fieldName)) {
            return FormatUtil.orDefault(sheetSummary.storeName, "");
        } else if (ReceiptTemplate.KEY_CUSTNAME.equalsIgnoreCase(fieldName)) {
            return FormatUtil.orDefault(sheetSummary.custName, "");
        } else if (ReceiptTemplate.KEY_BALQUA.equalsIgnoreCase(fieldName)) {
            return FormatUtil.formatQuantity(sheetSummary.balQua.multiply(BigDecimal.valueOf(sheetSummary.redBlue)));
        } else if (ReceiptTemplate.KEY_BALAMO.equalsIgnoreCase(fieldName)) {
            return FormatUtil.formatAmount(sheetSummary.balAmo.multiply(BigDecimal.valueOf(sheetSummary.redBlue)));
        } else if (ReceiptTemplate.KEY_PASSDATE.equalsIgnoreCase(fieldName)) {
            return sheetSummary.passDate;
        } else if (ReceiptTemplate.KEY_PASSDATE_T.equalsIgnoreCase(fieldName)) {
            return sheetSummary.passDateTime;
        } else if (ReceiptTemplate.KEY_REMARK.equalsIgnoreCase(fieldName)) {
            return FormatUtil.orDefault(sheetSummary.remark, "");
        } else if (ReceiptTemplate.KEY_ROWCOUNT.equalsIgnoreCase(fieldName)) {
            return sheetSummary.sheetItems.length;
        } else if (ReceiptTemplate.KEY_PRINTDATE.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatDate(new Date(), "yyyy-MM-dd"));
        } else if (ReceiptTemplate.KEY_PRINTDATE_T.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
        } else if (ReceiptTemplate.KEY_OPERATOR.equalsIgnoreCase(fieldName)) {
            return "";
        } else if (ReceiptTemplate.KEY_PASSBY.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.orDefault(sheetSummary.passByName, ""));
        } else if (ReceiptTemplate.KEY_LASTARREAR.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatAmount(sheetSummary.lastArrear));
        } else if (ReceiptTemplate.KEY_LASTARREAR_N.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatAmount(sheetSummary.lastArrear.negate()));
        } else if (ReceiptTemplate.KEY_PAYED.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatAmount(sheetSummary.payed));
        } else if (ReceiptTemplate.KEY_UNPAY.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatAmount(sheetSummary.unPay));
        } else if (ReceiptTemplate.KEY_CUSTAMO.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatAmount(sheetSummary.custAmo));
        } else if (ReceiptTemplate.KEY_CUSTAMO_N.equalsIgnoreCase(fieldName)) {
            return (FormatUtil.formatAmount(sheetSummary.custAmo.negate()));
        }

        return null;

    }




    /**
     * Gives the text for one table cell by field name, ignoring case. balQua and balAmo are
     * multiplied by the item's redBlue before formatting, and an unknown name gives null, which
     * leaves the cell blank.
     */
    private static String resolveItemValue(GoodsItem goodsItem, String fieldName) {

        if (ReceiptTemplate.COL_GOODSID.equalsIgnoreCase(fieldName)) {
            return goodsItem.goodsId;
        } else if (ReceiptTemplate.COL_GOODSNAME.equalsIgnoreCase(fieldName)) {
            return goodsItem.goodsName;
        } else if (ReceiptTemplate.COL_BALQUA.equalsIgnoreCase(fieldName)) {
            return FormatUtil.formatQuantity(goodsItem.balQua.multiply(BigDecimal.valueOf(goodsItem.redBlue)));
        } else if (ReceiptTemplate.COL_BALAMO.equalsIgnoreCase(fieldName)) {
            return FormatUtil.formatAmount(goodsItem.balAmo.multiply(BigDecimal.valueOf(goodsItem.redBlue)));
        } else if (ReceiptTemplate.COL_PRICE.equalsIgnoreCase(fieldName)) {
            return FormatUtil.formatPrice(goodsItem.salPrice);
        }

        return null;
    }


}
