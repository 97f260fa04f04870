package org.valneno.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of tags from the tags file.
 */
public class Category {
    private String name;
    private List<Tag> tags = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
