// Adapter: ProGuard name com.b.a.b.d_2 used by the decompiled code for UIL's ImageLoader; hands on to com.nostra13.universalimageloader.core.ImageLoader.
package com.b.a.b;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 a() { return instance; }

    public void a(e_2 config) { ImageLoader.getInstance().init(config.config); }

    public void b() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    public void a(String uri, com.b.a.b.f.c listener) { ImageLoader.getInstance().loadImage(uri, listener.listener()); }

    public void a(String uri, c_2 options, com.b.a.b.f.c listener) { ImageLoader.getInstance().loadImage(uri, options.options, listener.listener()); }

    public void a(String uri, ImageSize size, c_2 options, com.b.a.b.f.c listener, com.b.a.b.f.b progress) {
        ImageLoader.getInstance().loadImage(uri, size, options.options, listener.listener(), progress::a);
    }
}
