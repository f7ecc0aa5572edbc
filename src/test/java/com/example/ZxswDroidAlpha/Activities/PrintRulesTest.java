/*
 * Checks the bytes and drawing commands the print code produces for the sales sheet that the base
 * class's server calls load. The `ticket` helper runs `ExTicketStore` against a connection whose
 * stream is an in-memory buffer. The `at` helper builds the exact position, size and text bytes
 * that must appear, so assertions look for those byte runs with `indexOf`. Bitmap output is
 * compared byte for byte with a hand-built band. The renderer tests read back the lines and texts
 * drawn on the most recent bitmap canvas through the `LastCanvas` shadow registered in `@Config`.
 */
package com.example.ZxswDroidAlpha.Activities;

import static com.example.ZxswDroidAlpha.Activities.PrintJobsTest.exSheet;
import static com.example.ZxswDroidAlpha.Activities.PrintJobsTest.indexOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.example.ZxswDroidAlpha.Activities.printing.ExTicketStore;
import com.example.ZxswDroidAlpha.StandInTest;
import com.example.ZxswDroidAlpha.data.SheetDetail;
import com.example.ZxswDroidAlpha.data.SheetSummary;
import com.example.ZxswDroidAlpha.print.BillPrinter;
import com.example.ZxswDroidAlpha.print.EscPosPrinter;
import com.example.ZxswDroidAlpha.print.PrintSheet;
import com.example.ZxswDroidAlpha.print.PrintTemplate;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;
import com.example.ZxswDroidAlpha.print.SheetRenderer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the renderers and the ESC/POS writers the print jobs (J30) rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintRulesTest.LastCanvas.class)
public class PrintRulesTest extends StandInTest {

    /** The loaded sheet of the EX screen: 华联商行, 2+1 纯棉衬衫 at 120. */
    private SheetSummary sheet() throws Exception {
        // `loginBehindCheck` runs before the call, and the sheet is parsed from the reply's
        // "sheet" object, so each test gets a freshly fetched copy that it may change.
        loginBehindCheck();
        return SheetSummary.parseFromJson(call("ExSheet", "sheetID", exSheet()).getJSONObject("sheet"));
    }

    /**
     * Encodes s as a ticket and returns every byte written. The connection opens and closes
     * nothing and only hands out the buffer, so the result is exactly what `printTicket` wrote.
     * The charset goes in through `PrinterConfig`; an empty string takes the default that the
     * first test checks.
     */
    private static byte[] ticket(SheetSummary s, String charset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrinterConfig cfg = new PrinterConfig();
        cfg.charset = charset;
        ExTicketStore store = new ExTicketStore();
        store.setData(s);
        store.resetTicket();
        store.printTicket(new PrinterConnection() {
            public void connect() {}
            public OutputStream getOutputStream() { return out; }
            public void close() {}
        }, cfg);
        return out.toByteArray();
    }

    /**
     * Returns a followed by b: `copyOf` pads a with zeros to the full length, and `arraycopy` then
     * overwrites that tail with b.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Builds the bytes expected for one placed text: ESC $ with x split into a low and a high
     * byte, GS ! with the size byte, then the text encoded in charset. For x = 294 the position
     * bytes are 38 and 1, since 294 = 1 * 256 + 38.
     */
    private static byte[] at(int x, int size, String text, String charset) throws Exception {
        return concat(new byte[]{27, '$', (byte) (x % 256), (byte) (x / 256), 29, '!', (byte) size}, text.getBytes(charset));
    }

