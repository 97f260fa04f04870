package org.valneno.vo;

import java.io.Serializable;

/**
 * One vertical column of a daily poem card: its text, size in sp and left margin in dp.
 */
public class ShowData implements Serializable {
    private String str;
    private float textSize;
    private int marginLeft;

    public ShowData(String str, float textSize, int marginLeft) {
        this.str = str;
        this.textSize = textSize;
        this.marginLeft = marginLeft;
    }

    public String getStr() {
        return str;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getMarginLeft() {
        return marginLeft;
    }
}
