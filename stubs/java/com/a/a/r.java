// Adapter: ProGuard name com.a.a.r used by the decompiled code for Gson's JsonPrimitive; hands on to com.google.gson.JsonPrimitive.
package com.a.a;

public class r extends l {
    public r(Number value) { super(new com.google.gson.JsonPrimitive(value)); }
}
