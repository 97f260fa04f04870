package org.valneno.vo;

/**
 * One question of the author quiz: a sentence, its author and four author options.
 */
public class AuthorExam {
    private String sentence;
    private String author;
    private String[] options;

    public AuthorExam(String sentence, String author, String[] options) {
        this.sentence = sentence;
        this.author = author;
        this.options = options;
    }

    public String getSentence() {
        return sentence;
    }

    public String getAuthor() {
        return author;
    }

    public String[] getOptions() {
        return options;
    }
}
