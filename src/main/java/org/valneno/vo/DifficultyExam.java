package org.valneno.vo;

import java.util.List;

/**
 * One question of the difficult sentences exam; the answer is one of the options.
 */
public class DifficultyExam {
    private String question;
    private String answer;
    private List<String> options;

    public DifficultyExam(String question, String answer, List<String> options) {
        this.question = question;
        this.answer = answer;
        this.options = options;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public List<String> getOptions() {
        return options;
    }
}
