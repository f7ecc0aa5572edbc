// Adapter: the FragmentTransaction returned by android.support.v4.a.o.a() (its ProGuard name never appears in the code);
// holds an android.support.v4.app.FragmentTransaction.
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class w {
    private final FragmentTransaction ts;

    w(FragmentTransaction ts) { this.ts = ts; }

    public w a(int id, Fragment f) { ts.add(id, f); return this; }

    public w a(int id, Fragment f, String tag) { ts.add(id, f, tag); return this; }

    public w b(int id, Fragment f, String tag) { ts.replace(id, f, tag); return this; }

    public w a(Fragment f) { ts.remove(f); return this; }

    public w b(Fragment f) { ts.hide(f); return this; }

    public w c(Fragment f) { ts.show(f); return this; }

    public w d(Fragment f) { ts.detach(f); return this; }

    public int a() { return ts.commit(); }

    public int b() { return ts.commitAllowingStateLoss(); }
}
