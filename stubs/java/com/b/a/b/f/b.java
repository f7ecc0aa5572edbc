// Adapter: ProGuard name com.b.a.b.f.b used by the decompiled code for UIL's ImageLoadingProgressListener; bridged to com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener by com.b.a.b.d_2.
package com.b.a.b.f;

import android.view.View;

public interface b {
    void a(String imageUri, View view, int current, int total);
}
