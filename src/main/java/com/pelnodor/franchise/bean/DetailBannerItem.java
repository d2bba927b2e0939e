package com.pelnodor.franchise.bean;

/**
 * Only types 0, 1 and 2 are listed. Read url according to type.
 */
public class DetailBannerItem {
    public int type;    //0--图片  1--视频  2--图文
    public String url;
}
