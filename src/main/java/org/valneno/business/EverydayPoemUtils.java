package org.valneno.business;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.valneno.vo.EverydayPoem;

public class EverydayPoemUtils {
    private final int language;

    public EverydayPoemUtils(int language) {
        this.language = language;
    }

    public Map<String, EverydayPoem> getPoemsMap() {
        return new HashMap<>();
    }

    public EverydayPoem getPoem(Map<String, EverydayPoem> map, Date date) {
        return null;
    }
}
