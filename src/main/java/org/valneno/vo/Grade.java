package org.valneno.vo;

/**
 * A school grade, the l attribute of the extra poems.
 */
public class Grade {
    private String level;

    public Grade(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
