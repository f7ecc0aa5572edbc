// Adapter: ProGuard name com.a.a.o used by the decompiled code for Gson's JsonObject; hands on to com.google.gson.JsonObject.
package com.a.a;

import com.google.gson.JsonObject;

public class o extends l {
    o(JsonObject obj) { super(obj); }

    public l b(String key) { return wrap(((JsonObject) element).get(key)); }

    public i c(String key) { return (i) wrap(((JsonObject) element).getAsJsonArray(key)); }

    public boolean a(String key) { return ((JsonObject) element).has(key); }
}
