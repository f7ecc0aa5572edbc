// Adapter: ProGuard name com.b.a.b.e_2 used by the decompiled code for UIL's ImageLoaderConfiguration and its Builder; hands on to com.nostra13.universalimageloader.core.ImageLoaderConfiguration.
package com.b.a.b;

import android.content.Context;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class e_2 {
    final ImageLoaderConfiguration config;

    e_2(ImageLoaderConfiguration config) { this.config = config; }

    public static class a {
        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) { builder = new ImageLoaderConfiguration.Builder(context); }

        public a a(com.b.a.a.b.a.b cache) { builder.memoryCache(cache); return this; }

        public a a(int size) { builder.memoryCacheSize(size); return this; }

        public a a(com.b.a.a.a.a.b cache) { builder.diskCache(cache); return this; }

        public a b(int size) { builder.diskCacheSize(size); return this; }

        public a c(int count) { builder.diskCacheFileCount(count); return this; }

        public a a(int maxWidth, int maxHeight, BitmapProcessor processor) { builder.diskCacheExtraOptions(maxWidth, maxHeight, processor); return this; }

        public a a(com.b.a.a.a.b.c generator) { builder.diskCacheFileNameGenerator(generator); return this; }

        public a a() { builder.denyCacheImageMultipleSizesInMemory(); return this; }

        public a a(com.b.a.b.d.a downloader) { builder.imageDownloader(downloader); return this; }

        public a b() { builder.writeDebugLogs(); return this; }

        public e_2 c() { return new e_2(builder.build()); }
    }
}
