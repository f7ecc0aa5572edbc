// Adapter: ProGuard name com.a.a.q used by the decompiled code for Gson's JsonParser; hands on to com.google.gson.JsonParser.
package com.a.a;

public class q {
    public l a(String json) { return l.wrap(com.google.gson.JsonParser.parseString(json)); }
}
