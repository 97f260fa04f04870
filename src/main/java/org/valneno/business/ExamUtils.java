package org.valneno.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.valneno.vo.AuthorExam;
import org.valneno.vo.DifficultyExam;
import org.valneno.vo.Poem;
import org.valneno.vo.exam.Word;
import org.valneno.vo.exam.WrongWordPoem;

/**
 * The exams' questions, drawn at random from the shipped poem data.
 */
public class ExamUtils {
    private final DataLoader dataLoader;
    private final Random random = new Random();

    public ExamUtils(int language) {
        dataLoader = new DataLoader(language);
    }

    /**
     * The sentences of a poem, each up to its 。？！
     */
    public static List<String> sentences(Poem poem) {
        return split(poem, "(?<=[。？！])");
    }

    /**
     * The lines of a poem, each up to its punctuation mark.
     */
    public static List<String> lines(Poem poem) {
        return split(poem, "(?<=[，。？！；：])");
    }

    private static List<String> split(Poem poem, String after) {
        List<String> rt = new ArrayList<>();
        for (String s : poem.getContent().replaceAll("<br/>", "").split(after)) {
            if (!s.isEmpty()) rt.add(s);
        }
        return rt;
    }

    /**
     * The Tang poem, else the extra poem, that holds the sentence; null when none does.
     */
    public Poem searchPoem(String sentence) {
        List<Poem> found = dataLoader.search(sentence, DataLoader.SEARCH_CONTENT);
        if (found.isEmpty()) found = dataLoader.searchExtra(sentence, DataLoader.SEARCH_CONTENT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * level0 questions from the school poems, then level1 from the Tang poems: a sentence, its
     * author and four different authors to choose from.
     */
    public List<AuthorExam> loadDataByAuthorExam(int level0, int level1) {
        List<Poem> extra = dataLoader.getExtraList();
        List<Poem> tang = dataLoader.getList();
        List<String> authors = new ArrayList<>();
        for (Poem poem : tang) authors.add(poem.getAuthor());
        for (Poem poem : extra) authors.add(poem.getAuthor());
        List<AuthorExam> rt = authorExams(extra, level0, authors);
        rt.addAll(authorExams(tang, level1, authors));
        return rt;
    }

    private List<AuthorExam> authorExams(List<Poem> poems, int count, List<String> authors) {
        List<String[]> pool = new ArrayList<>();
        for (Poem poem : poems) {
            for (String sentence : sentences(poem)) pool.add(new String[]{sentence, poem.getAuthor()});
        }
        Collections.shuffle(pool, random);
        List<AuthorExam> rt = new ArrayList<>();
        for (String[] item : pool.subList(0, Math.min(count, pool.size()))) {
            rt.add(new AuthorExam(item[0], item[1], options(item[1], authors, 4).toArray(new String[0])));
        }
        return rt;
    }

    /**
     * The answer and count - 1 other candidates, shuffled.
     */
    private List<String> options(String answer, List<String> candidates, int count) {
        List<String> others = new ArrayList<>(new LinkedHashSet<>(candidates));
        others.removeAll(Collections.singleton(answer));
        Collections.shuffle(others, random);
        List<String> rt = new ArrayList<>(others.subList(0, Math.min(count - 1, others.size())));
        rt.add(random.nextInt(rt.size() + 1), answer);
        return rt;
    }

    /**
     * From the notes of the school poems: the line that holds a noted word, the word, and its
     * meaning among three others.
     */
    public List<DifficultyExam> getDifficultyExams(int count) {
        List<String[]> notes = new ArrayList<>();
        List<String> meanings = new ArrayList<>();
        for (Poem poem : dataLoader.getExtraList()) {
            for (String note : poem.getZhu().split("<br/>")) {
                String[] wordMeaning = note.replaceAll("。$", "").split("：", 2);
                for (String line : lines(poem)) {
                    if (wordMeaning.length == 2 && line.contains(wordMeaning[0])) {
                        notes.add(new String[]{line + "（" + wordMeaning[0] + "）", wordMeaning[1]});
                        meanings.add(wordMeaning[1]);
                        break;
                    }
                }
            }
        }
        Collections.shuffle(notes, random);
        List<DifficultyExam> rt = new ArrayList<>();
        for (String[] note : notes.subList(0, Math.min(count, notes.size()))) {
            rt.add(new DifficultyExam(note[0], note[1], options(note[1], meanings, 4)));
        }
        return rt;
    }

    /**
     * Dictation: a sentence with two characters left out; the answer is the two characters among
     * three other pairs from the poems.
     */
    public List<DifficultyExam> getSentenceExams(int count) {
        List<String> sentences = new ArrayList<>();
        for (Poem poem : dataLoader.getList()) sentences.addAll(sentences(poem));
        List<String> pairs = new ArrayList<>();
        for (String sentence : sentences) pairs.add(sentence.substring(0, 2));
        Collections.shuffle(sentences, random);
        List<DifficultyExam> rt = new ArrayList<>();
        for (String sentence : sentences.subList(0, Math.min(count, sentences.size()))) {
            int at;
            do {
                at = random.nextInt(sentence.length() - 1);
            } while (!isHan(sentence.charAt(at)) || !isHan(sentence.charAt(at + 1)));
            String answer = sentence.substring(at, at + 2);
            rt.add(new DifficultyExam(sentence.substring(0, at) + "＿＿" + sentence.substring(at + 2), answer, options(answer, pairs, 4)));
        }
        return rt;
    }

    /**
     * Poems of four to eight lines, for putting their lines back in order.
     */
    public List<Poem> getReorderPoems(int count) {
        List<Poem> rt = new ArrayList<>();
        for (Poem poem : dataLoader.getList()) {
            int lines = lines(poem).size();
            if (lines >= 4 && lines <= 8) rt.add(poem);
        }
        Collections.shuffle(rt, random);
        return new ArrayList<>(rt.subList(0, Math.min(count, rt.size())));
    }

    /**
     * Short poems as a grid, one line a row with its punctuation, padded to the longest; one to
     * three characters are replaced by characters of other poems.
     */
    public List<WrongWordPoem> getWrongWordQuestions(int count) {
        List<Poem> poems = new ArrayList<>(dataLoader.getList());
        poems.addAll(dataLoader.getExtraList());
        StringBuilder all = new StringBuilder();
        for (Poem poem : poems) all.append(poem.getContent().replaceAll("[^\\u4e00-\\u9fff]", ""));
        List<WrongWordPoem> rt = new ArrayList<>();
        Collections.shuffle(poems, random);
        for (Poem poem : poems) {
            List<String> lines = lines(poem);
            int column = 0;
            for (String line : lines) column = Math.max(column, line.length());
            if (lines.size() > 8 || column > 8) continue;
            Word[][] words = new Word[lines.size()][column];
            List<int[]> han = new ArrayList<>();
            for (int row = 0; row < lines.size(); row++) {
                for (int c = 0; c < column; c++) {
                    String text = c < lines.get(row).length() ? String.valueOf(lines.get(row).charAt(c)) : null;
                    words[row][c] = new Word(text, null);
                    if (text != null && isHan(text.charAt(0))) han.add(new int[]{row, c});
                }
            }
            Collections.shuffle(han, random);
            Set<String> used = new LinkedHashSet<>();
            for (int[] at : han.subList(0, 1 + random.nextInt(3))) {
                String right = words[at[0]][at[1]].getText();
                String wrong;
                do {
                    wrong = String.valueOf(all.charAt(random.nextInt(all.length())));
                } while (poem.getContent().contains(wrong) || !used.add(wrong));
                words[at[0]][at[1]] = new Word(right, wrong);
            }
            rt.add(new WrongWordPoem(poem.getTitle(), poem.getAuthor(), words));
            if (rt.size() == count) break;
        }
        return rt;
    }

    private static boolean isHan(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }
}
