// Adapter: ProGuard name android.support.v4.a.k used by the decompiled code for support-v4's FragmentActivity; hands on
// to android.support.v4.app.FragmentActivity.
package android.support.v4.a;

public class k extends android.support.v4.app.FragmentActivity {
    public o f() { return new o(getSupportFragmentManager()); }

    public void d() { supportInvalidateOptionsMenu(); }
}
