// Adapter: ProGuard name com.a.a.k used by the decompiled code for Gson's JsonDeserializer; bridged to com.google.gson.JsonDeserializer by com.a.a.g.
package com.a.a;

import java.lang.reflect.Type;

public interface k<T> {
    T b(l json, Type typeOfT, j context);
}
