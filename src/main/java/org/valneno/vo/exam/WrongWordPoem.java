package org.valneno.vo.exam;

/**
 * A short poem laid out as a rectangular grid of words, some of them replaced by wrong
 * characters.
 */
public class WrongWordPoem {
    private String title;
    private String author;
    private Word[][] words;

    public WrongWordPoem(String title, String author, Word[][] words) {
        this.title = title;
        this.author = author;
        this.words = words;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public Word[][] getWords() {
        return words;
    }

    public int getWrongCount() {
        int count = 0;
        for (Word[] row : words) {
            for (Word word : row) {
                if (word.getWrongText() != null) count++;
            }
        }
        return count;
    }

    /**
     * Starts the question afresh: nothing is found yet.
     */
    public void init() {
        for (Word[] row : words) {
            for (Word word : row) {
                word.setFound(false);
            }
        }
    }

    public int getRow() {
        return words.length;
    }

    public int getColumn() {
        return words[0].length;
    }
}
