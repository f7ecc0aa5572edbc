/*
 * Holds a SheetSummary and manages two settings kept in the AppSettings preferences: a
 * PrintTemplate for the bill, saved as ex.prs, and a ReceiptTemplate for the ticket, saved as
 * ex_ticket.pts. Each load/save pair round-trips its template through gb2312 JSON, and a null
 * stored value is replaced by the default when saving or printing. print feeds the bill to
 * BillPrinter over the connection's stream, and render draws the same bill into a Bitmap for
 * preview. printTicket sends the same summary through ReceiptWriter, using the receipt package's
 * own EscPosPrinter rather than the print package's one.
 */
package com.example.ZxswDroidAlpha.Activities.printing;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.data.SheetSummary;
import com.example.ZxswDroidAlpha.print.BillPrinter;
import com.example.ZxswDroidAlpha.print.EscPosPrinter;
import com.example.ZxswDroidAlpha.print.PrintTemplate;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;
import com.example.ZxswDroidAlpha.receipt.ReceiptLayout;
import com.example.ZxswDroidAlpha.receipt.ReceiptTemplate;
import com.example.ZxswDroidAlpha.receipt.ReceiptWriter;
import com.example.ZxswDroidAlpha.session.AppSettings;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.io.File;
import java.io.IOException;

/**
 * {@link SettingsStore} 的「单据打印」实现，另带小票设置（.pts）。
 *
 * <p>实体：{@link SheetSummary} ↔ 模板：{@link PrintTemplate} / {@link ReceiptTemplate}。</p>
 */
public class ExTicketStore implements SettingsStore<SheetSummary, PrintTemplate> {

    /**
     * Shared by print, render and printTicket, so the bill and the ticket both use the summary
     * last given to setData.
     */
    private SheetSummary document;

    public SheetSummary getData() { return document; }
    @Override public void setData(SheetSummary data) { document = data; }

    // ---------- SettingsStore ----------

    public PrintTemplate currentSettings() {
        // Read fresh on every call, so changes from load or resetDefault take effect on the next
        // print.
        return AppSettings.getPrefs().getExPrintSetting();
    }

    public void setCurrentSettings(PrintTemplate t) {
        AppSettings.getPrefs().setExPrintSetting(t);
    }

    /**
     * The stored value is typed ReceiptLayout, but saveTicket and printTicket cast it to
     * ReceiptTemplate. Anything else stored under this preference throws ClassCastException there.
     */
    public ReceiptLayout currentTicket() {
        return AppSettings.getPrefs().getExTicketPrintSetting();
    }

    /**
     * Accepts only ReceiptTemplate, so values stored through this class always pass those casts.
     */
    public void setCurrentTicket(ReceiptTemplate t) {
        AppSettings.getPrefs().setExTicketPrintSetting(t);
    }

    @Override
    public PrintTemplate getSettings() {
        return currentSettings();
    }

    /** {@inheritDoc} 从 JSON 文件加载打印设置。 */
    @Override
    public void load(File file) throws IOException {
        // Decoded as gb2312 to match what save writes.
        String json = FormatUtil.readText(file, "gb2312");
        setCurrentSettings(PrintTemplate.fromJson(json));
    }

    /** {@inheritDoc} 把当前打印设置写入 JSON 文件。 */
    @Override
    public void save(File file) {
        PrintTemplate s = currentSettings();
        // With no stored template, the default is saved, so the file is always complete and toJson
        // is never called on null.
        if (s == null) s = PrintTemplate.getDefault();
        FormatUtil.writeText(file, s.toJson(true), "gb2312");
    }

    /** {@inheritDoc} */
    @Override
    public void resetDefault() {
        setCurrentSettings(PrintTemplate.getDefault());
    }

    /** {@inheritDoc} */
    @Override
    public String getFileName() { return "ex.prs"; }

    /** {@inheritDoc} */
    @Override
    public void print(PrinterConnection conn, PrinterConfig cfg) throws IOException {
        PrintTemplate ps = currentSettings();
        if (ps == null) ps = PrintTemplate.getDefault();
        EscPosPrinter out = new EscPosPrinter(conn.getOutputStream());
        // A null or empty charset in the config falls back to gb2312.
        out.setCharset(TextUtils.isEmpty(cfg.charset) ? "gb2312" : cfg.charset);
        BillPrinter renderer = new BillPrinter(out);
        // A custom font is loaded only when the template names one.
        if (!TextUtils.isEmpty(ps.customFont)) renderer.loadCustomFont(ps.customFont);
        renderer.print(document, ps);
    }

    /** {@inheritDoc} */
    @Override
    public Bitmap render(PrintTemplate candidate) {
        // Previews the candidate as given, so edits can be shown before they are stored; null
        // means the default template, not the stored one.
        PrintTemplate ps = (candidate != null ? candidate : PrintTemplate.getDefault());
        // Built with a null stream because only renderBill is called, which returns the bitmap and
        // writes nothing to a printer.
        BillPrinter renderer = new BillPrinter(null);
        if (!TextUtils.isEmpty(ps.customFont)) renderer.loadCustomFont(ps.customFont);
        return renderer.renderBill(getData(), ps);
    }

    // ---------- 小票设置 ----------

    /** {@inheritDoc} */
    @Override
    public String getTicketFileName() { return "ex_ticket.pts"; }

    /** {@inheritDoc} 从 JSON 文件加载小票设置。 */
    @Override
    public void loadTicket(File file) throws IOException {
        // Ticket files use the same gb2312 encoding as the bill settings file.
        String json = FormatUtil.readText(file, "gb2312");
        setCurrentTicket(ReceiptTemplate.fromJson(json));
    }

    /** {@inheritDoc} 把当前小票设置写入 JSON 文件。 */
    @Override
    public void saveTicket(File file) {
        ReceiptTemplate s = (ReceiptTemplate) currentTicket();
        // The null check comes after the cast, which is fine because casting null succeeds, so an
        // unset preference still reaches the default.
        if (s == null) s = ReceiptTemplate.getDefault();
        FormatUtil.writeText(file, s.toJson(true), "gb2312");
    }

    /** {@inheritDoc} */
    @Override
    public void resetTicket() {
        // Stored as a ReceiptTemplate, so later casts of currentTicket hold for this value.
        setCurrentTicket(ReceiptTemplate.getDefault());
    }

    /** {@inheritDoc} */
    @Override
    public void printTicket(PrinterConnection conn, PrinterConfig cfg) throws IOException {
        ReceiptTemplate ticket = (ReceiptTemplate) currentTicket();
        // An unset ticket preference prints with the default ticket layout instead of failing.
        if (ticket == null) ticket = ReceiptTemplate.getDefault();
        // Tickets use the same charset fallback as print.
        com.example.ZxswDroidAlpha.receipt.EscPosPrinter out = new com.example.ZxswDroidAlpha.receipt.EscPosPrinter(conn.getOutputStream());
        out.setCharset(TextUtils.isEmpty(cfg.charset) ? "gb2312" : cfg.charset);
        // Unlike print, no custom font is loaded before the ticket is written.
        ReceiptWriter renderer = new ReceiptWriter(out);
        // Uses the same summary as the bill, so setData must be given the sheet before either
        // print call.
        renderer.printReceipt(document, ticket);
    }
}
