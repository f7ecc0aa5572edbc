// Adapter: ProGuard name android.support.v7.a.a used by the decompiled code for appcompat's ActionBar; hands on to the
// framework's android.app.ActionBar.
package android.support.v7.a;

public class a {
    private final android.app.ActionBar bar;

    a(android.app.ActionBar bar) { this.bar = bar; }

    public void a(boolean show) { bar.setDisplayShowHomeEnabled(show); }

    public void b(boolean show) { bar.setDisplayHomeAsUpEnabled(show); }

    public void c(boolean enabled) { bar.setHomeButtonEnabled(enabled); }

    public int b() { return bar.getHeight(); }

    public void a(CharSequence title) { bar.setTitle(title); }

    public void b(CharSequence subtitle) { bar.setSubtitle(subtitle); }
}
