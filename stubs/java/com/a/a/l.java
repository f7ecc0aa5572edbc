// Adapter: ProGuard name com.a.a.l used by the decompiled code for Gson's JsonElement; hands on to com.google.gson.JsonElement.
package com.a.a;

import com.google.gson.JsonElement;

public class l {
    final JsonElement element;

    l(JsonElement element) { this.element = element; }

    static l wrap(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonObject()) return new o(e.getAsJsonObject());
        if (e.isJsonArray()) return new i(e.getAsJsonArray());
        return new l(e);
    }

    public String c() { return element.getAsString(); }

    public int f() { return element.getAsInt(); }

    public boolean g() { return element.getAsBoolean(); }

    public boolean i() { return element.isJsonObject(); }

    public boolean k() { return element.isJsonNull(); }

    public o l() { return new o(element.getAsJsonObject()); }
}
