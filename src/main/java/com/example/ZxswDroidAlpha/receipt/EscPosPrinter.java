/*
 * Turns text and layout requests into printer command bytes written straight to a caller-supplied
 * OutputStream. Most methods write one command and return this, so calls can be chained.
 * printTextAt combines measureWidth, PrintUtil.alignX, an absolute-position command, a size
 * command and the encoded text. charWidth is the state that measuring relies on, so it must be set
 * before text is positioned.
 */
package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;
import android.util.Log;

import com.example.ZxswDroidAlpha.print.PrintUtil;
import com.example.ZxswDroidAlpha.print.TextSize;

import java.io.IOException;
import java.io.OutputStream;

public class EscPosPrinter {
    private static final String TAG = EscPosPrinter.class.getName();

    private static final byte[] ESC_INIT = {0x1B, '@'};
    private static final byte[] ESC_ABSOLUTE_POS = {0x1B, '$', 0, 0};
    private static final byte[] GS_CHAR_SIZE = {0x1D, '!', 0};
    private static final byte[] LINE_FEED = {0x0A};

    private String charset;

    private OutputStream out;

    // 单个字符宽度，单位为像素
    private int charWidth;

    // 纸宽，单位为像素
    private int paperWidth;

    /**
     * Defaults to the gb2312 encoding; both constructors start charWidth at 12 pixels.
     */
    public EscPosPrinter(OutputStream out) {
        this(out, "gb2312");
    }

    public EscPosPrinter(OutputStream out, String charset) {
        this.out = out;
        this.charset = charset;
        charWidth = 12;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCharWidth(int cw) {
        charWidth = cw;
    }

    public void setPaperWidth(int pw) {
        paperWidth = pw;
    }

    public EscPosPrinter initialize() throws IOException {
        this.out.write(ESC_INIT);
        return this;
    }

    public EscPosPrinter setAbsolutePosition(int x) throws IOException {
        // The prefix is cloned so the shared static array is never changed; PrintUtil.putShort
        // fills in the position from index 2, and a negative x is clamped to 0.
        final byte[] bs = ESC_ABSOLUTE_POS.clone();
        PrintUtil.putShort(bs, 2, x >= 0 ? x : 0);
        this.out.write(bs);
        return this;
    }

    public EscPosPrinter setFontSize(TextSize size) throws IOException {
        final byte[] bs = GS_CHAR_SIZE.clone();
        bs[2] = (byte) size.getCode();
        this.out.write(bs);
        return this;
    }

    public void writeRaw(byte[] bytes) throws IOException {
        this.out.write(bytes);
    }

    public EscPosPrinter writeText(String text, TextSize size) throws IOException {
        // Every text write sends the size command again first, so each piece of text carries its
        // own size.
        setFontSize(size);
        this.out.write(text.getBytes(this.charset));
        return this;
    }

    public EscPosPrinter newLine() throws IOException {
        this.out.write(LINE_FEED);
        return this;
    }

    public EscPosPrinter printTextAt(String text, int x, TextSize size, Align align) throws IOException {

        int w = measureWidth(text, size);

        // alignX gets the template anchor, the measured width and the alignment, and its result is
        // the column the text starts at.
        int x2 = PrintUtil.alignX(x, w, align);
        setAbsolutePosition(x2);
        Log.d(TAG, "text" + text + " x:" + x + " x2" + x2);

        return writeText(text, size);
    }

    public int measureWidth(String text, TextSize size) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            // Each character's PrintUtil.charWidth weight is scaled by charWidth, so with 12
            // pixels a weight of 1 adds 12. A string of total weight 10 measures 120, or 240 when
            // the size code has the DoubleWidth bit set.
            width += PrintUtil.charWidth(ch) * charWidth;
        }
        if ((size.getCode() & TextSize.DoubleWidth.getCode()) != 0)
            return width * 2;
        return width;
    }


}
