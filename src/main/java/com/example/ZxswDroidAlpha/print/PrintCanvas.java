/*
 * Wraps a Canvas and a single shared Paint for bill drawing. Each draw call sets color, typeface,
 * size and alignment on the paint before using it, so calls never inherit each other's text style.
 * Clipping is handled as one save per clip/restore pair.
 */
package com.example.ZxswDroidAlpha.print;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

public class PrintCanvas {

    public Canvas canvas;
    public Paint paint;

    /**
     * -1 means no saved state is pending; otherwise it holds the count that restore returns to.
     */
    private int saveCount;

    public PrintCanvas(Canvas canvas, Paint paint) {
        this.canvas = canvas;
        this.paint = paint;

        this.saveCount = -1;
    }

    /**
     * Null or empty text is skipped; a null typeface falls back to the default.
     */
    public void drawText(String text, Typeface face, float fontSize, int x, int y, Paint.Align align) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        paint.setColor(Color.BLACK);
        paint.setTypeface(face == null ? Typeface.DEFAULT : face);
        paint.setTextSize(fontSize);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }

    public void drawRect(int color, int x, int y, int width, int height) {
        paint.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Only the first clip after a restore saves the canvas. Further clips before restore intersect
     * with the current clip, and one restore undoes them all.
     */
    public void clipRect(int x, int y, int width, int height) {
        if (saveCount < 0) {
            saveCount = canvas.save();
        }
        canvas.clipRect(x, y, x + width, y + height);
    }

    /**
     * Safe to call without a prior clip; it then only resets the marker.
     */
    public void restore() {
        if (saveCount > -1) {
            canvas.restoreToCount(saveCount);
        }
        saveCount = -1;
    }

    public void drawLine(int color, int x1, int y1, int x2, int y2) {
        paint.setColor(color);
        // Leaves anti-aliasing off on the shared paint; callers that need it back must reset it.
        paint.setAntiAlias(false);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void setAntiAlias(boolean v) {
        paint.setAntiAlias(v);
    }

    public boolean isAntiAlias() {
        return paint.isAntiAlias();
    }
}
