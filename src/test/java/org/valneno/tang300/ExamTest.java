/*
 * Plays each quiz screen, reached from the exam dialog of the main menu, and checks scores,
 * feedback, dialogs and the question generators. fromExamMenu clicks an entry in that dialog's
 * window and builds the started screen from its intent. startRound presses start and waits for the
 * question view, and answer taps a radio option by its text. The rounds read the current question
 * through the activity's fields (exam, lines, wrongWordPoem), so the right answer is known
 * whichever question is drawn. The @Before method sets language 0 before each test builds a
 * screen.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.valneno.business.Commons;
import org.valneno.business.ExamUtils;
import org.valneno.vo.AuthorExam;
import org.valneno.vo.DifficultyExam;
import org.valneno.vo.exam.Word;
import org.valneno.vo.exam.WrongWordPoem;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    @Before
    public void simplified() {
        // Commons.language is static, so it is reset before each test in case another test changed
        // it.
        Commons.language = 0;
        FavoriteRecordingTest.freshFileProvider();
    }

    static <T extends Activity> T fromExamMenu(int entry, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_exam).performClick();
        // The menu entries live in the dialog's window, not the activity's view tree, so they are
        // found there.
        ShadowDialog.getLatestDialog().getWindow().findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void startRound(Activity activity) throws Exception {
        activity.findViewById(R.id.btn_start).performClick();
        // Polls up to 200 × 20 ms = 4 s, idling the main looper each time, until the question view
        // sv is visible after start.
        for (int i = 0; i < 200 && activity.findViewById(R.id.sv).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Taps the option with the given text, or the first other one when right is false.
     */
    static void answer(Activity activity, String answer, boolean right) {
        RadioGroup group = activity.findViewById(R.id.rdg_option);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            // The equals result is compared with right: with right true the button whose text
            // matches is tapped, and with false the first button that does not match. The button
            // is marked pressed only while its click runs.
            if (rb.getText().toString().equals(answer) == right) {
                rb.setPressed(true);
                rb.performClick();
                rb.setPressed(false);
                return;
            }
        }
    }

    @Test
    public void authorQuizRoundAllRight() throws Exception {
        // A round has 40 questions, and tv_score shows the current number over 40.
        ExamAuthorActivity activity = fromExamMenu(R.id.tv_exam2, ExamAuthorActivity.class);
        startRound(activity);
        for (int i = 0; i < 40; i++) {
            assertEquals((i + 1) + "/40", text(activity, R.id.tv_score));
            answer(activity, activity.exam.getAuthor(), true);
            assertEquals(activity.getString(R.string.verify_right), text(activity, R.id.tv_verify));
            // On the first question only, the details link starts ContentActivity for a result;
            // its content, with line breaks removed, must contain the question's sentence.
            if (i == 0) {
                activity.findViewById(R.id.tv_details).performClick();
                Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
                ContentActivity content = Robolectric.buildActivity(ContentActivity.class, details).setup().get();
                assertTrue(content.poem.getContent().replace("<br/>", "").contains(activity.exam.getSentence()));
            }
            activity.findViewById(R.id.tv_next).performClick();
        }
        // Forty right answers give 100 points and the rate40 remark.
        assertEquals("100分\n\n" + activity.getString(R.string.rate40), text(activity, R.id.tv_tip));
    }

    @Test
    public void difficultyAndDictationRoundsGradeTheAnswers() throws Exception {
        ExamDifficultyActivity difficulty = fromExamMenu(R.id.tv_exam3, ExamDifficultyActivity.class);
        startRound(difficulty);
        for (int i = 0; i < 20; i++) {
            // Each wrong answer shows the verify_wrong text followed by the right answer. Twenty
            // wrong answers end at 0 points with the rate15 remark.
            answer(difficulty, difficulty.exam.getAnswer(), false);
            assertEquals(difficulty.getString(R.string.verify_wrong) + difficulty.exam.getAnswer(), text(difficulty, R.id.tv_verify));
            difficulty.findViewById(R.id.tv_next).performClick();
        }
        assertEquals("0分\n\n" + difficulty.getString(R.string.rate15), text(difficulty, R.id.tv_tip));

        ExamSentenceActivity dictation = fromExamMenu(R.id.tv_exam1, ExamSentenceActivity.class);
        assertEquals(dictation.getString(R.string.exam1), text(dictation, R.id.tv_tip0));
        startRound(dictation);
        for (int i = 0; i < 20; i++) {
            DifficultyExam exam = dictation.exam;
            // Filling the blank with the answer must rebuild a sentence that searchPoem finds.
            assertNotNull(new ExamUtils(0).searchPoem(exam.getQuestion().replace("＿＿", exam.getAnswer())));
            // Right on even questions and wrong on odd ones, so 10 of 20 are right and the round
            // ends at 50 points.
            answer(dictation, exam.getAnswer(), i % 2 == 0);
            dictation.findViewById(R.id.tv_next).performClick();
        }
        assertEquals("50分\n\n" + dictation.getString(R.string.rate20), text(dictation, R.id.tv_tip));
    }

    /**
     * Taps the lines in the order of activity.lines, searching tl_sentences afresh for each one
     * because a tapped line leaves that table.
     */
    private static void tapInOrder(ExamReorderActivity activity) {
        for (String line : activity.lines) {
            TableLayout table = activity.findViewById(R.id.tl_sentences);
            for (int r = 0; r < table.getChildCount(); r++) {
                TextView tv = (TextView) ((TableRow) table.getChildAt(r)).getChildAt(0);
                if (tv.getText().toString().equals(line)) {
                    tv.performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void reorderRoundWithSuccessDialogAndUndo() throws Exception {
        ExamReorderActivity activity = fromExamMenu(R.id.tv_exam4, ExamReorderActivity.class);
        startRound(activity);
        TableLayout answer = activity.findViewById(R.id.tl_answer);
        int lines = activity.lines.size();
        // a line tapped by mistake goes back
        ((TableRow) ((TableLayout) activity.findViewById(R.id.tl_sentences)).getChildAt(0)).getChildAt(0).performClick();
        // A tapped sentence moves into tl_answer, and tapping it there returns it, bringing
        // tl_sentences back to its full count.
        assertEquals(1, answer.getChildCount());
        ((TableRow) answer.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(lines, ((TableLayout) activity.findViewById(R.id.tl_sentences)).getChildCount());
        // Five puzzles are solved in order. Each one shows a success dialog with one of five
        // texts, and the dialog is dismissed before moving on.
        for (int p = 0; p < 5; p++) {
            tapInOrder(activity);
            Dialog success = ShadowDialog.getLatestDialog();
            assertTrue(success.isShowing());
            String said = ((TextView) success.getWindow().findViewById(R.id.tv)).getText().toString();
            assertTrue(said.equals(activity.getString(R.string.exam_reorder_success0)) || said.equals(activity.getString(R.string.exam_reorder_success1))
                    || said.equals(activity.getString(R.string.exam_reorder_success2)) || said.equals(activity.getString(R.string.exam_reorder_success3))
                    || said.equals(activity.getString(R.string.exam_reorder_success4)));
            success.dismiss();
            activity.findViewById(R.id.tv_next).performClick();
        }
        assertEquals("100分\n\n" + activity.getString(R.string.rate40), text(activity, R.id.tv_tip));
    }

    @Test
    public void wrongWordRoundHelpsMistakesTimeoutAndShare() throws Exception {
        ExamWrongWordActivity activity = fromExamMenu(R.id.tv_exam5, ExamWrongWordActivity.class);
        TableLayout grid = activity.findViewById(R.id.tl_sentences);
        for (int q = 0; q < 20; q++) {
            WrongWordPoem poem = activity.wrongWordPoem;
            // Twenty questions, numbered in tv_nvg as "n / 20".
            assertEquals((q + 1) + " / 20", text(activity, R.id.tv_nvg));
            Word[][] words = poem.getWords();
            boolean helped = false;
            for (int r = 0; r < poem.getRow(); r++) {
                ViewGroup row = (ViewGroup) grid.getChildAt(r);
                // When a row has at most 6 columns, one view comes before the cells, so cell c is
                // child lead + c. Wider rows have no leading view.
                int lead = poem.getColumn() <= 6 ? 1 : 0;
                for (int c = 0; c < poem.getColumn(); c++) {
                    // Right cells, padding cells and cells already found are skipped. Every
                    // unfound wrong cell must show its wrong character.
                    if (words[r][c].getWrongText() == null || words[r][c].isFound()) continue;
                    assertEquals(words[r][c].getWrongText(), ((TextView) row.getChildAt(lead + c)).getText().toString());
                    // On the first question the first wrong cell met is handled by the help button
                    // instead of a tap, and the remaining cells are tapped.
                    if (q == 0 && !helped) {
                        activity.findViewById(R.id.tv_help).performClick();
                        helped = true;
                    } else {
                        row.getChildAt(lead + c).performClick();
                    }
                }
            }
            // The last question has no next step; finishing it leaves a dialog showing and the
            // details link visible, which opens ContentExtraActivity.
            if (q < 19) activity.findViewById(R.id.tv_next).performClick();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_details).getVisibility());
        activity.findViewById(R.id.tv_details).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentExtraActivity.class.getName(), details.getComponent().getClassName());
        ShadowDialog.getLatestDialog().dismiss();
        // an ad opened from the timer doesn't restart the countdown of a solved question
        activity.findViewById(R.id.tv_time).performClick();
        // The interstitial ad and its listener are read by reflection, and the listener's open and
        // close callbacks are invoked by hand. Idling 61 s then passes a full minute of the timer.
        AdListener ad = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mInterstitialAd"), "listener");
        ad.onAdOpened();
        ad.onAdClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a new round: a mistaken tap costs one of the allowed mistakes; the time-out offers a share
        ExamWrongWordActivity again = Robolectric.buildActivity(ExamWrongWordActivity.class).setup().get();
        WrongWordPoem poem = again.wrongWordPoem;
        int lead = poem.getColumn() <= 6 ? 1 : 0;
        ViewGroup first = (ViewGroup) ((TableLayout) again.findViewById(R.id.tl_sentences)).getChildAt(0);
        for (int c = 0; c < poem.getColumn(); c++) {
            Word w = poem.getWords()[0][c];
            // Picks a first-row cell that is right, not padding and not one of the punctuation
            // marks, so the tap is a real mistake.
            if (w.getWrongText() == null && w.getText() != null && !"，。？！".contains(w.getText())) {
                first.getChildAt(lead + c).performClick();
                break;
            }
        }
        // The hint starts from twice the wrong-word count and the mistake takes one off: with 2
        // wrong words, 2 × 2 − 1 = 3.
        assertEquals(again.getText(R.string.exam_wrong_word_change) + " X " + (poem.getWrongCount() * 2 - 1), text(again, R.id.tv_hint));
        again.findViewById(R.id.tv_time).performClick();
        // With the timer started and 61 s passed, the time-out shows a dialog whose positive
        // button shares.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) again.getWindow().getDecorView();
        // The window's views get a real 720 by 1280 size before the share button is pressed.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing opens a chooser and adds one use to the help button.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again).getNextStartedActivity().getAction());
        assertEquals(again.getText(R.string.exam_wrong_word_help) + " X 1", text(again, R.id.tv_help));
        // the shared second chance is timed too, and its time-out ends the round
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The failure title is looked up under the resource name as the code spells it.
        assertEquals(again.getString(R.string.exam_wrong_word_failuer), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void questionsAreAlwaysValid() {
        ExamUtils utils = new ExamUtils(0);
        // 15 plus 25 gives 40 author questions. Each has four distinct options including the
        // author, and its sentence leads back to that author's poem.
        List<AuthorExam> authors = utils.loadDataByAuthorExam(15, 25);
        assertEquals(40, authors.size());
        for (AuthorExam exam : authors) {
            assertEquals(4, new HashSet<>(Arrays.asList(exam.getOptions())).size());
            assertTrue(Arrays.asList(exam.getOptions()).contains(exam.getAuthor()));
            assertEquals(exam.getAuthor(), utils.searchPoem(exam.getSentence()).getAuthor());
        }
        List<DifficultyExam> difficulties = utils.getDifficultyExams(20);
        assertEquals(20, difficulties.size());
        for (DifficultyExam exam : difficulties) {
            // Difficulty options hold no duplicates and include the answer.
            assertEquals(exam.getOptions().size(), new HashSet<>(exam.getOptions()).size());
            assertTrue(exam.getOptions().contains(exam.getAnswer()));
        }
        List<WrongWordPoem> wrongWords = utils.getWrongWordQuestions(20);
        assertEquals(20, wrongWords.size());
        for (WrongWordPoem poem : wrongWords) {
            // Every wrong-word grid is rectangular, at most 8 columns wide, with 1 to 3 wrong
            // cells whose wrong character differs from the right one.
            assertTrue(poem.getColumn() <= 8);
            assertTrue(poem.getWrongCount() >= 1 && poem.getWrongCount() <= 3);
            for (Word[] row : poem.getWords()) {
                assertEquals(poem.getColumn(), row.length);
                for (Word w : row) {
                    if (w.getWrongText() != null) assertNotEquals(w.getText(), w.getWrongText());
                }
            }
        }
    }
}
