/*
 * Renders a sale sheet into a white bitmap and sends it to an EscPosPrinter as one raster image.
 * renderBitmap sizes the bitmap from the paper width and the lowest text item. It then lays out
 * the columns that the template selects and orders, and draws a header, one row per sheet item and
 * a totals row. After that it draws the grid lines and the text items placed before or after the
 * table. print wraps this with printer setup, feeds and recycling, while a typeface loaded by
 * loadFont stays on the instance for later renders whose template flags ask for it.
 */
package com.example.ZxswDroidAlpha.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.example.ZxswDroidAlpha.data.SaleSheet;
import com.example.ZxswDroidAlpha.data.SheetItem2;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.session.AppState;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ReceiptRenderer {
    public EscPosPrinter printer;
    private Typeface typeface;

    public ReceiptRenderer(EscPosPrinter printer) {
        this.printer = printer;
    }

    public void print(SaleSheet sheet, ReceiptTemplate template) throws IOException {
        Bitmap bitmap = renderBitmap(sheet, template);
        printer.initPrinter();
        // paddingTop is doubled to give the spacing of this one feed before the image, so the
        // default 12 gives 24; printBitmap then sets its own spacing for its bands.
        printer.setLineSpacing(template.paddingTop * 2);
        printer.lineFeed();
        printer.printBitmap(bitmap, 0, bitmap.getHeight());
        printer.carriageReturn();
        printer.formFeed();
        // Recycling frees the pixels, so the bitmap must not be used after this.
        bitmap.recycle();
    }

    public Bitmap renderBitmap(SaleSheet sheet, ReceiptTemplate template) {
        // Paper width in cm divided by 2.54 gives inches, times 180 px per inch: the default 20 cm
        // gives 1417 px.
        int width = (int)(template.paperWidth / 2.54F * 180F); // 小票纸宽，单位px
        // 宽度固定为纸张宽度，高度自适应
        int height = computeHeight(sheet, template);
        // Bitmap.createBitmap throws on a zero width or height, so computeHeight must return a
        // positive value.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        PrintCanvas cvs = new PrintCanvas(new Canvas(bitmap), new Paint());
        // Filled first with opaque white so that undrawn pixels come out light in the mono
        // conversion.
        cvs.drawRect(Color.WHITE, 0, 0, width, height);

        // The custom font is used only when loadFont succeeded earlier and the matching template
        // flag is set. Numeric columns use typeNum and all others use typeText.
        Typeface typeText = typeface != null && template.renderTextCustomFont ? typeface : Typeface.DEFAULT;
        Typeface typeNum = typeface != null && template.renderNumCustomFont ? typeface : Typeface.DEFAULT;
        cvs.setAntiAlias(template.antiAlias);

        // A fresh column set is built for each render, so layouts attached below do not carry over
        // to the next render.
        TableColumn[] tableColumns = createColumns();

        if (template.tableColLayouts != null) {
            // Layouts are paired with columns by position. Columns left without a layout keep a
            // null layout and are dropped by the filter below.
            for (int i = 0, n = Math.min(template.tableColLayouts.length, tableColumns.length); i < n; ++i) {
                tableColumns[i].layout = template.tableColLayouts[i];
            }
        }

        // 过滤掉不显示的，按Order排序
        ArrayList<TableColumn> columns = new ArrayList<>(tableColumns.length);
        for (TableColumn column : tableColumns) {
            // A column also drops out when its layout width is zero or negative.
            if (column.layout != null && column.layout.visible && column.layout.width > 0) {
                columns.add(column);
            }
        }
        // Columns sort by layout order, and equal orders fall back to the fixed index, so a
        // template with all orders equal prints the columns in their built-in sequence.
        Collections.sort(columns, (o1, o2) -> {
            int d = FormatUtil.compareInts(o1.layout.order, o2.layout.order);
            return d == 0 ? FormatUtil.compareInts(o1.getIndex(), o2.getIndex()) : d;
        });
        TableColumn[] cols = new TableColumn[columns.size()];
        columns.toArray(cols);
        final int n = cols.length;

        // 表格
        int[] cxs = new int[n + 1];
        // cxs holds n+1 column boundaries: widths 60 and 260 starting at x 10 give 10, 70 and 330.
        // With no visible column, only cxs[0] exists.
        cxs[0] = template.tableStartX;
        for (int i = 0, x = cxs[i]; i < n; ++i) {
            x += cols[i].layout.width;
            cxs[i + 1] = x;
        }

        // region 绘制表格

        int ty = template.tableStartY;
        int rowHeight = template.tableLineHeight;
        // rowYs collects every horizontal rule: the header top, the bottom of each row and the
        // totals bottom, which makes n+3 values for n items.
        ArrayList<Integer> rowYs = new ArrayList<>(sheet.items.length + 2);

        rowYs.add(ty); // 表头上边线

        // 表头
        for (int c = 0; c < n; ++c) {
            TableColumn col = cols[c];
            // Each cell draws inside a clip set to its own rectangle, paired with a restore before
            // the next cell.
            cvs.clipRect(cxs[c], ty, cxs[c + 1] - cxs[c], rowHeight);
            // The baseline sits tableCellPadding above the row bottom, shifted by
            // tableCellOffsetVert, so with defaults the header baseline is 130 + 40 - 3 - 5 = 162.
            // Header text comes from the template layout, not the column's built-in header, and is
            // always centred.
            cvs.drawText(col.layout.header, typeText, template.tableFontSize,
                    (cxs[c] + cxs[c + 1]) / 2, ty + rowHeight - template.tableCellPadding + template.tableCellOffsetVert, Paint.Align.CENTER);
            cvs.restore();
        }

        ty += rowHeight;
        rowYs.add(ty); // 表头下边线 = 表体上边线

        // 表体
        int rc = sheet.items.length; // row count
        for (int r = 0; r < rc; ++r) {
            SheetItem2 item = sheet.items[r];
            for (int c = 0; c < n; ++c) {
                TableColumn col = cols[c];
                cvs.clipRect(cxs[c], ty, cxs[c + 1] - cxs[c], rowHeight);
                int cx;
                // The anchor x follows the column alignment: the cell centre, the right edge less
                // padding, or the left edge plus padding.
                switch (col.align) {
                    case CENTER:
                        cx = (cxs[c] + cxs[c + 1]) / 2;
                        break;
                    case RIGHT:
                        cx = cxs[c + 1] - template.tableCellPadding;
                        break;
                    case LEFT:
                    default:
                        cx = cxs[c] + template.tableCellPadding;
                        break;
                }
                cvs.drawText(col.getText(item, r), col.numeric ? typeNum : typeText, template.tableFontSize,
                        cx, ty + rowHeight - template.tableCellPadding + template.tableCellOffsetVert, col.align);
                cvs.restore();
            }
            ty += rowHeight;
            rowYs.add(ty);
        }

        // 表脚（合计）
        for (int c = 0; c < n; ++c) {
            TableColumn col = cols[c];
            String text;
            Paint.Align align;
            // Only fixed index 0 (the label) and index 2 (the total) get a totals cell. continue
            // skips every other column and leaves its cell blank, wherever the sort placed it.
            switch (col.getIndex()) {
                case 0:
                    text = "合计";
                    align = Paint.Align.CENTER;
                    break;
                case 2: // 总金额
                    // The total carries the sheet's red/blue sign, so redBlue -1 shows a negative
                    // amount, just as the per-row amount column does.
                    text = FormatUtil.formatAmount(sheet.payAmount.multiply(BigDecimal.valueOf(sheet.redBlue)));
                    align = Paint.Align.RIGHT;
                    break;
                default:
                    continue;
            }
            cvs.clipRect(cxs[c], ty, cxs[c + 1] - cxs[c], rowHeight);
            int cx;
            switch (align) {
                case CENTER:
                    cx = (cxs[c] + cxs[c + 1]) / 2;
                    break;
                case RIGHT:
                    cx = cxs[c + 1] - template.tableCellPadding;
                    break;
                case LEFT:
                default:
                    cx = cxs[c] + template.tableCellPadding;
                    break;
            }
            cvs.drawText(text, col.numeric ? typeNum : typeText, template.tableFontSize,
                    cx, ty + rowHeight - template.tableCellPadding + template.tableCellOffsetVert, align);
            cvs.restore();
        }

        // The totals row advances ty like any other row, so tableBottom equals tableStartY +
        // (items + 2) * tableLineHeight, the same figure computeHeight uses.
        ty += rowHeight;
        rowYs.add(ty);  // 表脚下边线

        // 绘制边线
        boolean lastAntiAlias = cvs.isAntiAlias();
        cvs.setAntiAlias(false);
        int right = cxs[cxs.length - 1];
        for (int cy : rowYs) {
            cvs.drawLine(Color.BLACK, cxs[0], cy, right, cy);
        }

        int top = rowYs.get(0);
        int bottom = rowYs.get(rowYs.size() - 1);
        // Vertical rules at every boundary, including both outer edges, run from the header top to
        // the totals bottom.
        for (int cx : cxs) {
            cvs.drawLine(Color.BLACK, cx, top, cx, bottom);
        }
        cvs.setAntiAlias(lastAntiAlias);

        // endregion

        // region 绘制表格外的项目

        int cx;
        int tableWidth = cxs.length > 0 ? cxs[cxs.length - 1] - cxs[0] : 0;
        int tableBottom = ty;
        TextItem item;

        // 打印标题
        item = sheet.redBlue == 1 ? template.title : sheet.ref ?
                template.titleInv : template.titleRed;
        // The title is centred over the table, and its template x is added to the table midpoint,
        // so x 0 means exactly centred. redBlue 1 picks title; otherwise ref picks titleInv, and
        // the rest use titleRed.
        cx = template.tableStartX + tableWidth / 2;
        drawFieldAt(cvs, "", typeText, cx, tableBottom, Paint.Align.CENTER, item);

        // 单号
        drawField(cvs, sheet.sheetId, typeText, tableBottom, Paint.Align.LEFT, template.sheetID);

        // 日期
        drawField(cvs, FormatUtil.formatPassDate(sheet.passDateTime, sheet.passDate), typeText, tableBottom, Paint.Align.LEFT, template.passDate);

        // 客户
        drawField(cvs, sheet.custName, typeText, tableBottom, Paint.Align.LEFT, template.custName);

        // 备注
        drawField(cvs, sheet.remark, typeText, tableBottom, Paint.Align.LEFT, template.sheetRemark);

        // 预收款
        if (sheet.prepay) {
            // The prepay marker prints its label alone, and only when the sheet is marked prepay.
            drawField(cvs, "", typeText, tableBottom, Paint.Align.LEFT, template.isPrepay);
        }

        // 经手人
        drawField(cvs, sheet.passByName, typeText, tableBottom, Paint.Align.LEFT, template.empName);

        // 打印日期
        drawField(cvs, FormatUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"), typeText, tableBottom, Paint.Align.LEFT, template.printDate);

        // 打印制表人
        AppState appState = AppState.getInstance();
        // The operator name comes from the shared app state at render time, not from the sheet.
        drawField(cvs, appState.operatorName, typeText, tableBottom, Paint.Align.LEFT, template.printUserName);

        // endregion

        // region 绘制表格外的自定义项目

        if (template.customItems != null) {
            // Custom items print their title alone, with no value.
            for (TextItem cItem : template.customItems) {
                drawField(cvs, "", typeText, tableBottom, Paint.Align.LEFT, cItem);
            }
        }

        // endregion

        return bitmap;
    }

    /**
     * The height is the lowest visible item's y plus paddingBottom, where after-table items are
     * offset by tableStartY plus (items + 2) rows. For example, 3 items, start 130 and row height
     * 40 give 330; an after-table item at y 95 reaches 425, and paddingBottom 24 makes 449. The
     * table enters only through after-table items, which place it inside the bitmap.
     */
    private int computeHeight(SaleSheet sheet, ReceiptTemplate template) {
        final int n = sheet.items.length;
        int tableHeight = template.tableStartY + (n + 2) * template.tableLineHeight;
        int max = 0;
        ArrayList<Integer> offsetYs = new ArrayList<>();
        TextItem[] items = new TextItem[] {
            template.title,
            template.titleInv,
            template.titleRed,
            template.sheetID,
            template.passDate,
            template.custName,
            template.sheetRemark,
            template.isPrepay,
            template.empName,
            template.printDate,
            template.printUserName,
        };
        // Null or hidden items add nothing; with none visible, the height is paddingBottom alone.
        for (TextItem item : items) {
            if (item != null && item.visible) {
                offsetYs.add(item.part == TextItem.BEFORE_TABLE ? item.y : item.y + tableHeight);
            }
        }
        if (template.customItems != null) {
            for (TextItem item : template.customItems) {
                if (item != null && item.visible) {
                    offsetYs.add(item.part == TextItem.BEFORE_TABLE ? item.y : item.y + tableHeight);
                }
            }
        }
        for (Integer offsetY : offsetYs) {
            max = Math.max(offsetY, max);
        }
        return max + template.paddingBottom;
    }

    private void drawField(PrintCanvas cvs, String value, Typeface typeface, int tableBottom, Paint.Align align, TextItem item) {
        drawFieldAt(cvs, value, typeface, 0, tableBottom, align, item);
    }

    /**
     * tx shifts x only, which the title uses. y is used as given for before-table items and is
     * offset by tableBottom for after-table items.
     */
    private void drawFieldAt(PrintCanvas cvs, String value, Typeface typeface, int tx, int tableBottom, Paint.Align align, TextItem item) {
        if (item != null && item.visible) {
            String text = FormatUtil.orDefault(item.title, "") + FormatUtil.orDefault(value, "");
            int y = item.y;
            if (item.part == TextItem.AFTER_TABLE) {
                y += tableBottom;
            }
            cvs.drawText(text, typeface, item.fontSize, item.x + tx, y, align);
        }
    }

    /**
     * On a missing file or a load failure, this returns false and keeps any earlier typeface; the
     * exception is printed, not thrown.
     */
    public boolean loadFont(String fontFileName) {
        Typeface typeface = null;
        File fontFile = PrinterConnection.fontFile(fontFileName);
        if (fontFile.exists()) {
            try {
                typeface = Typeface.createFromFile(fontFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (typeface != null) {
            this.typeface = typeface;
            return true;
        }
        return false;
    }

    /**
     * Indexes 0 to 7 are each column's fixed identity: template layouts attach by array position,
     * and the totals row keys on indexes 0 and 2.
     */
    public static TableColumn[] createColumns() {
        return new TableColumn[] {
                new TableColumn(0, "序号", true, Paint.Align.CENTER) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        return Integer.toString(r + 1);
                    }
                },
                new TableColumn(1, "业务单号", false, Paint.Align.CENTER) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        return item.exSheetId;
                    }
                },
                new TableColumn(2, "金额", true, Paint.Align.RIGHT) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        // Amounts take the item's red/blue sign.
                        return FormatUtil.formatAmount(item.payAmount.multiply(BigDecimal.valueOf(item.redBlue)));
                    }
                },
                new TableColumn(3, "红蓝单", true, Paint.Align.CENTER) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        String text;
                        // Only 1 and -1 get labels; any other value prints as its number.
                        switch (item.redBlue) {
                            case 1:
                                text = "蓝单";
                                break;
                            case -1:
                                text = "红单";
                                break;
                            default:
                                text = Integer.toString(item.redBlue);
                                break;
                        }
                        return text;
                    }
                },
                new TableColumn(4, "账户编号", false, Paint.Align.LEFT) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        return item.payType;
                    }
                },
                new TableColumn(5, "账户名称", false, Paint.Align.LEFT) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        return item.accName;
                    }
                },
                new TableColumn(6, "卡号", false, Paint.Align.RIGHT) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        // The card column always prints empty.
                        return "";
                    }
                },
                new TableColumn(7, "备注", false, Paint.Align.LEFT) {
                    @Override
                    public String getText(SheetItem2 item, int r) {
                        return item.remark;
                    }
                },
        };
    }

    /**
     * One printable column with a fixed identity index, header, alignment and font choice. layout
     * holds the template layout and stays null when none was supplied.
     */
    public static abstract class TableColumn {
        /**
         * renderBitmap sets this on each render; null means the column is not printed.
         */
        public ColumnLayout layout;

        private int index;
        public String header;
        public boolean numeric;
        public Paint.Align align;

        public TableColumn(int index, String header, boolean numeric, Paint.Align align) {
            this.index = index;
            this.header = header;
            this.numeric = numeric;
            this.align = align;
        }

        public int getIndex() { return index; }

        /**
         * r is the zero-based position of the row within sheet.items.
         */
        public abstract String getText(SheetItem2 item, int r);
    }
}
