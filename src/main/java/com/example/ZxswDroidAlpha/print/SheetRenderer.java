/*
 * Draws a sales sheet as a table bitmap and sends it to an ESC/POS printer. renderSheet sizes the
 * bitmap with computeHeight, which counts rows the same way the drawing loops add them. It then
 * draws the header row, a size-name row whenever the size group changes, one row per item, a
 * totals row, the grid, and finally the text items placed around the table. Columns come from
 * createColumns, get their layouts by array position, and are filtered and sorted each render.
 * loadFont sets the shared customTypeface, which a later renderSheet uses only when the layout's
 * font flags allow it.
 */
package com.example.ZxswDroidAlpha.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.example.ZxswDroidAlpha.data.SheetDetail;
import com.example.ZxswDroidAlpha.data.SizeGroupItem;
import com.example.ZxswDroidAlpha.data.SizeSpec;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SheetRenderer {

    private static final String TAG = SheetRenderer.class.getName();

    private EscPosPrinter printer;

    public SheetRenderer(EscPosPrinter printer) {
        this.printer = printer;
    }

    /**
     * Renders the whole bitmap before talking to the printer. The top margin comes from line
     * spacing set to paddingTop * 2, followed by one line feed. The bitmap is recycled after the
     * form feed, so it cannot be reused by the caller.
     */
    public void print(SheetDetail sheet, PrintSheet printSheet) throws IOException {
        Bitmap bitmap = renderSheet(sheet, printSheet);
        printer.initPrinter();
        printer.setLineSpacing(printSheet.paddingTop * 2);
        printer.lineFeed();
        printer.printBitmap(bitmap, 0, bitmap.getHeight());
        printer.carriageReturn();
        printer.formFeed();
        bitmap.recycle();
    }

    public Bitmap renderSheet(SheetDetail sheet, PrintSheet printSheet) {

        // paper width is given in cm
        final int PIXELS_PER_INCH = 180;
        // paperWidth is in centimetres and is converted at 180 dots per inch. For example, 20 cm /
        // 2.54 = 7.874 in, times 180 = 1417.3, which truncates to 1417 px.
        int width = (int)(printSheet.paperWidth / 2.54F * PIXELS_PER_INCH);
        // The height must come from the same row count the loops below produce, or the lower rows
        // and the after-table items would fall off the bitmap.
        int height = computeHeight(sheet, printSheet);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        PrintCanvas c = new PrintCanvas(new Canvas(bitmap), new Paint());

        // white background
        c.drawRect(Color.WHITE, 0, 0, width, height);

        int y = printSheet.tableStartY;

        Typeface fontText, fontNum;

        // The custom typeface applies only when loadFont has succeeded and the matching flag is
        // set. Otherwise the system default font is used. Text and numbers are chosen separately.
        if (customTypeface != null && printSheet.renderTextCustomFont) {
            fontText = customTypeface;
        } else {
            fontText = Typeface.DEFAULT;
        }

        if (customTypeface != null && printSheet.renderNumCustomFont) {
            fontNum = customTypeface;
        } else {
            fontNum = Typeface.DEFAULT;
        }

        c.setAntiAlias(printSheet.antiAlias);

        // createColumns returns a fresh array, so layouts assigned here cannot leak into another
        // render. Layout i goes to column index i. Extra layouts are ignored, and columns past the
        // end of the layout array keep a null layout and are dropped below.
        ColumnSpec[] allColumns = createColumns();
        if (printSheet.tableColLayouts != null) {
            for (int i = 0, colCount = Math.min(printSheet.tableColLayouts.length, allColumns.length); i < colCount; i++) {
                allColumns[i].layout = printSheet.tableColLayouts[i];
            }
        }
        ArrayList<ColumnSpec> columns = new ArrayList<>(allColumns.length);
        for (ColumnSpec col : allColumns) {
            // Drops columns that have no layout, are hidden, or have zero or negative width.
            if (col.layout != null && col.layout.visible && col.layout.width > 0) columns.add(col);
        }
        // Sorts by layout.order. When orders are equal, the column's fixed index decides, so the
        // built-in order is kept.
        Collections.sort(columns, new Comparator<ColumnSpec>(){
            @Override
            public int compare(ColumnSpec o1, ColumnSpec o2) {
                return compareColumns(o1, o2);
            }
            public int compareColumns(ColumnSpec col1, ColumnSpec col2){
                int r = FormatUtil.compare(col1.layout.order, col2.layout.order);
                if (r == 0) r = FormatUtil.compare(col1.getIndex(), col2.getIndex());
                return r;
            }});
        ColumnSpec[] sortedColumns = new ColumnSpec[columns.size()];
        columns.toArray(sortedColumns);

        // colLefts holds the n + 1 column boundaries. For example, tableStartX 10 with widths 170
        // and 300 gives 10, 180, 480.
        final int[] colLefts = new int[sortedColumns.length + 1];
        colLefts[0] = printSheet.tableStartX;

        // rowTops collects the y of every horizontal grid line. The first entry is the table's top
        // edge.
        ArrayList<Integer> rowTops = new ArrayList<>(sheet.items.length + 2);
        rowTops.add(y);

        for (int ci = 0; ci < sortedColumns.length; ci++) {
            ColumnSpec cs = sortedColumns[ci];
            colLefts[ci + 1] = colLefts[ci] + cs.layout.width;
            // Each cell is clipped to its own rectangle so long text is cut at the cell border,
            // and every clipRect is paired with a restore. The header text comes from the layout,
            // not from ColumnSpec.header.
            c.clipRect(colLefts[ci], y, colLefts[ci + 1] - colLefts[ci], printSheet.tableLineHeight);
            // The baseline is the row bottom minus padding plus the vertical offset. For example,
            // 130 + 40 - 3 + (-5) = 162.
            c.drawText(cs.layout.header, fontText, printSheet.tableFontSize,
                    (colLefts[ci] + colLefts[ci + 1]) / 2, y + printSheet.tableLineHeight - printSheet.tableCellPadding + printSheet.tableCellOffsetVert,
                    Paint.Align.CENTER);
            c.restore();
        }

        y += printSheet.tableLineHeight;
        rowTops.add(y);

        // Starting at -1 makes the first prop-coded item always open a size row, as long as no
        // group id is -1.
        int lastSizeGrp = -1;
        for (SizeGroupItem item : sheet.items) {
            // a new size group starts: add a row with its size names
            if (item.sizeGrpId != lastSizeGrp && item.isPropCoded()) {
                SizeSpec[] sizes;
                lastSizeGrp = item.sizeGrpId;
                sizes = sheet.goodsSizesByGroup.get(item.sizeGrpId);
                if (sizes != null) {
                    Log.d(TAG, "切换size" + item.sizeGrpId);
                    for (int ci = 0; ci < sortedColumns.length; ci++) {
                        ColumnSpec cs = sortedColumns[ci];
                        // Column indices 5..25 map to size codes 0..20. For example, index 12
                        // gives size code 7.
                        if (5 <= cs.getIndex() && cs.getIndex() <= 25) {
                            int sizeCode = cs.getIndex() - 5;
                            c.clipRect(colLefts[ci], y, colLefts[ci + 1] - colLefts[ci], printSheet.tableLineHeight);
                            int textX = (colLefts[ci] + colLefts[ci + 1]) / 2;
                            int textY = y + printSheet.tableLineHeight - printSheet.tableCellPadding
                                    + printSheet.tableCellOffsetVert;
                            // The first size with a matching code supplies the name. If none
                            // matches, the cell stays blank.
                            for (SizeSpec sizeSpec : sizes) {
                                if (sizeSpec.sizeCode == sizeCode) {
                                    c.drawText(sizeSpec.sizeName,
                                            fontText, printSheet.tableFontSize,
                                            textX, textY, Paint.Align.CENTER);
                                    break;
                                }
                            }
                            c.restore();
                        }
                    }
                }
                // The row is added even when the group has no size list, which keeps the row count
                // equal to computeHeight's group count.
                y += printSheet.tableLineHeight;
                rowTops.add(y);
            }

            for (int ci = 0; ci < sortedColumns.length; ci++) {
                ColumnSpec cs = sortedColumns[ci];
                c.clipRect(colLefts[ci], y, colLefts[ci + 1] - colLefts[ci], printSheet.tableLineHeight);
                int textX;
                // Centre alignment uses the cell midpoint. Right alignment uses the right edge
                // minus padding. Left, and any other value, uses the left edge plus padding.
                switch (cs.align) {
                    case CENTER:
                        textX = (colLefts[ci] + colLefts[ci + 1]) / 2;
                        break;
                    case RIGHT:
                        textX = colLefts[ci + 1] - printSheet.tableCellPadding;
                        break;
                    default:
                        textX = colLefts[ci] + printSheet.tableCellPadding;
                        break;
                }
                int textY = y + printSheet.tableLineHeight - printSheet.tableCellPadding
                        + printSheet.tableCellOffsetVert;
                // Numeric columns use the number font, and all other columns use the text font.
                c.drawText(cs.getCellText(item), cs.useNumFont ? fontNum : fontText, printSheet.tableFontSize,
                        textX, textY, cs.align);
                c.restore();
            }

            y += printSheet.tableLineHeight;
            rowTops.add(y);
        }

        // The totals row writes only to columns 0, 26 and 28. Every other column hits continue
        // before any clip, so nothing is drawn there.
        for (int ci = 0; ci < sortedColumns.length; ci++) {
            ColumnSpec cs = sortedColumns[ci];
            String cellText;
            Paint.Align align;
            switch (cs.getIndex()) {
                case 0:
                    cellText = "合计";
                    align = Paint.Align.CENTER;
                    break;
                case 26:
                    // Totals are multiplied by redBlue so a reversal sheet prints negative values.
                    // For example, balQua 12 with redBlue -1 prints -12.
                    cellText = FormatUtil.formatQuantity(sheet.balQua.multiply(BigDecimal.valueOf(sheet.redBlue)));
                    align = Paint.Align.RIGHT;
                    break;
                case 28:
                    cellText = FormatUtil.formatAmount(sheet.balAmo.multiply(BigDecimal.valueOf(sheet.redBlue)));
                    align = Paint.Align.RIGHT;
                    break;
                default:
                    continue;
            }
            c.clipRect(colLefts[ci], y, colLefts[ci + 1] - colLefts[ci], printSheet.tableLineHeight);
            int textX;
            switch (align) {
                case CENTER:
                    textX = (colLefts[ci] + colLefts[ci + 1]) / 2;
                    break;
                case RIGHT:
                    textX = colLefts[ci + 1] - printSheet.tableCellPadding;
                    break;
                default:
                    textX = colLefts[ci] + printSheet.tableCellPadding;
                    break;
            }
            int textY = y + printSheet.tableLineHeight - printSheet.tableCellPadding
                    + printSheet.tableCellOffsetVert;
            c.drawText(cellText, cs.useNumFont ? fontNum : fontText, printSheet.tableFontSize,
                    textX, textY, align);
            c.restore();
        }

        // The totals row's bottom becomes y. The after-table text items are offset from this
        // value.
        y += printSheet.tableLineHeight;
        rowTops.add(y);

        // Grid lines are drawn with anti-aliasing off, and the caller's setting is restored
        // afterwards.
        boolean oldAA = c.isAntiAlias();
        c.setAntiAlias(false);
        // Each horizontal line spans from the first to the last column boundary. Each vertical
        // line spans from the first to the last row top.
        for (int rowTop : rowTops) {
            c.drawLine(Color.BLACK, colLefts[0], rowTop, colLefts[colLefts.length - 1], rowTop);
        }
        int topY = rowTops.get(0);
        int bottomY = rowTops.get(rowTops.size() - 1);
        for (int colLeft : colLefts) {
            c.drawLine(Color.BLACK, colLeft, topY, colLeft, bottomY);
        }
        c.setAntiAlias(oldAA);

        // colLefts always has at least one entry, so this is the right edge of the last column
        // less the left edge, tableStartX: the table's own width.
        int tableWidth = colLefts.length > 0 ? colLefts[colLefts.length - 1] - colLefts[0] : 0;

        // A redBlue of -1 selects the reversal title. The title's x is added to the table's
        // horizontal centre. For example, a width of 1285 from x 10 gives a centre of 10 + 642 =
        // 652.
        if (sheet.redBlue == -1) {
            drawItemAt(c, "",
                    fontText, printSheet.tableStartX + tableWidth / 2, y,
                    Paint.Align.CENTER, printSheet.titleInv);
        } else {
            drawItemAt(c, "",
                    fontText, printSheet.tableStartX + tableWidth / 2, y,
                    Paint.Align.CENTER, printSheet.title);
        }

        // drawItem passes an x offset of 0, so each of these items is placed at its own x.
        drawItem(c, sheet.sheetId, fontText, y, Paint.Align.LEFT, printSheet.sheetID);
        drawItem(c, FormatUtil.formatSheetDate(sheet.passDateTime, sheet.passDate), fontText, y, Paint.Align.LEFT, printSheet.passDate);
        drawItem(c, sheet.storeName, fontText, y, Paint.Align.LEFT, printSheet.storeName);
        drawItem(c, sheet.custName, fontText, y, Paint.Align.LEFT, printSheet.custName);
        drawItem(c, sheet.sheetTypeName, fontText, y, Paint.Align.LEFT, printSheet.transName);

        StringBuilder sb = new StringBuilder();
        // A positive previous balance is labelled as owed. Zero or negative is labelled as a
        // balance. The printed figure is always the absolute value.
        sb.append(sheet.lastArrear.compareTo(BigDecimal.ZERO) > 0 ? "上欠：" : "上余：").append(FormatUtil.formatAmount(sheet.lastArrear.abs()));
        sb.append(" 本单付：").append(FormatUtil.formatAmount(sheet.payed));
        sb.append(" 本单欠：").append(FormatUtil.formatAmount(sheet.unPay));
        // The same sign rule as the previous balance applies to the customer's running total.
        sb.append(sheet.custAmo.compareTo(BigDecimal.ZERO) > 0 ? " 总欠款：" : " 总余额：").append(FormatUtil.formatAmount(sheet.custAmo.abs()));
        drawItem(c, sb.toString(), fontText, y, Paint.Align.LEFT, printSheet.custAcc);

        drawItem(c, sheet.passByName, fontText, y, Paint.Align.LEFT, printSheet.empName);
        // The print date is the time of rendering, not a date taken from the sheet.
        drawItem(c, FormatUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"), fontText, y, Paint.Align.LEFT, printSheet.printDate);
        drawItem(c, AppState.getInstance().operatorName, fontText, y, Paint.Align.LEFT, printSheet.printUserName);
        drawItem(c, sheet.remark, fontText, y, Paint.Align.LEFT, printSheet.sheetRemark);

        // Custom items pass empty text, so only their own title is printed.
        if (printSheet.customItems != null) {
            for (TextItem textItem : printSheet.customItems) {
                drawItem(c, "", fontText, y, Paint.Align.LEFT, textItem);
            }
        }

        return bitmap;
    }

    /**
     * Places the item at its own x, with no horizontal offset.
     */
    private void drawItem(PrintCanvas c, String text, Typeface font,
            int y, Paint.Align align, TextItem textSettings) {
        drawItemAt(c, text, font, 0, y, align, textSettings);
    }

    /**
     * Null or hidden items draw nothing. The printed text is the item's title followed by the
     * value, with null parts treated as empty. AFTER_TABLE items are shifted down by y, the bottom
     * of the totals row. Items with any other part value use their y as an absolute position.
     */
    private void drawItemAt(PrintCanvas c, String text, Typeface font,
            int x, int y, Paint.Align align, TextItem textSettings) {
        if (textSettings == null || !textSettings.visible) return;
        String strText = FormatUtil.ifNull(textSettings.title, "") + FormatUtil.ifNull(text, "");
        int textY = textSettings.y;
        if (textSettings.part == TextItem.AFTER_TABLE) textY += y;
        c.drawText(strText, font, textSettings.fontSize,
                textSettings.x + x, textY, align);
    }

    /**
     * Returns the largest y among the visible text items plus paddingBottom. After-table items are
     * offset by the totals row bottom. Only the text items' positions set the height; the table's
     * own bottom is not included in the maximum.
     */
    private int computeHeight(SheetDetail sheet, PrintSheet printSheet) {
        ArrayList<Integer> botList = new ArrayList<>();

        int lastGrpId = -1, grpCount = 0;
        for (SizeGroupItem item : sheet.items) {
            // This is the same group-change rule that renderSheet uses, so the two row counts
            // agree.
            if (item.isPropCoded() && lastGrpId != item.sizeGrpId) {
                ++grpCount;
                lastGrpId = item.sizeGrpId;
            }
        }
        // This is the header row, the item rows, the size-group rows and the totals row. For
        // example, with tableStartY 130, lineHeight 40, 3 items and 2 groups, the result is 130 +
        // 40 * 7 = 410, the same y renderSheet reaches.
        int subTotalLineBot = printSheet.tableStartY + printSheet.tableLineHeight * (grpCount + sheet.items.length + 2);

        TextItem[] textItems = {
                printSheet.title,
                printSheet.titleInv,
                printSheet.sheetID,
                printSheet.passDate,
                printSheet.storeName,
                printSheet.custName,
                printSheet.transName,
                printSheet.custAcc,

                printSheet.empName,
                printSheet.printDate,
                printSheet.printUserName,
                printSheet.sheetRemark,
        };

        for (TextItem item : textItems) {
            // BEFORE_TABLE items use their absolute y. Items with any other part value are offset
            // by the totals row bottom.
            if (item != null && item.visible) botList.add(item.part == TextItem.BEFORE_TABLE ? item.y : item.y + subTotalLineBot);
        }

        if (printSheet.customItems != null) {
            for (TextItem item : printSheet.customItems) {
                if (item != null && item.visible) botList.add(item.part == TextItem.BEFORE_TABLE ? item.y : item.y + subTotalLineBot);
            }
        }

        int height = 0;
        for (int y : botList) {
            height = Math.max(y, height);
        }

        return printSheet.paddingBottom + height;
    }

    /**
     * Stays null until loadFont succeeds. A later failed load keeps the previously loaded
     * typeface.
     */
    private Typeface customTypeface;

    /**
     * Returns false when the file is missing or Typeface creation throws. customTypeface changes
     * only on success.
     */
    public boolean loadFont(String fileName) {
        Typeface typeface;
        File fontFile = PrinterConnection.fontFile(fileName);
        if (fontFile.exists()) {
            try {
                typeface = Typeface.createFromFile(fontFile);
            } catch (Exception e) {
                e.printStackTrace();
                typeface = null;
            }
        } else {
            typeface = null;
        }
        if (typeface != null) {
            customTypeface = typeface;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The quantity is multiplied by redBlue to carry the sheet's sign. BigDecimal.equals also
     * compares scale, so only a zero with scale 0 gives a blank cell. A value such as 0.00 is
     * still formatted.
     */
    private static String formatCellAmount(SizeGroupItem item, int sizeCode) {
        BigDecimal amount = item.getQuantity(sizeCode).multiply(BigDecimal.valueOf(item.redBlue));
        if (amount.equals(BigDecimal.ZERO)) return "";
        return FormatUtil.formatQuantity(amount);
    }

    /**
     * index is the column's fixed identity. It breaks sort ties, maps size columns to size codes,
     * and picks the totals cells. layout is assigned fresh on each render.
     */
    private abstract static class ColumnSpec {
        private int index;
        public String header;
        public boolean useNumFont;
        public Paint.Align align;
        public ColumnLayout layout;

        public ColumnSpec(int index, String header, boolean useNumFont, Paint.Align align) {
            this.index = index;
            this.header = header;
            this.useNumFont = useNumFont;
            this.align = align;
        }

        public int getIndex() {
            return index;
        }

        public abstract String getCellText(SizeGroupItem item);
    }

    /**
     * Returns 31 columns whose index equals their array position. renderSheet assigns layouts by
     * that position.
     */
    public static ColumnSpec[] createColumns() {
        return new ColumnSpec[]{
                new ColumnSpec(0, "序号", false, Paint.Align.LEFT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        // rowIndex is shifted by one, so numbering starts at 1.
                        return Integer.toString(item.rowIndex + 1);
                    }
                },
                new ColumnSpec(1, "商品编号", false, Paint.Align.LEFT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.goodsId;
                    }
                },
                new ColumnSpec(2, "品名规格", false, Paint.Align.LEFT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.goodsName;
                    }
                },
                new ColumnSpec(3, "单位", false, Paint.Align.CENTER) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.unit;
                    }
                },
                new ColumnSpec(4, "颜色", false, Paint.Align.CENTER) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.colorOrSize;
                    }
                },
                new ColumnSpec(5, "CS0", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 0);
                    }
                },
                new ColumnSpec(6, "CS1", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 1);
                    }
                },
                new ColumnSpec(7, "CS2", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 2);
                    }
                },
                new ColumnSpec(8, "CS3", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 3);
                    }
                },
                new ColumnSpec(9, "CS4", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 4);
                    }
                },
                new ColumnSpec(10, "CS5", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 5);
                    }
                },
                new ColumnSpec(11, "CS6", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 6);
                    }
                },
                new ColumnSpec(12, "CS7", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 7);
                    }
                },
                new ColumnSpec(13, "CS8", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 8);
                    }
                },
                new ColumnSpec(14, "CS9", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 9);
                    }
                },
                new ColumnSpec(15, "CS10", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 10);
                    }
                },
                new ColumnSpec(16, "CS11", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 11);
                    }
                },
                new ColumnSpec(17, "CS12", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 12);
                    }
                },
                new ColumnSpec(18, "CS13", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 13);
                    }
                },
                new ColumnSpec(19, "CS14", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 14);
                    }
                },
                new ColumnSpec(20, "CS15", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 15);
                    }
                },
                new ColumnSpec(21, "CS16", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 16);
                    }
                },
                new ColumnSpec(22, "CS17", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 17);
                    }
                },
                new ColumnSpec(23, "CS18", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 18);
                    }
                },
                new ColumnSpec(24, "CS19", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 19);
                    }
                },
                new ColumnSpec(25, "CS20", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return formatCellAmount(item, 20);
                    }
                },
                new ColumnSpec(26, "小计", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        // The subtotal, price and discount columns are filled only for prop-coded
                        // items. The amount column is filled for every item.
                        return item.isPropCoded() ? FormatUtil.formatQuantity(item.balQua.multiply(BigDecimal.valueOf(item.redBlue))) : "";
                    }
                },
                new ColumnSpec(27, "单价", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.isPropCoded() ? FormatUtil.formatPrice(item.salPrice) : "";
                    }
                },
                new ColumnSpec(28, "金额", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return FormatUtil.formatAmount(item.balAmo.multiply(BigDecimal.valueOf(item.redBlue)));
                    }
                },
                new ColumnSpec(29, "折扣", true, Paint.Align.RIGHT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.isPropCoded() ? FormatUtil.formatDiscount(item.discount) : "";
                    }
                },
                new ColumnSpec(30, "备注", false, Paint.Align.LEFT) {
                    @Override
                    public String getCellText(SizeGroupItem item) {
                        return item.remark;
                    }
                },
        };
    }
}
