/*
 * Headline entry with type, title, content and a full_screen string flag.
 */
package com.pelnodor.franchise.bean;

public class HeadlineItem {
    public String type;
    public String title;
    public String content;
    public String full_screen; //0--非全屏  1--全屏
}
