/*
 * Holds one shared playlist, the index of the current track, a pause flag, a play-mode number, a
 * type string and a cover image for the whole process, reached through getInstance. The index is
 * the shared cursor: the step methods move it with wrap-around, and the name and info getters read
 * the entries around it without moving it. Most setters and both step methods lock on the
 * instance, while setPlayerList locks on the list itself.
 */
package com.telvivia.mamiso.mp3;

import java.util.ArrayList;
import java.util.List;

public class PlayerListCache {
    /**
     * Created when the class loads, so every caller gets the same object and no null check is
     * needed.
     */
    private static PlayerListCache instance=new PlayerListCache();
    private String type="";
    private boolean isPause=false;
    private int playMode=0;
	private   String coverImg=null;
    public synchronized void setPlayMode(int playMode)
    {
        this.playMode=playMode;
    }
    public int getPlayMode()
    {
        return playMode;
    }
    public synchronized void setIsPause(boolean isPause)
    {
        this.isPause=isPause;
    }
    /**
     * -1 means no track is chosen, which getCurrentMp3Info reports as null.
     */
    private int current=-1;
    /**
     * Steps back with wrap, e.g. index 0 in a five-track list becomes 4; on an empty list it gives
     * -1.
     */
    public synchronized int getPrevCurrent()
    {
        current--;
        if(current<0)
        {
            current=mp3Infos.size()-1;
        }

        return current;
    }
	public String getCoverImg(){
		return coverImg;
	}

	public synchronized void setCoverImg(String coverImg){
		 this.coverImg=coverImg;
	}

    /**
     * Steps forward with wrap, e.g. index 4 in a five-track list becomes 0; on an empty list it
     * gives 0.
     */
    public synchronized int getNextCurrent()
    {
        current++;
        if(current>=mp3Infos.size())
        {
            current=0;
        }
        return current;
    }
    /**
     * Reads the neighbour without moving the index; on an empty list the wrapped value is -1,
     * fails the bounds test and gives an empty string.
     */
    public String getPrevSongName()
    {
        int prevSong=current-1;
        if(prevSong<0)
        {
            prevSong=mp3Infos.size()-1;
        }
        if(prevSong>=0&&prevSong<mp3Infos.size())
        {
            return mp3Infos.get(prevSong).getName();
        }
        return "";
    }
    /**
     * From index -1 this gives the first entry's name; on an empty list it gives an empty string.
     */
    public String getNextSongName()
    {
        int nextSong=current+1;
        if(nextSong>=mp3Infos.size())
        {
            nextSong=0;
        }
        if(nextSong<mp3Infos.size())
        {
            return mp3Infos.get(nextSong).getName();
        }
        return "";
    }
    public boolean getIsPause()
    {
        return isPause;
    }
    public static  PlayerListCache getInstance()
    {
        return instance;
    }
    private List<Mp3Info> mp3Infos=new ArrayList<Mp3Info>();
    /**
     * Returns the held list itself, so callers see and change the same entries.
     */
    public List<Mp3Info> getPlayerList()
    {
        return  mp3Infos;
    }
    /**
     * A null argument leaves the list as it was; otherwise the entries are copied in, so later
     * additions or removals in the caller's list do not reach this one.
     */
    public void setPlayerList(List<Mp3Info> mp3Infos)
    {
        if(mp3Infos!=null) {
            synchronized (this.mp3Infos) {
                this.mp3Infos.clear();
                this.mp3Infos.addAll(mp3Infos);

            }
        }
    }

    public synchronized void setCurrent(int current)
    {
        this.current=current;
    }
    public synchronized void setType(String type)
    {
        this.type=type;
    }
    public String getType()
    {
        return type;
    }
    public int getCurrent()
    {
        return current;
    }
    public Mp3Info getCurrentMp3Info()
    {
        if(current==-1||current>=mp3Infos.size())
        {
            return null;
        }
        return mp3Infos.get(current);
    }
}