    /** Text size and alignment: centred, right-aligned and column text start where their width puts them. */
    @Test
    public void ticketSizeAlignmentColumnsCharset() throws Exception {
        SheetSummary s = sheet();
        s.sheetItems[0].goodsName = "长袖纯棉免烫修身商务衬衫男款";
        byte[] t = ticket(s, "");
        // The ticket opens with ESC @ at offset 0, before any text or position command.
        assertEquals(0, indexOf(t, new byte[]{27, '@'}, 0));
        // 10 columns of 12 dots, doubled: centred on 414 starts at 294.
        assertTrue(indexOf(t, at(294, 17, "销  售  单", "gb2312"), 0) > 0);
        // 14 columns, doubled, right-aligned on 828.
        assertTrue(indexOf(t, at(828 - 336, 17, "总金额：360.00", "gb2312"), 0) > 0);
        // Column 2 starts at 14 x 12; its header is centred in its 24 columns.
        assertTrue(indexOf(t, at(168 + 144 - 48, 0, "品名规格", "gb2312"), 0) > 0);
        // A goods name is cut to its column's 24 print columns, centred on its position.
        assertTrue(indexOf(t, at(168 + 144 - 144, 0, "长袖纯棉免烫修身商务衬衫", "gb2312"), 0) > 0);
        // The cut drops the rest of the name, so its last character, 男, appears nowhere in the
        // ticket bytes.
        assertEquals(-1, indexOf(t, "男".getBytes("gb2312"), 0));
        // The printer's charset encodes the text; none configured means gb2312.
        assertTrue(indexOf(t, "华联商行".getBytes("gb2312"), 0) > 0);
        // With UTF-8 configured, the shop name appears in UTF-8 bytes and its gb2312 form is
        // absent, so text is encoded only by the configured charset.
        byte[] u = ticket(s, "UTF-8");
        assertTrue(indexOf(u, "华联商行".getBytes("UTF-8"), 0) > 0);
        assertEquals(-1, indexOf(u, "华联商行".getBytes("gb2312"), 0));
    }

