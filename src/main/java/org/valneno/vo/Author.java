package org.valneno.vo;

/**
 * A poet from authors.txt: name, years of birth and death, and a short introduction.
 */
public class Author {
    private String name;
    private int startYear;
    private int endYear;
    private String intro;

    public Author(String name, int startYear, int endYear, String intro) {
        this.name = name;
        this.startYear = startYear;
        this.endYear = endYear;
        this.intro = intro;
    }

    public String getName() {
        return name;
    }

    public int getStartYear() {
        return startYear;
    }

    public int getEndYear() {
        return endYear;
    }

    public String getIntro() {
        return intro;
    }
}
