// Adapter: ProGuard name android.support.v4.a.i used by the decompiled code for support-v4's DialogFragment; hands on to
// android.support.v4.app.DialogFragment (the superclass of j).
package android.support.v4.a;

import android.app.Dialog;
import android.os.Bundle;

public class i extends j {
    public void a(o manager, String tag) { show(manager.manager, tag); }

    public void a() { dismiss(); }

    public Dialog b() { return getDialog(); }

    @Override public Dialog onCreateDialog(Bundle state) { return c(state); }
    public Dialog c(Bundle state) { return super.onCreateDialog(state); }

    @Override public void onStart() { e(); }
    public void e() { super.onStart(); }
}