    /** Bitmap rows: 24-dot bands, only the inked span sent from a multiple of 3, blank bands only feed. */
    @Test
    public void bitmapBands() throws Exception {
        // A 30 x 48 bitmap makes two 24-dot bands, and all three black dots lie in band 0 at x 10
        // and x 20. The inked span 10..20 is sent from 9, the multiple of 3 at or below 10, so 12
        // columns (9..20) go out.
        Bitmap b = Bitmap.createBitmap(30, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(10, 0, Color.BLACK);
        b.setPixel(20, 2, Color.BLACK);
        b.setPixel(20, 23, Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EscPosPrinter(out).printBitmap(b, 0, 48);
        // Each column takes three bytes, with the top dot in the high bit. Column 1 (x 10) has row
        // 0 as 0x80 in byte 3. Column 11 (x 20) has row 2 as 0x20 in its first byte and row 23 as
        // 0x01 in its third.
        byte[] band = new byte[12 * 3];
        band[3] = (byte) 0x80;
        band[11 * 3] = 0x20;
        band[11 * 3 + 2] = 0x01;
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        // The ESC * header carries the column count 12 as a low and a high byte, matching the 36
        // band bytes that follow.
        want.write(new byte[]{27, '$', 3, 0, 27, '*', 39, 12, 0});
        want.write(band);
        // Band 0 is followed by CR and the feed sequence; band 1 has no ink, so only the same feed
        // sequence is written for it.
        want.write(new byte[]{13, 27, '+', 48, 10, 27, '+', 48, 10});
        assertArrayEquals(want.toByteArray(), out.toByteArray());
    }

    /** Keeps the draw log of the last canvas made on a bitmap (the renderers draw on their own canvas). */
    @Implements(Canvas.class)
    public static class LastCanvas extends ShadowLegacyCanvas {
        /**
         * Static and overwritten by every canvas built on a bitmap, so a test must read it right
         * after the render it checks, before anything else creates a canvas.
         */
        static LastCanvas last;

        @Implementation
        @Override
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            // Besides the shadow's own constructor, `invokeConstructor` runs `Canvas`'s bitmap
            // constructor on `realCanvas`, so the canvas is also set up as the real class would do
            // it.
            Shadow.invokeConstructor(Canvas.class, realCanvas, ReflectionHelpers.ClassParameter.from(Bitmap.class, bitmap));
            last = this;
        }

        /** x of the vertical grid lines, or y of the horizontal ones. */
        List<Integer> rules(boolean vertical) {
            List<Integer> r = new ArrayList<Integer>();
            for (int i = 0; i < getLinePaintHistoryCount(); i++) {
                LinePaintHistoryEvent l = getDrawnLine(i);
                // A line counts as vertical when startX equals stopX and as horizontal when startY
                // equals stopY. The result keeps drawing order and truncates the coordinate to
                // int.
                if (vertical ? l.startX == l.stopX : l.startY == l.stopY) r.add((int) (vertical ? l.startX : l.startY));
            }
            return r;
        }

        /** The drawn texts in order, each as "text@x,y". */
        List<String> texts() {
            List<String> r = new ArrayList<String>();
            for (int i = 0; i < getTextHistoryCount(); i++)
                r.add(getDrawnTextEvent(i).text + "@" + (int) getDrawnTextEvent(i).x + "," + (int) getDrawnTextEvent(i).y);
            return r;
        }
    }

    /** Column layout: hidden columns drop out, order moves a column, the layout's header is printed. */
    @Test
    public void billColumnLayout() throws Exception {
        SheetSummary s = sheet();
        PrintTemplate t = PrintTemplate.getDefault();
        new BillPrinter(null).renderBill(s, t);
        // Eight columns give nine vertical rules, and each gap is a column width; for example,
        // column 2 is 560 - 480 = 80 wide. The first header is centred in its column: 10 + 170 / 2
        // = 95.
        assertEquals(Arrays.asList(10, 180, 480, 560, 655, 785, 955, 1035, 1295), LastCanvas.last.rules(true));
        // header baseline: 130 + 40 - 3 - 5
        assertEquals("商品编号@95,162", LastCanvas.last.texts().get(0));
        t.tableColLayouts[7].visible = false;
        t.tableColLayouts[2].order = -1;
        t.tableColLayouts[0].header = "款号";
        new BillPrinter(null).renderBill(s, t);
        // With column 7 (260 wide) hidden and column 2 ordered first, the rules run 10, 10 + 80,
        // then column 0's 170 and column 1's 300 as before, ending at 1035. Headers centre again:
        // 单位 at 10 + 80 / 2 = 50 and 款号 at 90 + 170 / 2 = 175.
        assertEquals(Arrays.asList(10, 90, 260, 560, 655, 785, 955, 1035), LastCanvas.last.rules(true));
        assertEquals(Arrays.asList("单位@50,162", "款号@175,162"), LastCanvas.last.texts().subList(0, 2));
    }

    /** Detail grid: a size-name row before each new size group, one row per colour, then totals. */
    @Test
    public void detailSizeGroupRows() throws Exception {
        loginBehindCheck();
        String id = exSheet();
        // Adds a second goods line to the EX sheet and fills two colour rows for it, 黑 and 卡其, so
        // the detail has two size groups.
        int line = call("ExSheet/CreateNewSheetItem", "sheetID", id, "goodsID", "G002").getJSONObject("sheetItem").getInt("id");
        call("ExSheet/UpdateItems", "sheetID", id, "id", Integer.toString(line), "items",
                "[{\"colorOrSize\":\"黑\",\"cs\":[{\"cs\":1,\"qua\":1}]},{\"colorOrSize\":\"卡其\",\"cs\":[{\"cs\":3,\"qua\":2}]}]");
        SheetDetail d = SheetDetail.parseFromJson(call("ExSheet/QuerySheetDetail", "sheetID", id).getJSONObject("sheet"));
        PrintSheet t = PrintSheet.getDefault();
        Bitmap b = new SheetRenderer(null).renderSheet(d, t);
        // top, header, sizes of group 1, 白, sizes of group 2, 黑, 卡其, totals
        List<Integer> rows = new ArrayList<Integer>();
        // Eight horizontal rules, starting at `tableStartY` and spaced one `tableLineHeight`
        // apart, match the eight rows listed above; the bitmap must reach below the last one.
        for (int i = 0; i < 8; i++) rows.add(t.tableStartY + i * t.tableLineHeight);
        assertEquals(rows, LastCanvas.last.rules(false));
        assertTrue(b.getHeight() > rows.get(7));
        String texts = LastCanvas.last.texts().toString();
        // XL and 32 come from the size-name rows of the two groups, and 卡其 from the new line's
        // colour row.
        assertTrue(texts.contains("XL@") && texts.contains("32@") && texts.contains("卡其@"));
    }
}
