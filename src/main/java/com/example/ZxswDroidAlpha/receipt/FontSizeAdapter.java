/*
 * A Gson adapter that stores a TextSize as the integer from getCode and rebuilds it through
 * TextSize.fromCode, so layout JSON holds numbers for font sizes; ReceiptLayout.createGson
 * registers it for both writing and parsing.
 */
package com.example.ZxswDroidAlpha.receipt;

import com.example.ZxswDroidAlpha.print.TextSize;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FontSizeAdapter implements JsonDeserializer<TextSize>, JsonSerializer<TextSize> {

    @Override
    public JsonElement serialize(final TextSize src, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(src.getCode());
    }

    @Override
    public TextSize deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        return TextSize.fromCode(json.getAsInt());
    }

}
