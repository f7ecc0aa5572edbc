/*
 * Static helpers for byte packing, text alignment and width-based truncation, where non-ASCII
 * characters count as two cells.
 */
package com.example.ZxswDroidAlpha.print;

import android.graphics.Paint;

public class PrintUtil {
    public static void putShort(byte[] bytes, int s, int v) {
        // Writes the low byte first: v = 300 gives 44 then 1.
        bytes[s] = (byte) ((v) % 256);
        bytes[s + 1] = (byte) ((v / 256) % 256);
    }

    public static int alignX(int x, int width, Paint.Align align) {

        switch (align) {
            case CENTER:
                x -= width / 2;
                break;
            case RIGHT:
                x -= width;
                break;
        }
        return x;
    }

    public static int charWidth(char ch) {
        // Control characters count 0, ASCII counts 1, and anything else counts 2.
        return ch < ' ' ? 0 : ch < 0x80 ? 1 : 2;
    }

    /**
     * Cuts before the first character that would push the total width past length: "ab中" with
     * length 3 reaches width 4 at index 2 and returns "ab".
     */
    public static String truncate(String s, int length) {
        for (int i = 0, w = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
            if (w > length) {
                s = s.substring(0, i);
                break;
            }
        }
        return s;
    }
}
