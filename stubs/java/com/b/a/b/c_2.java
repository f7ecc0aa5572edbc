// Adapter: ProGuard name com.b.a.b.c_2 used by the decompiled code for UIL's DisplayImageOptions and its Builder; hands on to com.nostra13.universalimageloader.core.DisplayImageOptions.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) { this.options = options; }

    public static class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public a a(boolean on) { builder.cacheInMemory(on); return this; }

        public a b(boolean on) { builder.cacheOnDisk(on); return this; }

        public c_2 a() { return new c_2(builder.build()); }
    }
}
