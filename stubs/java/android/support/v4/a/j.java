// Adapter: ProGuard name android.support.v4.a.j used by the decompiled code for support-v4's Fragment; hands on to
// android.support.v4.app.Fragment (through DialogFragment, so that i can extend j; a j added to a container is a plain
// fragment). Real lifecycle callbacks call the obfuscated ones, whose defaults call the real super.
package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class j extends android.support.v4.app.DialogFragment {
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T a(Context context, String name) { return (T) Fragment.instantiate(context, name); }

    public final Bundle i() { return getArguments(); }

    public void g(Bundle args) { setArguments(args); }

    public void c(boolean hasMenu) { setHasOptionsMenu(hasMenu); }

    public final Context j() { return getActivity(); }

    public final k k() { return (k) getActivity(); }

    public final Resources l() { return getResources(); }

    public final o m() { return new o(getFragmentManager()); }

    public final boolean p() { return isVisible(); }

    public void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }

    @Override public void onCreate(Bundle state) { a(state); }
    public void a(Bundle state) { super.onCreate(state); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return a(inflater, container, state); }
    public View a(LayoutInflater inflater, ViewGroup container, Bundle state) { return super.onCreateView(inflater, container, state); }

    @Override public void onViewCreated(View view, Bundle state) { a(view, state); }
    public void a(View view, Bundle state) { super.onViewCreated(view, state); }

    @Override public void onActivityCreated(Bundle state) { d(state); }
    public void d(Bundle state) { super.onActivityCreated(state); }

    @Override public void onViewStateRestored(Bundle state) { h(state); }
    public void h(Bundle state) { super.onViewStateRestored(state); }

    @Override public void onSaveInstanceState(Bundle state) { e(state); }
    public void e(Bundle state) { super.onSaveInstanceState(state); }

    @Override public void onResume() { s(); }
    public void s() { super.onResume(); }

    @Override public void onPause() { t(); }
    public void t() { super.onPause(); }

    @Override public void onHiddenChanged(boolean hidden) { b(hidden); }
    public void b(boolean hidden) { super.onHiddenChanged(hidden); }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { a(menu, inflater); }
    public void a(Menu menu, MenuInflater inflater) { super.onCreateOptionsMenu(menu, inflater); }

    @Override public void onPrepareOptionsMenu(Menu menu) { a(menu); }
    public void a(Menu menu) { super.onPrepareOptionsMenu(menu); }

    @Override public boolean onOptionsItemSelected(MenuItem item) { return a(item); }
    public boolean a(MenuItem item) { return super.onOptionsItemSelected(item); }

    @Override public boolean onContextItemSelected(MenuItem item) { return b(item); }
    public boolean b(MenuItem item) { return super.onContextItemSelected(item); }
}
