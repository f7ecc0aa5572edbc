// Adapter: ProGuard name com.a.a.f used by the decompiled code for Gson's Gson; hands on to com.google.gson.Gson.
package com.a.a;

public class f {
    final com.google.gson.Gson gson;

    public f() { this(new com.google.gson.Gson()); }

    f(com.google.gson.Gson gson) { this.gson = gson; }

    public String a(Object src) { return gson.toJson(src); }

    public <T> T a(String json, Class<T> cls) { return gson.fromJson(json, cls); }
}
