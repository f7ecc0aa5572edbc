/*
 * Holds a SheetDetail to print and manages its PrintSheet settings, which live in the AppSettings
 * preferences rather than in this object. load and save move those settings through a gb2312 JSON
 * file. print sends the held sheet through SheetRenderer to the printer connection, and render
 * draws it into a Bitmap for preview. print and render both pass whatever setData last stored,
 * which is null until it is first called.
 */
package com.example.ZxswDroidAlpha.Activities.printing;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.data.SheetDetail;
import com.example.ZxswDroidAlpha.print.EscPosPrinter;
import com.example.ZxswDroidAlpha.print.PrintSheet;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;
import com.example.ZxswDroidAlpha.print.SheetRenderer;
import com.example.ZxswDroidAlpha.session.AppSettings;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.io.File;
import java.io.IOException;

/**
 * {@link SettingsStore} 的「单据明细打印」实现（仅持有 {@code .prs} 打印设置文件）。
 *
 * <p>单据明细模块<strong>不处理 .pts 小票设置</strong>，因此
 * {@link #loadTicket} / {@link #saveTicket} / {@link #resetTicket} / {@link #printTicket}
 * 均为空实现，{@link #getTicketFileName()} 返回 {@code null}。</p>
 */
public class ExDetailStore implements SettingsStore<SheetDetail, PrintSheet> {

    /**
     * The sheet that print and render hand to SheetRenderer.
     */
    private SheetDetail document;

    public SheetDetail getData() { return document; }
    @Override public void setData(SheetDetail data) { document = data; }

    // ---------- SettingsStore ----------

    public PrintSheet currentSettings() {
        // Nothing is cached, so each call reads the preference again and sees the latest value
        // written by load, resetDefault or any other writer of it.
        return AppSettings.getPrefs().getExDetailPrintSetting();
    }

    public void setCurrentSettings(PrintSheet t) {
        AppSettings.getPrefs().setExDetailPrintSetting(t);
    }

    @Override
    public PrintSheet getSettings() {
        return currentSettings();
    }

    /** {@inheritDoc} 从明细设置 JSON 文件加载打印设置。 */
    @Override
    public void load(File file) throws IOException {
        // Read as gb2312, the same encoding save writes, so a saved file loads back with the same
        // text.
        String json = FormatUtil.readText(file, "gb2312");
        setCurrentSettings(PrintSheet.fromJson(json));
    }

    /** {@inheritDoc} 把当前明细设置写入 JSON 文件。 */
    @Override
    public void save(File file) {
        PrintSheet s = currentSettings();
        // If no settings are stored yet, the default is written instead, so a first save still
        // produces a full file rather than calling toJson on null.
        if (s == null) s = PrintSheet.getDefault();
        FormatUtil.writeText(file, s.toJson(true), "gb2312");
    }

    /** {@inheritDoc} */
    @Override
    public void resetDefault() {
        setCurrentSettings(PrintSheet.getDefault());
    }

    /** {@inheritDoc} */
    @Override
    public String getFileName() { return "exdetail.prs"; }

    /** {@inheritDoc} */
    @Override
    public void print(PrinterConnection conn, PrinterConfig cfg) throws IOException {
        PrintSheet ps = currentSettings();
        if (ps == null) ps = PrintSheet.getDefault();
        EscPosPrinter out = new EscPosPrinter(conn.getOutputStream());
        // A printer config whose charset is null or empty falls back to gb2312, the encoding the
        // settings files use.
        out.setCharset(TextUtils.isEmpty(cfg.charset) ? "gb2312" : cfg.charset);
        SheetRenderer renderer = new SheetRenderer(out);
        // The font is loaded only when a name is set, so an empty name keeps the renderer's own
        // font.
        if (!TextUtils.isEmpty(ps.customFont)) renderer.loadFont(ps.customFont);
        renderer.print(document, ps);
    }

    /** {@inheritDoc} */
    @Override
    public Bitmap render(PrintSheet candidate) {
        // The candidate is drawn as given, so unsaved edits can be previewed; null falls back to
        // the default, not to the stored settings.
        PrintSheet ps = (candidate != null ? candidate : PrintSheet.getDefault());
        // No connection is involved here: the renderer gets a null stream and only renderSheet is
        // called on it.
        SheetRenderer renderer = new SheetRenderer(null);
        if (!TextUtils.isEmpty(ps.customFont)) renderer.loadFont(ps.customFont);
        return renderer.renderSheet(getData(), ps);
    }

    // ---------- 小票设置：明细模块不支持，全部为空实现 ----------

    /** {@inheritDoc} 明细模块不持有小票设置，返回 null。 */
    @Override
    public String getTicketFileName() { return null; }

    /** {@inheritDoc} 空实现。 */
    @Override
    public void loadTicket(File file) {
    }

    /** {@inheritDoc} 空实现。 */
    @Override
    public void saveTicket(File file) {
    }

    /** {@inheritDoc} 空实现。 */
    @Override
    public void resetTicket() {
    }

    /** {@inheritDoc} 空实现。 */
    @Override
    public void printTicket(PrinterConnection conn, PrinterConfig cfg) {
    }
}
