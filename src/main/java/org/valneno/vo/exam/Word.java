package org.valneno.vo.exam;

/**
 * One cell of the wrong-word grid: the right character, the wrong one shown in its place (null
 * when the cell is right) and whether the player has found it. A null text is a padding cell.
 */
public class Word {
    private String text;
    private String wrongText;
    private boolean found;

    public Word(String text, String wrongText) {
        this.text = text;
        this.wrongText = wrongText;
    }

    public String getText() {
        return text;
    }

    public String getWrongText() {
        return wrongText;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }
}
