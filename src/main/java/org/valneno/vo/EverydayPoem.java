package org.valneno.vo;

import java.io.Serializable;
import java.util.List;

/**
 * The poem of one day: title (t), author line (c), the lines as columns, the date, lunar date and
 * festival names, and the background index (d) of assets/bg/bgN.
 */
public class EverydayPoem implements Serializable {
    private String t;
    private String c;
    private List<ShowData> showDatas;
    private String dateName;
    private String lunarName;
    private String festivalName;
    private int d;

    public EverydayPoem(String t, String c, List<ShowData> showDatas, String dateName, String lunarName, String festivalName, int d) {
        this.t = t;
        this.c = c;
        this.showDatas = showDatas;
        this.dateName = dateName;
        this.lunarName = lunarName;
        this.festivalName = festivalName;
        this.d = d;
    }

    public String getT() {
        return t;
    }

    public String getC() {
        return c;
    }

    public List<ShowData> getShowDatas() {
        return showDatas;
    }

    public String getDateName() {
        return dateName;
    }

    public String getLunarName() {
        return lunarName;
    }

    public String getFestivalName() {
        return festivalName;
    }

    public int getD() {
        return d;
    }
}
