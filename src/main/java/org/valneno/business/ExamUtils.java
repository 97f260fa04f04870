package org.valneno.business;

import java.util.ArrayList;
import java.util.List;

import org.valneno.vo.AuthorExam;
import org.valneno.vo.DifficultyExam;
import org.valneno.vo.Poem;
import org.valneno.vo.exam.WrongWordPoem;

public class ExamUtils {
    private final int language;

    public ExamUtils(int language) {
        this.language = language;
    }

    public Poem searchPoem(String sentence) {
        return null;
    }

    public List<AuthorExam> loadDataByAuthorExam(int level0, int level1) {
        return new ArrayList<>();
    }

    public List<DifficultyExam> getDifficultyExams(int count) {
        return new ArrayList<>();
    }

    public List<WrongWordPoem> getWrongWordQuestions(int count) {
        return new ArrayList<>();
    }
}
