// Adapter: ProGuard name com.a.a.i used by the decompiled code for Gson's JsonArray; hands on to com.google.gson.JsonArray.
package com.a.a;

import com.google.gson.JsonArray;

public class i extends l {
    i(JsonArray array) { super(array); }

    public int a() { return ((JsonArray) element).size(); }

    public l a(int index) { return wrap(((JsonArray) element).get(index)); }
}
