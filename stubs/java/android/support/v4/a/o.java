// Adapter: ProGuard name android.support.v4.a.o used by the decompiled code for support-v4's FragmentManager; holds an
// android.support.v4.app.FragmentManager. The fragment found by tag may be any Fragment, so it is not cast to j here.
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class o {
    final FragmentManager manager;

    o(FragmentManager manager) { this.manager = manager; }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T a(String tag) { return (T) manager.findFragmentByTag(tag); }

    public w a() { return new w(manager.beginTransaction()); }
}
