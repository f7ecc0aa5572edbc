// Adapter: ProGuard name com.b.a.b.a.b used by the decompiled code for UIL's FailReason; holds a com.nostra13.universalimageloader.core.assist.FailReason.
package com.b.a.b.a;

public class b {
    public final com.nostra13.universalimageloader.core.assist.FailReason reason;

    public b(com.nostra13.universalimageloader.core.assist.FailReason reason) { this.reason = reason; }
}
