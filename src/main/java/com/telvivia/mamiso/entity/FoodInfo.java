/*
 * Plain holder for one food entry: picture and page addresses, description, name and five int
 * values t0 to t4, each stored as given with no checks. The ints default to 0 and the strings to
 * null until a setter runs.
 */
package com.telvivia.mamiso.entity;

/**
 * A food entry of the "chi" list; t0 to t4 are its flags.
 */
public class FoodInfo {
    private String pic;
    private String url;
    private String desc;
    private String name;
    private int t0, t1, t2, t3, t4;

    public String getPic() { return pic; }
    public void setPic(String pic) { this.pic = pic; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getT0() { return t0; }
    public void setT0(int t0) { this.t0 = t0; }
    public int getT1() { return t1; }
    public void setT1(int t1) { this.t1 = t1; }
    public int getT2() { return t2; }
    public void setT2(int t2) { this.t2 = t2; }
    public int getT3() { return t3; }
    public void setT3(int t3) { this.t3 = t3; }
    public int getT4() { return t4; }
    public void setT4(int t4) { this.t4 = t4; }
}
