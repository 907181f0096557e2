/*
 * Serializable holder used both for a single track and for an album in the story list, with flags
 * for whether it is playing or paused.
 */
package com.telvivia.mamiso.mp3;

import java.io.Serializable;

/**
 * A track, or an album (url: cover picture, ablum: description, count: tracks, times: plays).
 */
public class Mp3Info implements Serializable {
    private int id;
    private String name;
    private String url;
    private String ablum;
    /**
     * Both are text because TingFragment reads JSON "c" and "p" with getString and shows them
     * unchanged.
     */
    private String count;
    private String times;
    private String fileSize;
    /**
     * play and pause are separate flags, so each is set on its own.
     */
    private boolean play;
    private boolean pause;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getAblum() { return ablum; }
    public void setAblum(String ablum) { this.ablum = ablum; }
    public String getCount() { return count; }
    public void setCount(String count) { this.count = count; }
    public String getTimes() { return times; }
    public void setTimes(String times) { this.times = times; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public boolean isPlay() { return play; }
    public void setPlay(boolean play) { this.play = play; }
    public boolean isPause() { return pause; }
    public void setPause(boolean pause) { this.pause = pause; }
}
