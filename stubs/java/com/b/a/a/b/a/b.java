// Adapter: ProGuard name com.b.a.a.b.a.b used by the decompiled code for UIL's LruMemoryCache; hands on to com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache.
package com.b.a.a.b.a;

public class b extends com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache {
    public b(int maxSize) { super(maxSize); }
}
