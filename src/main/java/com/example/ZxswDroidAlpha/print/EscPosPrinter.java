/*
 * Writes ESC/POS command bytes to an output stream, and each call returns the printer so calls can
 * be chained. Fixed commands are written straight from shared byte templates, while commands that
 * take a parameter clone a template and patch their argument bytes. printBitmap turns an Android
 * bitmap into dark and light dots and slices it into bands 24 rows high. For each band it sends an
 * absolute position, a bitmap header and only the span of columns that holds dark dots. The stream
 * is never flushed or closed here.
 */
package com.example.ZxswDroidAlpha.print;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class EscPosPrinter {
    @SuppressWarnings("unused")
    private static final String TAG = EscPosPrinter.class.getName();

    /**
     * These are shared templates. Methods that fill in parameters clone them first, so these
     * arrays must never be written to directly.
     */
    private static final byte[]                                                                 // 控制指令：
            TAB = new byte[] {9},                                                               // 横向定位键
            LF = new byte[] {10},                                                               // 打印并换行
            CR = new byte[] {13},                                                               // 打印回车
            FF = new byte[] {12},                                                               // 换页
            INIT = new byte[] {27, 64},                                                         // 设置默认值
            POS_ABS = new byte[] {27, 36, 0, 0},                                                // 设置绝对位置。*2
            BITMAP_HEADER = new byte[] {27, 42, 39, 0, 0},    // 打印位图。*5
            LINE_SPACING = new byte[] {27, 43, 0},                                              // 设置行间距
            UNDERLINE_ON = new byte[] {28, 45, 1}, UNDERLINE_OFF = new byte[] {28, 45, 0},      // 下划线
            INVERT_ON = new byte[] {29, 66, 1}, INVERT_OFF = new byte[] {29, 66, 0},            // 反显
            BOLD_ON = new byte[] {27, 69, 1}, BOLD_OFF = new byte[] {27, 69, 0};                // 加粗

    private OutputStream out;
    private String charset;

    public EscPosPrinter(OutputStream out) {
        this(out, "gb2312");
    }

    public EscPosPrinter(OutputStream out, String charset) {
        this.out = out;
        this.charset = charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public EscPosPrinter lineFeed() throws IOException {
        out.write(LF);
        return this;
    }

    public EscPosPrinter carriageReturn() throws IOException {
        out.write(CR);
        return this;
    }

    public EscPosPrinter formFeed() throws IOException {
        out.write(FF);
        return this;
    }

    public EscPosPrinter initPrinter() throws IOException {
        out.write(INIT);
        return this;
    }

    public EscPosPrinter setLineSpacing(int spacing) throws IOException {
        byte[] data = LINE_SPACING.clone();
        // Only the low 8 bits are sent, so a spacing of 300 goes out as 44.
        data[2] = (byte)(spacing & 0xFF);
        out.write(data);
        return this;
    }

    public EscPosPrinter setAbsolutePosition(int pos) throws IOException {
        byte[] data = POS_ABS.clone();
        // The position fills bytes 2 and 3, low byte first.
        writeShort(data, 2, pos);
        out.write(data);
        return this;
    }

    /**
     * Stores value as two bytes, low byte first, wrapping above 65535: 300 becomes 44 then 1.
     */
    private void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value % 256);
        data[offset + 1] = (byte) (value / 256 % 256);
    }

    public EscPosPrinter printBitmap(Bitmap bitmap, int viewportWidth, int viewportHeight) throws IOException {
        byte[] data = BITMAP_HEADER.clone();
        // The header is patched in place and reused for every band; bytes 3 and 4 receive each
        // band's width below.
        data[2] = 32 + 7;

        boolean[] mono = toMonoPixels(bitmap, viewportWidth, viewportHeight);
        // Columns come from the bitmap width, and mono holds viewportHeight rows, so the bitmap
        // must be at least that tall.
        int printWidth = bitmap.getWidth();

        // Three bytes per column, one for each 8-row slice of the 24-row band, laid out column
        // after column.
        byte[] bits = new byte[printWidth * 3];

        for (int line = 0; line < viewportHeight; line += 24) {
            int start = -1, end = -1;
            // start and end track the first and last column whose 24 dots include a dark one;
            // fully light columns at either edge are not sent.
            for (int x = 0, pos = 0; x < printWidth; ++x) {
                int not0 = 0;
                for (int y = 0; y < 3; ++y) {
                    byte b = packByte(mono, printWidth, viewportHeight, x, line + y * 8);
                    bits[pos++] = b;
                    not0 |= b;
                }
                if (not0 != 0) {
                    if (start < 0) {
                        end = start = x;
                    } else {
                        end = x;
                    }
                }
            }

            // A band with no dark dot sends only the line spacing and the feed below.
            if (start >= 0) {
                setAbsolutePosition(start / 3); // ESC $
                // Rounding start down to a multiple of 3 matches the position just sent. For
                // example, start 10 sends 3 and becomes 9, and with end 20 the band is 12 columns,
                // written as 36 bytes from offset 27.
                start -= start % 3; // 对齐到3的倍数
                int lineWidth = end - start + 1;
                writeShort(data, 3, lineWidth); // ESC *

                out.write(data);
                out.write(bits, start * 3, lineWidth * 3);
                carriageReturn();
            }
            // Spacing is re-sent for every band, so any spacing set before this call applies only
            // to feeds issued earlier.
            setLineSpacing(48); // ESC +
            lineFeed();
        }

        return this;
    }

    /**
     * Each row is read into a reusable buffer, reduced to luminance and marked dark when it is at
     * or below the threshold. Alpha is masked out, so a transparent pixel counts by its colour
     * bits alone.
     */
    private boolean[] toMonoPixels(Bitmap bitmap, int viewportWidth, int viewportHeight) {
        int printWidth = bitmap.getWidth();
        boolean[] mono = new boolean[printWidth * viewportHeight];
        int[] line = new int[printWidth];
        for (int y = 0; y < viewportHeight; ++y) {
            bitmap.getPixels(line, 0, printWidth, 0, y, printWidth, 1);
            for (int x = 0; x < printWidth; ++x) {
                // The blue, red and green weights 7472, 19595 and 38469 add up to 65536, so after
                // the shift by 16 pure white gives 255 and pure black gives 0.
                int n = line[x];
                // 亮度，16位定点系数
                int lum = ((n & 0x0000FF) * 7472 +
                        ((n & 0xFF0000) >> 16) * 19595 +
                        ((n & 0x00FF00) >> 8) * 38469) >> 16;

                // The threshold is 95: a grey of 95 prints as a dot and a grey of 96 does not.
                mono[y * printWidth + x] = lum <= 190 / 2;
            }
        }
        return mono;
    }

    /**
     * Packs 8 vertical pixels starting at row y into one byte, with the top row in bit 7. Rows at
     * or past viewportHeight stay 0, which pads the last band.
     */
    private byte packByte(boolean[] mono, int printWidth, int viewportHeight, int x, int y) {
        int v = 0;
        for (int i = 7; i >= 0 && y < viewportHeight; --i, ++y) {
            if (mono[y * printWidth + x]) {
                v |= 1 << i;
            }
        }
        return (byte)v;
    }
}
