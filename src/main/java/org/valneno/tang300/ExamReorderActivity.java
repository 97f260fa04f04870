/*
 * Runs a reordering quiz. The start button fetches a round of poems, and showPoem splits the
 * current poem into lines and shuffles their indexes. render() rebuilds two tables: the untapped
 * lines in shuffled order and the tapped ones in tap order. Tapping the last line triggers
 * check(), which judges the order and reveals the next button; next advances current until the
 * round ends in showEnd(). The lines, shuffled and chosen lists are shared state that showPoem
 * resets for each poem and render reads on every tap.
 */
package org.valneno.tang300;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.valneno.business.Commons;
import org.valneno.business.ExamUtils;
import org.valneno.vo.Poem;

/**
 * Line reordering: the lines of a poem come shuffled and are tapped into their order; a tapped
 * line can be tapped back. A round is COUNT poems, scored like the other exams.
 */
public class ExamReorderActivity extends AdActivity {
    /**
     * Poems asked for per round; the score divides by the size of the list actually returned.
     */
    private static final int COUNT = 5;

    ExamUtils examUtils;
    List<Poem> list = new ArrayList<>();
    int current, rightCount;
    List<String> lines;
    /**
     * Both hold line indexes, not text: shuffled is the display order of the pool, and chosen is
     * the order the player tapped.
     */
    List<Integer> shuffled = new ArrayList<>();
    List<Integer> chosen = new ArrayList<>();
    TableLayout tlSentences, tlAnswer;
    TextView tvScore, tvPoemTitle, tvVerify, tvNext, tvTip;
    View sv, llStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_reorder);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
        examUtils = new ExamUtils(Commons.language);
        tlSentences = findViewById(R.id.tl_sentences);
        tlAnswer = findViewById(R.id.tl_answer);
        tvScore = findViewById(R.id.tv_score);
        tvPoemTitle = findViewById(R.id.tv_poem_title);
        tvVerify = findViewById(R.id.tv_verify);
        tvNext = findViewById(R.id.tv_next);
        tvTip = findViewById(R.id.tv_tip);
        sv = findViewById(R.id.sv);
        llStart = findViewById(R.id.ll_start);
        tvNext.setOnClickListener(v -> {
            current++;
            // After the last poem the round ends instead of loading another; the button reads
            // complete on that poem.
            if (current >= list.size()) {
                showEnd();
            } else {
                showPoem();
            }
        });
        findViewById(R.id.btn_start).setOnClickListener(v -> {
            list = examUtils.getReorderPoems(COUNT);
            current = 0;
            rightCount = 0;
            llStart.setVisibility(View.INVISIBLE);
            sv.setVisibility(View.VISIBLE);
            showPoem();
        });
        // The screen opens on the start panel; the quiz area stays hidden until a round begins.
        llStart.setVisibility(View.VISIBLE);
        sv.setVisibility(View.INVISIBLE);
    }

    private void showPoem() {
        Poem poem = list.get(current);
        lines = ExamUtils.lines(poem);
        shuffled.clear();
        for (int i = 0; i < lines.size(); i++) shuffled.add(i);
        // Reshuffles until the order differs from the poem's own, so a poem is never presented
        // already solved.
        do {
            Collections.shuffle(shuffled);
        } while (inOrder(shuffled));
        chosen.clear();
        tvPoemTitle.setText(MessageFormat.format("《{0}》 - {1}", poem.getTitle(), poem.getAuthor()));
        tvScore.setText(MessageFormat.format("{0}/{1}", current + 1, list.size()));
        tvVerify.setText(" ");
        tvNext.setText(current == list.size() - 1 ? R.string.complete : R.string.next);
        tvNext.setVisibility(View.INVISIBLE);
        render();
    }

    private static boolean inOrder(List<Integer> order) {
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i) != i) return false;
        }
        return true;
    }

    private void render() {
        // Read before the rows are built: once every line is placed, the answer rows get no
        // listener, so a finished order cannot be undone.
        boolean done = chosen.size() == lines.size();
        tlSentences.removeAllViews();
        for (int index : shuffled) {
            if (!chosen.contains(index)) {
                addRow(tlSentences, R.layout.exam_wrongword_text, index, v -> {
                    chosen.add(index);
                    render();
                    // render() runs first, so the answer table is already locked when check()
                    // shows the verdict.
                    if (chosen.size() == lines.size()) check();
                });
            }
        }
        tlAnswer.removeAllViews();
        for (int index : chosen) {
            addRow(tlAnswer, R.layout.exam_wrongword_answer_text, index, done ? null : v -> {
                // Integer.valueOf makes this remove the line index as an object; remove(int) would
                // drop the entry at that position instead.
                chosen.remove(Integer.valueOf(index));
                render();
            });
        }
    }

    private void addRow(TableLayout table, int layout, int index, View.OnClickListener listener) {
        TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.exam_reorder_table_row, table, false);
        TextView tv = (TextView) LayoutInflater.from(this).inflate(layout, row, false);
        tv.setText(lines.get(index));
        tv.setOnClickListener(listener);
        // Zero width with weight 1 lets the line fill the row's width.
        row.addView(tv, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        table.addView(row);
    }

    private void check() {
        if (inOrder(chosen)) {
            rightCount++;
            tvVerify.setText(R.string.verify_right);
            tvVerify.setTextColor(getResources().getColor(R.color.black));
            showSuccessDialog();
        } else {
            // A wrong order shows the correct lines, one per line, under the verdict.
            tvVerify.setText(getString(R.string.verify_wrong) + "\n" + String.join("\n", lines));
            tvVerify.setTextColor(getResources().getColor(R.color.dark_red));
        }
        tvNext.setVisibility(View.VISIBLE);
    }

    private void showSuccessDialog() {
        final AlertDialog successDialog = new AlertDialog.Builder(this, R.style.MyDialog).create();
        successDialog.show();
        Window window = successDialog.getWindow();
        window.setContentView(R.layout.dlg_success);
        String[] congratulations = {getString(R.string.exam_reorder_success0), getString(R.string.exam_reorder_success1), getString(R.string.exam_reorder_success2), getString(R.string.exam_reorder_success3), getString(R.string.exam_reorder_success4),};
        TextView textView = window.findViewById(R.id.tv);
        textView.setText(congratulations[new Random().nextInt(5)]);
        textView.setOnClickListener(v -> successDialog.dismiss());
    }

    /**
     * The score and the rating of its band, as the other exams give them.
     */
    private void showEnd() {
        llStart.setVisibility(View.VISIBLE);
        sv.setVisibility(View.INVISIBLE);
        float score = rightCount * 100f / list.size();
        int[] rates = {R.string.rate15, R.string.rate20, R.string.rate25, R.string.rate30, R.string.rate35, R.string.rate40};
        // Scores up to 37.5 get band 0; above that, each further 12.5 points starts a new band,
        // capped at 5. For example, 60 gives ceil(22.5 / 12.5) = 2, rate25, and 100 gives
        // ceil(62.5 / 12.5) = 5, rate40.
        int band = score <= 37.5f ? 0 : Math.min(5, (int) Math.ceil((score - 37.5f) / 12.5f));
        // The score is printed rounded to a whole number.
        tvTip.setText(String.format(Locale.getDefault(), "%.0f", score) + "分\n\n" + getString(rates[band]));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key closes the screen at once, mid-round or not; no progress is kept.
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
