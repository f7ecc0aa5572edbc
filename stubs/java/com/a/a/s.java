// Adapter: ProGuard name com.a.a.s used by the decompiled code for Gson's JsonSerializationContext; holds a com.google.gson.JsonSerializationContext.
package com.a.a;

public class s {
    final com.google.gson.JsonSerializationContext context;

    s(com.google.gson.JsonSerializationContext context) { this.context = context; }
}
