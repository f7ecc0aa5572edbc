// Adapter: ProGuard name com.b.a.a.a.a.b used by the decompiled code for UIL's UnlimitedDiskCache; hands on to com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache.
package com.b.a.a.a.a;

public class b extends com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache {
    public b(java.io.File cacheDir) { super(cacheDir); }
}
