// Adapter: ProGuard name com.b.a.c.e used by the decompiled code for UIL's StorageUtils; hands on to com.nostra13.universalimageloader.utils.StorageUtils.
package com.b.a.c;

import android.content.Context;
import java.io.File;

public class e {
    public static File a(Context context) { return com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context); }
}
