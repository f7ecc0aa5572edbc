// Adapter: ProGuard name com.b.a.b.f.c used by the decompiled code for UIL's SimpleImageLoadingListener; hands on to com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener.
package com.b.a.b.f;

import android.graphics.Bitmap;
import android.view.View;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class c {
    public void a(String imageUri, View view) {}

    public void a(String imageUri, View view, com.b.a.b.a.b failReason) {}

    public void a(String imageUri, View view, Bitmap loadedImage) {}

    public SimpleImageLoadingListener listener() {
        return new SimpleImageLoadingListener() {
            @Override public void onLoadingStarted(String uri, View v) { a(uri, v); }
            @Override public void onLoadingFailed(String uri, View v, FailReason r) { a(uri, v, new com.b.a.b.a.b(r)); }
            @Override public void onLoadingComplete(String uri, View v, Bitmap bmp) { a(uri, v, bmp); }
            @Override public void onLoadingCancelled(String uri, View v) { a(uri, v); }
        };
    }
}
