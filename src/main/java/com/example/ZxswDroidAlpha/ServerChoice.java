/*
 * Keeps a selected index into parallel arrays of server names and optional URLs, plus a dialog
 * title, and returns the selected entry or null when the index is out of range. setIndex accepts
 * any value; the range check happens only on read, e.g. index 3 with three names gives null.
 */
package com.example.ZxswDroidAlpha;

/**
 * 服务器选择辅助类
 */
public class ServerChoice {
    private int index;
    private String[] names;
    private String[] urls;
    private String title;

    public ServerChoice(int index, String[] names, String title) {
        // Without URLs, getCurrentUrl always returns null.
        this(index, names, null, title);
    }

    public ServerChoice(int index, String[] names, String[] urls, String title) {
        this.index = index;
        this.names = names;
        this.urls = urls;
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return 如果当前index>=0，且小于服务器名称列表的长度，则返回该index对应的名称，否则返回null。
     */
    public String getCurrentName() {
        int idx = getIndex(); // 当前服务器索引
        return (names != null && idx >= 0 && idx < names.length) ? names[idx] : null;
    }

    /**
     * 获取当前选定的服务器连接地址。
     */
    public String getCurrentUrl() {
        int idx = getIndex(); // 当前服务器索引
        return (urls != null && idx >= 0 && idx < urls.length) ? urls[idx] : null;
    }

    public String[] getNames() {
        return names;
    }

    public String[] getUrls() {
        return urls;
    }
}
