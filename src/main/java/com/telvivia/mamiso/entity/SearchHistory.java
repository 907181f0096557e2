/*
 * Plain holder for one search keyword with its id and time of search, stored as given through
 * getters and setters.
 */
package com.telvivia.mamiso.entity;

/**
 * A searched keyword (table search_history).
 */
public class SearchHistory {
    private int id;
    private String keyword;
    private long searchTime;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public long getSearchTime() { return searchTime; }
    public void setSearchTime(long searchTime) { this.searchTime = searchTime; }
}
