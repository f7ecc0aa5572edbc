// Adapter: ProGuard name com.b.a.b.d.a used by the decompiled code for UIL's BaseImageDownloader; hands on to com.nostra13.universalimageloader.core.download.BaseImageDownloader.
package com.b.a.b.d;

import android.content.Context;
import java.io.IOException;
import java.net.HttpURLConnection;

public class a extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {
    public a(Context context) { super(context); }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException { return a(url, extra); }

    protected HttpURLConnection a(String url, Object extra) throws IOException { return super.createConnection(url, extra); }
}
