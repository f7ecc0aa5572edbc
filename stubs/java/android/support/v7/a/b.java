// Adapter: ProGuard name android.support.v7.a.b used by the decompiled code for appcompat's ActionBarActivity; stands on
// support-v4's FragmentActivity (android.support.v4.a.k) and the framework action bar.
package android.support.v7.a;

public class b extends android.support.v4.a.k {
    public a g() { return getActionBar() == null ? null : new a(getActionBar()); }

    public boolean a(int featureId) { return requestWindowFeature(featureId); }
}
