/*
 * A Gson adapter that writes Paint.Align as a small integer and reads it back, so template JSON
 * stores alignments as 0, 1 or 2 instead of enum names. Both directions use the private switch
 * tables below, which must be kept in step with each other.
 */
package com.example.ZxswDroidAlpha.receipt;

import android.graphics.Paint.Align;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PaintAlignAdapter implements JsonDeserializer<Align>, JsonSerializer<Align> {

    @Override
    public JsonElement serialize(final Align src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(alignToCode(src));
    }

    @Override
    public Align deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        return codeToAlign(json.getAsInt());
    }

    private static int alignToCode(Align align) {
        switch (align) {
            case LEFT:
                return 0;
            case CENTER:
                return 1;
            case RIGHT:
                return 2;
        }
        // Reached only if no case matched, since all three Align constants return above.
        return -1;
    }

    private static Align codeToAlign(int code) {
        switch (code) {
            case 0:
                return Align.LEFT;
            case 1:
                return Align.CENTER;
            case 2:
                return Align.RIGHT;
        }
        // Any code other than 0, 1 or 2 deserializes to a null alignment instead of failing.
        return null;
    }

}
