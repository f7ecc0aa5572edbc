/*
 * A text style holding a color and an alignment, parsed from a Gson JsonObject; a null field means
 * that part was not given.
 */
package com.example.ZxswDroidAlpha.data;

import android.graphics.Paint;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TextStyle {
    public Integer foreColor;
    public Paint.Align align;

    /**
     * 1 maps to CENTER and 2 to RIGHT; any other code, including 0 or a negative number, maps to
     * LEFT, and null clears the alignment.
     */
    public void setAlign(Integer alignCode) {
        if (alignCode == null) {
            align = null;
            return;
        }

        switch (alignCode) {
            case 1:
                this.align = Paint.Align.CENTER;
                break;
            case 2:
                this.align = Paint.Align.RIGHT;
                break;
            default:
                this.align = Paint.Align.LEFT;
                break;
        }
    }

    public static TextStyle parse(JsonObject json) {
        if (json == null || json.isJsonNull()) return null;

        TextStyle ret = new TextStyle();

        // json.get returns null for an absent key, so both foreColor and textAlign must exist,
        // though either may be JSON null.
        JsonElement fc = json.get("foreColor");
        if (!fc.isJsonNull()) ret.foreColor = fc.getAsInt();

        JsonElement ta = json.get("textAlign");
        if (!ta.isJsonNull())
            ret.setAlign(ta.getAsInt());

        return ret;
    }
}
