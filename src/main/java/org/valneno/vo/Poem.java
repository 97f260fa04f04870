package org.valneno.vo;

import java.io.Serializable;
import java.util.Objects;

/**
 * One poem as DataLoader reads it. Tang poems come from tangshi300.xml, extra poems from
 * poem_extra.xml. Content keeps its literal &lt;br/&gt; line separators. Two poems are equal when
 * their ids are equal, the key the favourites are stored under.
 */
public class Poem implements Serializable {
    private String id;
    private String title;
    private String author;
    private String chaodai;
    private String type;
    private String content;
    private String py;
    private String zhu;
    private String img;
    private String desc;
    private String grade;
    private String from;

    public Poem(String id, String title, String author, String chaodai, String content, String zhu, String img) {
        this(id, title, author, chaodai, "", content, null, zhu, img);
    }

    public Poem(String id, String title, String author, String chaodai, String content, String zhu, String img, String desc) {
        this(id, title, author, chaodai, "", content, null, zhu, img);
        this.desc = desc;
    }

    public Poem(String id, String title, String author, String chaodai, String type, String content, String py, String zhu, String img) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.chaodai = chaodai;
        this.type = type;
        this.content = content;
        this.py = py;
        this.zhu = zhu;
        this.img = img;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getChaodai() {
        return chaodai;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getPy() {
        return py;
    }

    public void setPy(String py) {
        this.py = py;
    }

    public String getZhu() {
        return zhu;
    }

    public void setZhu(String zhu) {
        this.zhu = zhu;
    }

    /**
     * The Tang poems' appreciation comes in the zhu slot of the 7 and 9 argument constructors, so
     * it stands in when no translation was given.
     */
    public String getDesc() {
        return desc != null ? desc : zhu;
    }

    /**
     * The translation as HTML, line breaks as &lt;br/&gt;; empty when there is none.
     */
    public String getFormatDesc() {
        return desc == null ? "" : desc.trim().replace("\n", "<br/>");
    }

    public String getImg() {
        return img;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Title, dynasty and author, then the content, as plain text to copy or share.
     */
    public String getPoemShare() {
        return "《" + title + "》\n" + chaodai + "·" + author + "\n" + content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Poem)) return false;
        return Objects.equals(id, ((Poem) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
