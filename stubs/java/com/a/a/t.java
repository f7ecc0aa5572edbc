// Adapter: ProGuard name com.a.a.t used by the decompiled code for Gson's JsonSerializer; bridged to com.google.gson.JsonSerializer by com.a.a.g.
package com.a.a;

import java.lang.reflect.Type;

public interface t<T> {
    l a(T src, Type typeOfSrc, s context);
}
