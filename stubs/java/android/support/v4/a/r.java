// Adapter: ProGuard name android.support.v4.a.r used by the decompiled code for support-v4's FragmentPagerAdapter; hands
// on to android.support.v4.app.FragmentPagerAdapter.
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

public abstract class r extends android.support.v4.app.FragmentPagerAdapter {
    public r(o manager) { super(manager.manager); }

    @Override public Fragment getItem(int position) { return a(position); }
    public abstract j a(int position);

    @Override public int getCount() { return b(); }
    public abstract int b();

    @Override public CharSequence getPageTitle(int position) { return c(position); }
    public CharSequence c(int position) { return super.getPageTitle(position); }

    @Override public Object instantiateItem(ViewGroup container, int position) { return a(container, position); }
    public Object a(ViewGroup container, int position) { return super.instantiateItem(container, position); }

    public void c() { notifyDataSetChanged(); }
}
