package com.pelnodor.franchise.model;

/**
 * The top header of the city list: the current city.
 */
public class MeituanTopHeaderBean {
    private final String txt;

    public MeituanTopHeaderBean(String txt) {
        this.txt = txt;
    }

    public String getTxt() {
        return txt;
    }
}
