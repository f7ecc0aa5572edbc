/*
 * Holds a SaleSheet and its ReceiptTemplate print settings, which are kept in the AppSettings
 * preferences and moved to and from rec.prs as gb2312 JSON. load and save open the file streams
 * themselves: load logs any failure and rethrows it, while save deletes the file on failure and
 * wraps the error in a RuntimeException. print sends the sheet through ReceiptRenderer to the
 * printer connection, and render draws it into a Bitmap for preview. Of the ticket methods,
 * loadTicket and printTicket always throw, while saveTicket and resetTicket do nothing.
 */
package com.example.ZxswDroidAlpha.Activities.printing;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.data.SaleSheet;
import com.example.ZxswDroidAlpha.print.EscPosPrinter;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;
import com.example.ZxswDroidAlpha.print.ReceiptRenderer;
import com.example.ZxswDroidAlpha.print.ReceiptTemplate;
import com.example.ZxswDroidAlpha.session.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * {@link SettingsStore} 的实现。
 *
 * <p>实体：{@link SaleSheet} ↔ 模板：{@link ReceiptTemplate}（.prs 文件）。</p>
 *
 * <p>本模块暂不支持小票打印：加载小票设置与打印小票均抛出异常。</p>
 */
public class RecStore implements SettingsStore<SaleSheet, ReceiptTemplate> {

    /** 要打印的单据。 */
    private SaleSheet document;

    public SaleSheet getData() { return document; }
    @Override public void setData(SaleSheet data) { document = data; }

    // ---------- SettingsStore ----------

    public ReceiptTemplate currentSettings() {
        // Not cached; each call reads the preference again.
        return AppSettings.getPrefs().getRecPrintSetting();
    }

    public void setCurrentSettings(ReceiptTemplate t) {
        AppSettings.getPrefs().setRecPrintSetting(t);
    }

    @Override
    public ReceiptTemplate getSettings() {
        return currentSettings();
    }

    /** {@inheritDoc} 从 JSON 文件加载配置；出错时打印堆栈并重新抛出。 */
    @Override
    public void load(File file) throws IOException {
        // Declared outside the try so finally can close the stream, and skip closing when the
        // constructor itself failed.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Decoded as gb2312, the charset save encodes with.
            InputStreamReader reader = new InputStreamReader(in, "gb2312");
            StringBuffer buf = new StringBuffer();
            // Reads one char at a time until read returns -1 at end of stream; a 300-char file,
            // for example, takes 300 reads plus the final one that returns -1.
            for (int ch = reader.read(); ch != -1; ch = reader.read()) buf.append((char) ch);
            // Settings are replaced only after the whole file has been read and parsed, so a
            // failure in either step leaves the stored template unchanged.
            setCurrentSettings(ReceiptTemplate.fromJson(buf.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown as is, so the caller still sees the original exception type after it has
            // been logged.
            throw e;
        } finally {
            if (in != null) {
                // A failure while closing is only logged, so it never replaces an exception
                // already thrown from the try block.
                try { in.close(); } catch (IOException io) { io.printStackTrace(); }
            }
        }
    }

    /** {@inheritDoc} 把当前内存中的配置写入 JSON 文件；出错时删除文件并抛出异常。 */
    @Override
    public void save(File file) {
        ReceiptTemplate s = currentSettings();
        // With nothing stored, the default is saved instead, so toJson is never called on null.
        if (s == null) s = ReceiptTemplate.getDefault();
        FileOutputStream out = null;
        try {
            // Opening truncates an existing file. A failure after this point deletes the empty or
            // partial file and is passed on, so the caller reports it.
            out = new FileOutputStream(file);
            // The JSON is fully encoded to gb2312 bytes before write runs, so an encoding error
            // fails before any byte reaches the already truncated file.
            out.write(s.toJson(true).getBytes("gb2312"));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            // Wrapped because save declares no checked exception; the file has already been
            // deleted by the time this runs.
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException io) { io.printStackTrace(); }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void resetDefault() {
        setCurrentSettings(ReceiptTemplate.getDefault());
    }

    /** {@inheritDoc} */
    @Override
    public String getFileName() { return "rec.prs"; }

    /** {@inheritDoc} */
    @Override
    public void print(PrinterConnection conn, PrinterConfig cfg) throws IOException {
        ReceiptTemplate ts = currentSettings();
        if (ts == null) ts = ReceiptTemplate.getDefault();
        EscPosPrinter out = new EscPosPrinter(conn.getOutputStream());
        // A null or empty charset in the config falls back to gb2312.
        out.setCharset(TextUtils.isEmpty(cfg.charset) ? "gb2312" : cfg.charset);
        ReceiptRenderer renderer = new ReceiptRenderer(out);
        // A custom font is loaded only when the template names one.
        if (!TextUtils.isEmpty(ts.customFont)) renderer.loadFont(ts.customFont);
        renderer.print(document, ts);
    }

    /** {@inheritDoc} */
    @Override
    public Bitmap render(ReceiptTemplate candidate) {
        // Previews the candidate as given, or the default when it is null; the stored settings are
        // not consulted.
        ReceiptTemplate ts = (candidate != null ? candidate : ReceiptTemplate.getDefault());
        // Built with a null stream because only renderBitmap is called, so nothing is sent to a
        // printer.
        ReceiptRenderer renderer = new ReceiptRenderer(null);
        if (!TextUtils.isEmpty(ts.customFont)) renderer.loadFont(ts.customFont);
        return renderer.renderBitmap(getData(), ts);
    }

    // ---------- 小票设置：暂不支持 ----------

    /** {@inheritDoc} */
    @Override
    public String getTicketFileName() { return "rec_ticket.pts"; }

    /** {@inheritDoc} */
    @Override
    public void loadTicket(File file) throws Exception {
        // Any ticket file is rejected without being opened; the message tells the user that ticket
        // printing is not supported yet.
        throw new Exception("暂不支持小票打印。");
    }

    /** {@inheritDoc} 空实现。 */
    @Override
    public void saveTicket(File file) {
    }

    /** {@inheritDoc} */
    @Override
    public void resetTicket() {}

    /** {@inheritDoc} */
    @Override
    public void printTicket(PrinterConnection conn, PrinterConfig cfg) throws Exception {
        // Throws before touching the connection, so nothing is sent to the printer.
        throw new Exception("暂不支持小票打印。");
    }
}
