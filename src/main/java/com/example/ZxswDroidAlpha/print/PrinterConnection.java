/*
 * Base for printer transports, with a factory that picks a Wi-Fi or Bluetooth connection from a
 * PrinterConfig. It also resolves the font and print-setting folders under external storage,
 * creating them on first access. Subclasses must be connected before their output stream is used
 * and closed afterwards.
 */
package com.example.ZxswDroidAlpha.print;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public abstract class PrinterConnection {

    /**
     * Only PRINTER_WIFI and PRINTER_BLUETOOTH are accepted; any other type throws. Subclass
     * constructors may also throw when the address cannot be parsed.
     */
    public static PrinterConnection createConnection(PrinterConfig config) throws Exception {
        PrinterConnection conn;
        switch (config.printerType) {
            case PrinterConfig.PRINTER_WIFI:
                conn = new WifiConnection(config.deviceIdentify);
                break;
            case PrinterConfig.PRINTER_BLUETOOTH:
                conn = new BluetoothConnection(config.deviceIdentify);
                break;
            default:
                throw new Exception("无法获取打印机类型。");
        }
        return conn;
    }

    public static File getFontDir() {
        // The folder is created on demand, so callers always get a path under external storage
        // even before any font is copied there.
        String filePath = Environment.getExternalStorageDirectory() + "/Zxsw/Fonts/";
        File folder = new File(filePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static File fontFile(String fontName) {
        return new File(getFontDir().getAbsolutePath() + "/" + fontName);
    }

    public static File getSettingDir() {
        String filePath = Environment.getExternalStorageDirectory() + "/Zxsw/PrintSetting/";
        File folder = new File(filePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static File settingFile(String templateName) {
        return new File(getSettingDir().getAbsolutePath() + "/" + templateName);
    }

    /**
     * Must be called before getOutputStream.
     */
    public abstract void connect() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close() throws IOException;

}
