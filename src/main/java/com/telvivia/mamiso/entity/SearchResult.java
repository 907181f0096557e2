/*
 * Data holder for one search result: an id, title, body text, source, a numeric type and a list of
 * image addresses, all set and read through plain accessors.
 */
package com.telvivia.mamiso.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One search result; type -1 is the encyclopedia card.
 */
public class SearchResult implements Serializable {
    private String shareId;
    private String title;
    private String content;
    private String source;
    /**
     * TextViewUtils.getTypeName turns this into a label from result_type_names; -1 and any other
     * value outside that array give an empty string.
     */
    private int type;
    /**
     * Serializing an instance also needs this list to be serializable, as ArrayList is.
     */
    private List<String> imgs;

    public String getShareId() { return shareId; }
    public void setShareId(String shareId) { this.shareId = shareId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public List<String> getImgs() { return imgs; }
    public void setImgs(List<String> imgs) { this.imgs = imgs; }
}
