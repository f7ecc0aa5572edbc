// Adapter: ProGuard name com.a.a.j used by the decompiled code for Gson's JsonDeserializationContext; holds a com.google.gson.JsonDeserializationContext.
package com.a.a;

public class j {
    final com.google.gson.JsonDeserializationContext context;

    j(com.google.gson.JsonDeserializationContext context) { this.context = context; }
}
