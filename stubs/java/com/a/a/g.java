// Adapter: ProGuard name com.a.a.g used by the decompiled code for Gson's GsonBuilder; hands on to com.google.gson.GsonBuilder.
package com.a.a;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import java.lang.reflect.Type;

public class g {
    private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

    public g a() { builder.setPrettyPrinting(); return this; }

    public g b() { builder.disableHtmlEscaping(); return this; }

    @SuppressWarnings("unchecked")
    public g a(Type type, Object adapter) {
        if (adapter instanceof k)
            builder.registerTypeAdapter(type, (JsonDeserializer<Object>) (json, typ, ctx) -> ((k<Object>) adapter).b(l.wrap(json), typ, new j(ctx)));
        if (adapter instanceof t)
            builder.registerTypeAdapter(type, (JsonSerializer<Object>) (src, typ, ctx) -> ((t<Object>) adapter).a(src, typ, new s(ctx)).element);
        return this;
    }

    public f c() { return new f(builder.create()); }
}
