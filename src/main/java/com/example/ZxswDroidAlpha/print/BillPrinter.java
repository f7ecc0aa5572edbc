/*
 * Renders a sales sheet into a bitmap bill and sends it to a printer. renderBill gets the bitmap
 * height from contentHeight, draws a grid table, then places the template's text items. The table
 * has a header row, one row per goods item and a totals row. Its columns come from createColumns,
 * reshaped by the template's column layouts. Text items sit at absolute positions above the table
 * or are offset by the table's bottom edge. loadCustomFont stores a typeface that later renders
 * use when the template enables it. print renders first, then issues the printer commands and
 * frees the bitmap.
 */
package com.example.ZxswDroidAlpha.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.data.GoodsItem;
import com.example.ZxswDroidAlpha.data.SheetSummary;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BillPrinter {

    public EscPosPrinter printer;

    public BillPrinter(EscPosPrinter printer) {
        this.printer = printer;
    }

    /**
     * Rendering finishes before any printer command, so a render exception sends nothing. The
     * bitmap is recycled after the last command and cannot be reused.
     */
    public void print(SheetSummary sheet, PrintTemplate template) throws IOException {

        Bitmap bmp = renderBill(sheet, template);
        printer.initPrinter();
        // The top margin comes from this line spacing (twice paddingTop) together with the single
        // line feed that follows.
        printer.setLineSpacing(template.paddingTop * 2);
        printer.lineFeed();
        printer.printBitmap(bmp, 0, bmp.getHeight());
        printer.carriageReturn();
        printer.formFeed();

        bmp.recycle();
    }

    public Bitmap renderBill(SheetSummary sheet, PrintTemplate template) {

        // Paper width is converted from centimetres to pixels at 180 per inch; for example, 8 /
        // 2.54 * 180 = 566.9, which truncates to 566.
        int width = (int) (template.paperWidth / 2.54f * 180);
        int height = contentHeight(sheet, template);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        PrintCanvas pc = new PrintCanvas(new Canvas(bitmap), new Paint());
        //清空画布
        pc.drawRect(Color.WHITE, 0, 0, width, height);

        Typeface textFont, numFont;
        // The custom typeface is used only when one was loaded and the template enables it; text
        // and numeric cells are chosen separately.
        if (customTypeface != null && template.renderTextCustomFont) {
            textFont = customTypeface;
        } else {
            textFont = Typeface.DEFAULT;
        }
        if (customTypeface != null && template.renderNumCustomFont) {
            numFont = customTypeface;
        } else {
            numFont = Typeface.DEFAULT;
        }

        pc.setAntiAlias(template.antiAlias);

        // createColumns returns new columns with null layouts. Template layouts are applied by
        // array position, and surplus entries on either side are ignored. A column left without a
        // layout is dropped by the filter below.
        Column[] cols = createColumns();
        //取模版样式覆盖默认
        if (template.tableColLayouts != null) {
            for (int i = 0, n = Math.min(template.tableColLayouts.length, cols.length); i < n; i++) {
                cols[i].layout = template.tableColLayouts[i];
            }
        }

        ArrayList<Column> cs = new ArrayList<>(cols.length);
        //过滤不显示和宽度为空的列；
        for (Column c : cols) {
            // A column is kept only if it has a layout, is visible and has a positive width.
            if (c.layout != null && c.layout.visible && c.layout.width > 0) {
                cs.add(c);
            }
        }
        //按order和index排序
        Collections.sort(cs, new Comparator<Column>() {
            @Override
            public int compare(Column lhs, Column rhs) {
                // Ties on order fall back to the fixed column index, so columns with order 1 and
                // indexes 5 and 3 print as 3 then 5.
                int ret = FormatUtil.compare(lhs.layout.order, rhs.layout.order);
                if (ret == 0) {
                    ret = FormatUtil.compare(lhs.getIndex(), rhs.getIndex());
                }
                return ret;
            }
        });

        //重新保存在数组
        cols = new Column[cs.size()];
        cs.toArray(cols);
        //重新计算位置
        int[] xs = new int[cols.length + 1];
        // xs holds the column boundaries, with column i spanning xs[i] to xs[i + 1]; start 10 with
        // widths 100 and 50 gives 10, 110, 160.
        xs[0] = template.tableStartX;
        int y = template.tableStartY;

        // ys records the y of every horizontal rule: the table top, the header bottom, each item
        // row's bottom and the totals bottom, which makes item count + 3 entries.
        ArrayList<Integer> ys = new ArrayList<>(sheet.sheetItems.length + 2);
        ys.add(y);
        //表头
        for (int i = 0; i < cols.length; i++) {
            Column c = cols[i];
            xs[i + 1] = xs[i] + c.layout.width;
            // The clip cuts off text at the cell border; each clipRect is paired with restore so
            // the next cell starts unclipped.
            pc.clipRect(xs[i], y, xs[i + 1] - xs[i], template.tableLineHeight);
            // Baseline sits one padding above the row bottom plus the vertical offset: y 100, line
            // height 30, padding 4, offset 0 gives 126.
            int dy = y + template.tableLineHeight - template.tableCellPadding + template.tableCellOffsetVert;
            pc.drawText(c.layout.header, textFont, template.tableFontSize, (xs[i] + xs[i + 1]) / 2, dy, Paint.Align.CENTER);
            pc.restore();
        }
        //记录表头底部线位置
        y += template.tableLineHeight;
        ys.add(y);
        //明细

        for (GoodsItem item : sheet.sheetItems) {

            // Cells follow the column's own alignment; CENTER uses the cell midpoint, RIGHT is
            // inset from the right edge, and anything else is inset from the left edge.
            for (int i = 0; i < cols.length; i++) {
                Column c = cols[i];
                pc.clipRect(xs[i], y, xs[i + 1] - xs[i], template.tableLineHeight);
                int dx;
                switch (c.align) {
                    case CENTER:
                        dx = (xs[i] + xs[i + 1]) / 2;
                        break;
                    case RIGHT:
                        dx = xs[i + 1] - template.tableCellPadding;
                        break;
                    default:
                        dx = xs[i] + template.tableCellPadding;
                        break;
                }
                int dy = y + template.tableLineHeight - template.tableCellPadding + template.tableCellOffsetVert;
                pc.drawText(c.cellText(item), c.numeric ? numFont : textFont, template.tableFontSize, dx, dy, c.align);
                pc.restore();
            }

            y += template.tableLineHeight;
            ys.add(y);
        }
        //合计行
        for (int i = 0; i < cols.length; i++) {
            Column c = cols[i];
            String txt;
            Paint.Align align;

            // The totals are keyed by fixed column index, not by position: index 0 gets the label,
            // 3 the quantity and 5 the amount. Other columns hit continue before any clip, so they
            // need no restore. If column 0 is hidden, no label is drawn.
            switch (c.getIndex()) {
                case 0:
                    txt = "合计";
                    align = Paint.Align.CENTER;
                    break;
                case 3:
                    // Totals take the sheet's redBlue sign, so balQua 12 with redBlue -1 prints as
                    // -12.
                    txt = FormatUtil.formatQty(sheet.balQua.multiply(BigDecimal.valueOf(sheet.redBlue)));
                    align = Paint.Align.RIGHT;
                    break;
                case 5:
                    txt = FormatUtil.formatAmount(sheet.balAmo.multiply(BigDecimal.valueOf(sheet.redBlue)));
                    align = Paint.Align.RIGHT;
                    break;
                default:
                    continue;
            }

            pc.clipRect(xs[i], y, xs[i + 1] - xs[i], template.tableLineHeight);
            int dx;
            switch (align) {
                case CENTER:
                    dx = (xs[i] + xs[i + 1]) / 2;
                    break;
                case RIGHT:
                    dx = xs[i + 1] - template.tableCellPadding;
                    break;
                default:
                    dx = xs[i] + template.tableCellPadding;
                    break;
            }
            int dy = y + template.tableLineHeight - template.tableCellPadding + template.tableCellOffsetVert;
            pc.drawText(txt, c.numeric ? numFont : textFont, template.tableFontSize, dx, dy, align);
            pc.restore();
        }
        y += template.tableLineHeight;
        ys.add(y);

        //画表格线
        boolean lastAntialiasing = pc.isAntiAlias();
        // Grid lines are drawn without anti-aliasing (drawLine also forces it off on the shared
        // paint). The saved setting is put back afterwards so later text uses the template's
        // choice.
        pc.setAntiAlias(false);

        int fromX = xs[0];
        int toX = xs[xs.length - 1];
        //横线
        for (int _y : ys) {
            // Every horizontal rule spans from the first to the last column boundary.
            pc.drawLine(Color.BLACK, fromX, _y, toX, _y);
        }
        //竖线
        int fromY = ys.get(0);
        int toY = ys.get(ys.size() - 1);
        // Vertical rules run at every boundary, both outer edges included, from the table top to
        // the bottom of the totals row.
        for (int x : xs) {
            pc.drawLine(Color.BLACK, x, fromY, x, toY);
        }

        pc.setAntiAlias(lastAntialiasing);

        //表下抬头等
        int tableWidth = xs.length > 0 ? xs[xs.length - 1] - xs[0] : 0;
        // redBlue -1 selects titleInv. The title is drawn with empty text, so only its prefix
        // shows. It is centred over the table when the title's own x is 0.
        if (sheet.redBlue == -1) {
            drawFieldAt(pc, "", textFont, template.tableStartX + tableWidth / 2, y, Paint.Align.CENTER, template.titleInv);
        } else {
            drawFieldAt(pc, "", textFont, template.tableStartX + tableWidth / 2, y, Paint.Align.CENTER, template.title);
        }

        // Each field passes the table bottom; only AFTER_TABLE items are offset by it. dx is 0, so
        // item.x is absolute.
        drawField(pc, sheet.sheetId, textFont, y, Paint.Align.LEFT, template.sheetID);
        drawField(pc, FormatUtil.formatDate(sheet.passDateTime, sheet.passDate), textFont, y, Paint.Align.LEFT, template.passDate);
        drawField(pc, sheet.storeName, textFont, y, Paint.Align.LEFT, template.storeName);
        drawField(pc, sheet.custName, textFont, y, Paint.Align.LEFT, template.custName);
        drawField(pc, sheet.sheetTypeName, textFont, y, Paint.Align.LEFT, template.transName);
        StringBuilder sb = new StringBuilder();
        // A positive lastArrear gets the arrears label; zero or negative gets the balance label.
        // The magnitude is shown unsigned, so -20 prints after "上余：" as 20.
        sb.append(sheet.lastArrear.compareTo(BigDecimal.ZERO) > 0 ? "上欠：" : "上余：")
                .append(FormatUtil.formatAmount(sheet.lastArrear.abs()));
        sb.append(" 本单付：").append(FormatUtil.formatAmount(sheet.payed));
        sb.append(" 本单欠：").append(FormatUtil.formatAmount(sheet.unPay));
        sb.append(sheet.custAmo.compareTo(BigDecimal.ZERO) > 0 ? " 总欠款：" : " 总余额：")
                .append(FormatUtil.formatAmount(sheet.custAmo.abs()));
        drawField(pc, sb.toString(), textFont, y, Paint.Align.LEFT, template.custAcc);
        drawField(pc, sheet.passByName, textFont, y, Paint.Align.LEFT, template.empName);
        // The print time comes from the current clock, and the operator name comes from the
        // AppState singleton at render time.
        drawField(pc, FormatUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm"), textFont, y, Paint.Align.LEFT, template.printDate);
        drawField(pc, AppState.getInstance().operatorName, textFont, y, Paint.Align.LEFT, template.printUserName);
        drawField(pc, sheet.remark, textFont, y, Paint.Align.LEFT, template.sheetRemark);

        //自定义文字输出
        if (template.customItems != null) {
            // Custom items supply empty text, so only their title prefix is printed.
            for (TextItem ci : template.customItems) {
                drawField(pc, "", textFont, y, Paint.Align.LEFT, ci);
            }
        }

        return bitmap;
    }

    private void drawField(PrintCanvas pc, String text, Typeface typeface, int dy, Paint.Align align, TextItem item) {
        drawFieldAt(pc, text, typeface, 0, dy, align, item);
    }

    private void drawFieldAt(PrintCanvas pc, String text, Typeface typeface, int dx, int dy, Paint.Align align, TextItem item) {

        // Null or invisible items draw nothing, and a null title or text counts as empty. An
        // AFTER_TABLE item with y 40 and table bottom 410 lands at 450.
        if (item != null && item.visible) {
            //add title
            text = (String) FormatUtil.defaultIfNull(item.title, "") + (String) FormatUtil.defaultIfNull(text, "");
            int y = item.y;
            if (item.part == TextItem.AFTER_TABLE) {
                y += dy;
            }
            pc.drawText(text, typeface, item.fontSize, item.x + dx, y, align);
        }
    }

    /**
     * Estimates the bitmap height as the lowest visible text item plus paddingBottom, using the
     * same table geometry renderBill draws.
     */
    private int contentHeight(SheetSummary sheet, PrintTemplate template) {

        int height = 0;

        ArrayList<Integer> ys = new ArrayList<>();

        // The +2 covers the header and totals rows; start 200, 5 items and line height 30 give 200
        // + 7 * 30 = 410, the y renderBill reaches after the totals row.
        int tableHeight = template.tableStartY + (sheet.sheetItems.length + 2) * template.tableLineHeight;

        // Both title and titleInv are measured whatever redBlue is, so the height covers whichever
        // one gets printed.
        for (TextItem item : new TextItem[]{template.title,
                template.titleInv,
                template.sheetID,
                template.passDate,
                template.storeName,
                template.custName,
                template.transName,
                template.custAcc,
                template.empName,
                template.printDate,
                template.printUserName,
                template.sheetRemark
        }) {
            if (item == null || !item.visible) {
                continue;
            }
            ys.add(item.part == TextItem.BEFORE_TABLE ? item.y
                    : item.y + tableHeight);
        }
        if (template.customItems != null) {
            for (TextItem item : template.customItems) {
                if (item == null || !item.visible) {
                    continue;
                }
                ys.add(item.part == TextItem.BEFORE_TABLE ? item.y
                        : item.y + tableHeight);
            }
        }

        // With no visible items the height is just paddingBottom.
        for (int y : ys) {
            height = Math.max(y, height);
        }

        return height + template.paddingBottom;
    }

    /**
     * Stays null until loadCustomFont succeeds, and is shared by every later render.
     */
    private Typeface customTypeface;

    /**
     * Returns true only when the font file exists and loads. A load exception is printed, not
     * thrown, and any failure keeps the previous typeface. Resolving the path also creates the
     * font folder if it is absent.
     */
    public boolean loadCustomFont(String fontName) {
        Typeface tf = null;

        File fontFile = PrinterConnection.fontFile(fontName);
        if (fontFile.exists()) {
            try {
                tf = Typeface.createFromFile(fontFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (tf != null) {
            customTypeface = tf;
            return true;
        }

        return false;
    }

    /**
     * Builds the eight default columns with fixed indexes 0 to 7; the totals row refers to indexes
     * 0, 3 and 5. New instances are made on each call, so layouts assigned during one render do
     * not carry over.
     */
    public static Column[] createColumns() {

        return new Column[]{
                new Column(0, "商品编号", false, Paint.Align.LEFT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return item.goodsId;
                    }
                },
                new Column(1, "品名规格", false, Paint.Align.LEFT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return item.goodsName;
                    }
                },
                new Column(2, "单位", false, Paint.Align.CENTER) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return item.unit;
                    }
                },
                new Column(3, "数量", true, Paint.Align.RIGHT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return FormatUtil.formatQty(item.balQua.multiply(BigDecimal.valueOf(item.redBlue)));
                    }
                },
                new Column(4, "单价", true, Paint.Align.RIGHT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return FormatUtil.formatPrice(item.salPrice);
                    }
                },
                new Column(5, "金额", true, Paint.Align.RIGHT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return FormatUtil.formatAmount(item.balAmo.multiply(BigDecimal.valueOf(item.redBlue)));
                    }
                },
                new Column(6, "折扣", true, Paint.Align.RIGHT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return FormatUtil.formatDiscount(item.discount);
                    }
                },
                new Column(7, "备注", false, Paint.Align.LEFT) {
                    @Override
                    public String cellText(GoodsItem item) {
                        return item.remark;
                    }
                }
        };
    }

    /**
     * A table column. Subclasses turn a goods item into cell text, and layout is assigned per
     * render from the template.
     */
    public static abstract class Column {

        /**
         * Fixed identity of the column, kept through reordering; used to break sort ties and to
         * pick totals.
         */
        private int index;
        public String header;
        public Paint.Align align;
        public boolean numeric;
        public ColumnLayout layout;

        public Column(int index, String header, boolean numeric, Paint.Align align) {
            this.index = index;
            this.header = header;
            this.numeric = numeric;
            this.align = align;
        }

        public abstract String cellText(GoodsItem item);

        public int getIndex() {
            return index;
        }

    }

}
