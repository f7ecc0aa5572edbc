package com.example.ZxswDroidAlpha.Activities.printing;

import android.graphics.Bitmap;

import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.PrinterConnection;

import java.io.File;
import java.io.IOException;

/**
 * 打印模块设置访问器。
 *
 * <p>一个 {@code SettingsStore} 实例负责：</p>
 * <ul>
 *   <li>持有待打印的数据（{@link #setData(Object)}）；</li>
 *   <li>以磁盘文件形式（{@code .prs}）加载 / 保存 / 还原「打印设置」；</li>
 *   <li>按当前打印设置把数据发给打印机（{@link #print}）；</li>
 *   <li>按给定设置把数据渲染为位图便于预览（{@link #render}）；</li>
 *   <li>对「小票设置（.pts）」提供同样的操作（{@link #loadTicket} 等）。</li>
 * </ul>
 *
 * <p>实现：{@link RecStore} / {@link ExDetailStore} / {@link ExTicketStore}。</p>
 *
 * @param <TData>    要打印的数据类型。
 * @param <TSetting> 该打印模块的设置类型。
 */
public interface SettingsStore<TData, TSetting> {

    /** 把当前数据按给定设置渲染为位图便于预览；设置为 null 时使用默认设置。 */
    Bitmap render(TSetting candidate);

    /** 按当前打印设置把数据发送到打印机。 */
    void print(PrinterConnection conn, PrinterConfig cfg) throws IOException;

    /** 从文件加载打印设置。 */
    void load(File file) throws IOException;

    /** 按当前小票设置打印小票。 */
    void printTicket(PrinterConnection conn, PrinterConfig cfg) throws Exception;

    /** 把当前打印设置写入文件。 */
    void save(File file);

    /** 设置要打印的数据。 */
    void setData(TData data);

    /** 重置为默认打印设置。 */
    void resetDefault();

    /** 从文件加载小票设置。 */
    void loadTicket(File file) throws Exception;

    /** 打印设置文件名（.prs）。 */
    String getFileName();

    /** 把当前小票设置写入文件。 */
    void saveTicket(File file);

    /** 重置为默认小票设置。 */
    void resetTicket();

    /** 小票设置文件名（.pts）。 */
    String getTicketFileName();

    /** 获取当前打印设置对象。 */
    TSetting getSettings();
}
