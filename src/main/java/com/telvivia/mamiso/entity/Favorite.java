/*
 * Plain holder for one saved favourite, with getters and setters that store values as given. The
 * favourites list shows its title and source and deletes by its shareId; numeric fields default to
 * 0 and strings to null until set.
 */
package com.telvivia.mamiso.entity;

/**
 * A saved favourite (table favorite).
 */
public class Favorite {
    private long shareId;
    private String title;
    private String source;
    private int type;
    private String html;
    private long createTime;

    public long getShareId() { return shareId; }
    public void setShareId(long shareId) { this.shareId = shareId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getHtml() { return html; }
    public void setHtml(String html) { this.html = html; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
}
