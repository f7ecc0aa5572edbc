// Adapter: ProGuard name android.support.v4.e.g used by the decompiled code for support-v4's SparseArrayCompat; hands on
// to android.support.v4.util.SparseArrayCompat.
package android.support.v4.e;

public class g<E> extends android.support.v4.util.SparseArrayCompat<E> {
    public void b(int key, E value) { put(key, value); }
}
