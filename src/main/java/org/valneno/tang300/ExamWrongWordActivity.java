/*
 * Runs a timed quiz in which each of 20 poems is shown as a grid of characters, some replaced by
 * wrong ones, and the player taps the wrong ones to find them. loadData fetches the questions from
 * ExamUtils; showQuestions then builds the grid and the answer row for the poem at current and
 * starts a fresh countdown. Correct taps, the help button and wrong taps all update shared
 * counters (findCount, tipCount, helpCount) that decide when a question is solved or lost. Losing
 * first offers a share dialog, where sharing renders a snapshot image and grants one retry; after
 * that, losses open the failure dialog. Tapping the timer shows an interstitial ad that pauses and
 * resumes the countdown.
 */
package org.valneno.tang300;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.business.ExamUtils;
import org.valneno.vo.Poem;
import org.valneno.vo.exam.Word;
import org.valneno.vo.exam.WrongWordPoem;

public class ExamWrongWordActivity extends AdActivity {
    private final static String TAG = ExamWrongWordActivity.class.getName();
    /**
     * Built with Commons.language in onCreate and used by loadData to draw the question list.
     */
    ExamUtils examUtils;

    LinearLayout frameLayout;
    TableLayout tlSentences, tlAnswer;
    TextView tvNext, tvDetails, tvNvg, tvHint, tvPoemTitle, tvTime, tvHelp, tvTip;

    /**
     * One cell per grid position of the current poem's words; rebuilt by showQuestions, so indices
     * always match getWords() of wrongWordPoem.
     */
    TextView[][] tvAs;
    /**
     * Six answer cells holding up to three pairs: index findCount*2 gets the wrong character,
     * findCount*2+1 the correct one.
     */
    TextView[] tvs;

    int fontSize = 22;

    /**
     * Number of wrong characters found in the current question; it selects the answer pair to fill
     * and is compared with getWrongCount() to detect completion.
     */
    int findCount = 0;

    CountDownTimer countDownTimer;
    File file;
    WrongWordPoem wrongWordPoem;

    List<WrongWordPoem> list = new ArrayList<>();

    /**
     * Index into list of the question on screen; ranges from 0 to countQuestions - 1.
     */
    int current = 0;
    /**
     * Wrong taps still allowed on this question; the question is lost when a wrong tap drives it
     * below zero.
     */
    int tipCount = 0;
    /**
     * Help uses left; showQuestions adds one per question, so unused helps carry over. After
     * loadData sets 2, the first question shows 3.
     */
    int helpCount = 2;

    /**
     * Once a share has been made, later losses skip the share dialog and open the failure dialog;
     * loadData does not clear it, so this holds after a restart too.
     */
    boolean isShare = false;

    private int countQuestions = 20;

    /**
     * Milliseconds left at the last timer tick, used by resumeTime to restart the countdown after
     * an ad.
     */
    private long remainingTime;

    /**
     * Request code for the create-document picker that share uses on old Android versions; matched
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_CREATE_FILE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_wrong_word);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        examUtils = new ExamUtils(Commons.language);

        frameLayout = findViewById(R.id.frameLayout);
        tlSentences = findViewById(R.id.tl_sentences);
        tlAnswer = findViewById(R.id.tl_answer);
        tvNext = findViewById(R.id.tv_next);
        tvNvg = findViewById(R.id.tv_nvg);
        tvHint = findViewById(R.id.tv_hint);
        tvPoemTitle = findViewById(R.id.tv_poem_title);
        tvTime = findViewById(R.id.tv_time);
        tvTip = findViewById(R.id.tv_tip);
        tvHelp = findViewById(R.id.tv_help);
        // Next advances only while a later question exists; it stays disabled until the current
        // question is solved.
        tvNext.setOnClickListener(view -> {
            if (current < countQuestions - 1) {
                current++;
                showQuestions();
            }
        });
        tvDetails = findViewById(R.id.tv_details);
        tvDetails.setVisibility(View.INVISIBLE);

        // Looks up the full poem by the current question's title and author and opens it in
        // ContentExtraActivity; if the lookup finds nothing, the tap does nothing.
        tvDetails.setOnClickListener(view -> {
            Poem poem = new DataLoader(Commons.language).searchAllPoem(wrongWordPoem.getTitle(), wrongWordPoem.getAuthor());
            if (poem == null) {
                return;
            }
            Intent intent = new Intent(this, ContentExtraActivity.class);
            intent.putExtra("poem", poem);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        // A help reveals the first wrong word not yet found, scanning rows top to bottom and
        // columns left to right, and marks it exactly as a correct tap would.
        tvHelp.setOnClickListener(view -> {
            // The count drops before the reveal, and the button is disabled once it reaches zero,
            // so the last use still reveals a word.
            helpCount--;
            tvHelp.setText(String.format(getText(R.string.exam_wrong_word_help) + " X %d", helpCount));
            if (helpCount < 1) {
                tvHelp.setEnabled(false);
            }
            Word[][] words = wrongWordPoem.getWords();
            for (int row = 0; row < words.length; row++) {
                for (int column = 0; column < words[row].length; column++) {
                    if (words[row][column].getWrongText() != null && !words[row][column].isFound()) {
                        words[row][column].setFound(true);
                        tvAs[row][column].setBackgroundColor(ContextCompat.getColor(this, R.color.light_green));
                        tvs[findCount * 2].setText(words[row][column].getWrongText());
                        tvs[findCount * 2 + 1].setText(words[row][column].getText());
                        tvAs[row][column].setEnabled(false);
                        findCount++;
                        // Same completion steps as in tvAClick: stop the timer, show details,
                        // freeze the grid, then either show the success dialog on the last
                        // question or enable Next.
                        if (findCount == wrongWordPoem.getWrongCount()) {
                            countDownTimer.cancel();
                            tvDetails.setVisibility(View.VISIBLE);
                            setTvAsEnable(false);
                            tvHelp.setEnabled(false);
                            if (current == countQuestions - 1) {
                                showSuccessDialog();
                            } else {
                                tvNext.setEnabled(true);
                            }
                        }
                        // Only one word is revealed per help, so the scan ends at the first match.
                        return;
                    }
                }
            }
        });
        // loadData must fill list before showQuestions reads list.get(current); showQuestions also
        // creates the countDownTimer that the other handlers cancel.
        loadData();
        showQuestions();
        // Tapping the time display asks for an interstitial ad; the listener set in
        // initInterstitialAD shows it once loaded and pauses the countdown while it is open.
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadInterstitialAD();
            }
        });
        initInterstitialAD();
    }

    /**
     * Stops the countdown without clearing remainingTime, so resumeTime can continue from the last
     * tick.
     */
    private void pauseTime() {
        countDownTimer.cancel();
    }

    private void resumeTime() {
        // This restarts from the remaining time reported by the last tick. Ticks come one second
        // apart, so the player can regain up to a second. A solved question, whose details are
        // showing, stays untimed.
        if (tvDetails.getVisibility() != View.VISIBLE) {
            showTime(remainingTime);
        }
    }

    /**
     * Resets progress to the first question and draws a new set of countQuestions questions;
     * helpCount becomes 2 here and 3 once showQuestions adds its per-question help.
     */
    private void loadData() {
        current = 0;
        helpCount = 2;
        list = examUtils.getWrongWordQuestions(countQuestions);
    }

    /**
     * Replaces countDownTimer with a new one-second-tick timer. Each tick stores the remaining
     * time and shows whole seconds; at time-out the player gets the share dialog on the first loss
     * and the failure dialog after a share.
     */
    private void showTime(long millisInFuture) {
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long remainingTime) {
                ExamWrongWordActivity.this.remainingTime = remainingTime;
                // If the activity is finishing, the timer cancels itself instead of updating a
                // view that is going away.
                if (ExamWrongWordActivity.this.isFinishing()) {
                    countDownTimer.cancel();
                } else {
                    tvTime.setText(MessageFormat.format("{0}", String.valueOf(remainingTime / 1000)));
                }
            }

            @Override
            public void onFinish() {
                if (isShare) {
                    showFailureDialog();
                } else {
                    showShareDialog();
                }
            }
        }.start();
    }

    /**
     * Builds the whole screen for list.get(current): restarts the timer, resets the per-question
     * counters, then inflates the character grid and the answer row.
     */
    private void showQuestions() {
        // The extra 150 ms makes the first tick, which comes right at start, read 60150 / 1000 =
        // 60 seconds rather than 59.
        showTime(60 * 1000 + 150);

        helpCount++;
        tvHelp.setText(String.format(getText(R.string.exam_wrong_word_help) + " X %d", helpCount));
        tvHelp.setEnabled(true);

        findCount = 0;

        wrongWordPoem = list.get(current);
        wrongWordPoem.init();

        // Wrong taps allowed are twice the number of wrong characters; with 2 wrong characters, 4
        // wrong taps are allowed and the fifth loses the question.
        tipCount = wrongWordPoem.getWrongCount() * 2;
        tvHint.setText(String.format(getText(R.string.exam_wrong_word_change) + " X %d", tipCount));
        tvHint.setEnabled(true);

        tvNext.setEnabled(false);

        tvTip.setText(String.format(getResources().getString(R.string.exam_wrong_word_tip), wrongWordPoem.getWrongCount()));
        tvPoemTitle.setText(MessageFormat.format("{0} - {1}", wrongWordPoem.getAuthor(), wrongWordPoem.getTitle()));

        tvDetails.setVisibility(View.INVISIBLE);

        // Both tables are cleared because each question rebuilds its cells and listeners from
        // scratch.
        tlAnswer.removeAllViews();
        tlSentences.removeAllViews();

        tvNvg.setText(MessageFormat.format("{0} / {1}", current + 1, countQuestions));

        // Converts dp sizes into pixels for the current screen density, used as margins for the
        // answer cells and grid cells.
        int padding16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int padding8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        tvAs = new TextView[wrongWordPoem.getRow()][wrongWordPoem.getColumn()];

        Word[][] words = wrongWordPoem.getWords();
        for (int row = 0; row < wrongWordPoem.getRow(); row++) {
            TableRow tableRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.exam_reorder_table_row, null, false);
            // Every cell has weight 1 and width 0, so cells share the row equally. Short rows get
            // one invisible leading cell and invisible trailing cells to fill eight slots: 5
            // columns gives 1 + 5 + 2 = 8 cells, and 6 gives 1 + 6 + 1 = 8.
            if (wrongWordPoem.getColumn() <= 6) {
                TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.exam_wrongword_text, null, false);
                textView.setVisibility(View.INVISIBLE);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layoutParams.setMargins(margin, margin, margin, margin);
                tableRow.addView(textView, layoutParams);
            }
            for (int column = 0; column < wrongWordPoem.getColumn(); column++) {
                tvAs[row][column] = (TextView) LayoutInflater.from(this).inflate(R.layout.exam_wrongword_text, null, false);
                // Positions with no text stay as invisible placeholders so the grid columns line
                // up; only cells with text get a click handler.
                if (words[row][column].getText() != null) {
                    tvAs[row][column].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    tvAs[row][column].setOnClickListener(new tvAClick(row, column));
                    // A word that has a wrong text shows the wrong character, which the player
                    // must find; the rest show their real text.
                    if (words[row][column].getWrongText() != null) {
                        tvAs[row][column].setText(words[row][column].getWrongText());
                    } else {
                        tvAs[row][column].setText(words[row][column].getText());
                    }
                    // Full-width Chinese punctuation cells are shown but disabled and without
                    // background, so they cannot be tapped as a wrong guess.
                    if (words[row][column].getText().equals("，") ||
                            words[row][column].getText().equals("。") ||
                            words[row][column].getText().equals("？") ||
                            words[row][column].getText().equals("！")
                    ) {
                        tvAs[row][column].setEnabled(false);
                        tvAs[row][column].setBackground(null);
                    }
                } else {
                    tvAs[row][column].setVisibility(View.INVISIBLE);
                }
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layoutParams.setMargins(margin, margin, margin, margin);
                tableRow.addView(tvAs[row][column], layoutParams);
            }
            // With 8 columns the loop bound is 8 - 8 - 1 = -1, so no trailing cells are added;
            // with 7 columns it is 0, so that row has 7 cells and no padding cells.
            if (wrongWordPoem.getColumn() <= 8) {
                for (int column = 0; column < (8 - wrongWordPoem.getColumn() - 1); column++) {
                    TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.exam_wrongword_text, null, false);
                    textView.setVisibility(View.INVISIBLE);
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    tableRow.addView(textView, layoutParams);
                }
            }
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlSentences.addView(tableRow, layoutParams);
        }

        // The answer row is always six cells, three pairs, filled in the order words are found.
        tvs = new TextView[6];
        TableRow tableRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.exam_reorder_table_row, null, false);
        for (int i = 0; i < 6; i++) {
            tvs[i] = (TextView) LayoutInflater.from(this).inflate(R.layout.exam_wrongword_answer_text, null, false);
            tvs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Cells 1 and 3 end the first two pairs and get a wider right margin to separate the
            // pairs; cell 5 ends the row and keeps the normal margin.
            if (i % 2 == 1 && i < tvs.length - 1) {
                layoutParams.setMargins(padding4, padding4, padding16, padding4);
            } else {
                layoutParams.setMargins(padding4, padding4, padding4, padding4);
            }

            tableRow.addView(tvs[i], layoutParams);
        }

        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlAnswer.addView(tableRow, layoutParams);
        // Pairs beyond the wrong count are hidden: one wrong word leaves cells 0 and 1 visible,
        // two leave cells 0 to 3, and any other count shows all six.
        switch (wrongWordPoem.getWrongCount()) {
            case 1:
                for (int i = 2; i < 6; i++) {
                    tvs[i].setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                for (int i = 4; i < 6; i++) {
                    tvs[i].setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    //点击事件
    class tvAClick implements View.OnClickListener {
        /**
         * Row and column of the grid cell this listener belongs to, used to find its Word in
         * wrongWordPoem.
         */
        int i, j;

        tvAClick(int i, int j) {
            this.i = i;
            this.j = j;

        }

        @Override
        public void onClick(View view) {
            // A tap on a character without a wrong text costs one wrong tap; a tap on one with a
            // wrong text records it as found.
            TextView textView = (TextView) view;
            if (TextUtils.isEmpty(textView.getText())) {
                return;
            }
            Word word = wrongWordPoem.getWords()[i][j];
            if (word.getWrongText() == null) {
                // The wrong cell turns red before the limit check, so the last mistake is also
                // marked.
                textView.setBackgroundColor(ContextCompat.getColor(ExamWrongWordActivity.this, R.color.light_red));
                tipCount--;
                // tipCount starts at twice the wrong count, so the question is lost only on the
                // tap that takes it below zero.
                if (tipCount < 0) {
                    countDownTimer.cancel();
                    if (isShare) {
                        showFailureDialog();
                    } else {
                        showShareDialog();
                    }
                } else {
                    tvHint.setText(String.format(getText(R.string.exam_wrong_word_change) + " X %d", tipCount));
                    // Disabling the cell keeps the same wrong cell from being charged twice.
                    textView.setEnabled(false);
                    // Pulses the counter text from 16 sp up to 26 and back to 16 over 300 ms as
                    // feedback for the lost try.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(16, 26, 16);
                    valueAnimator.setInterpolator(new LinearInterpolator());
                    valueAnimator.setDuration(300);
                    valueAnimator.addUpdateListener(animator -> {
                        float value = (float) animator.getAnimatedValue();
                        tvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
                    });
                    valueAnimator.start();
                }
            } else {
                word.setFound(true);
                textView.setBackgroundColor(ContextCompat.getColor(ExamWrongWordActivity.this, R.color.light_green));
                // Fills the next free answer pair; findCount then moves on so the next find uses
                // the following pair.
                tvs[findCount * 2].setText(word.getWrongText());
                tvs[findCount * 2 + 1].setText(word.getText());
                textView.setEnabled(false);
                findCount++;
                // When the last wrong character is found the timer stops and the whole grid is
                // disabled so no further taps count.
                if (findCount == wrongWordPoem.getWrongCount()) {
                    countDownTimer.cancel();
                    tvDetails.setVisibility(View.VISIBLE);
                    setTvAsEnable(false);
                    tvHelp.setEnabled(false);
                    if (current == countQuestions - 1) {
                        showSuccessDialog();
                    } else {
                        tvNext.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Sets every grid cell, including invisible placeholders and punctuation, to the given enabled
     * state.
     */
    private void setTvAsEnable(boolean enable) {
        for (int i = 0; i < tvAs.length; i++) {
            for (int j = 0; j < tvAs[i].length; j++) {
                tvAs[i][j].setEnabled(enable);
            }
        }
    }

    /**
     * Shown after the share retry is used up. It cannot be dismissed by back or an outside tap, so
     * the player must restart from the first question or leave.
     */
    private void showFailureDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(ExamWrongWordActivity.this)
                .setTitle(R.string.exam_wrong_word_failuer)
                .setPositiveButton(R.string.exam_wrong_word_restart, (dialog, which) -> {
                    loadData();
                    showQuestions();
                })
                .setNegativeButton(R.string.exam_wrong_word_quit, (dialog, i) -> {
                    finish();
                    overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * First loss of a session: sharing keeps the current question and resets its wrong-tap and
     * help counters; restart reloads all questions; quit closes the activity. Like the failure
     * dialog it cannot be dismissed without a choice.
     */
    private void showShareDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(ExamWrongWordActivity.this)
                .setTitle(R.string.exam_wrong_word_share_tip)
                .setPositiveButton(R.string.share, (dialog, which) -> {
                    shareImage();
                    // Set after shareImage returns so that the next loss goes to the failure
                    // dialog instead of this one.
                    isShare = true;
                    tipCount = wrongWordPoem.getWrongCount() * 2;
                    tvHint.setText(String.format(getText(R.string.exam_wrong_word_change) + " X %d", tipCount));
                    helpCount = 1;
                    tvHelp.setText(String.format(getText(R.string.exam_wrong_word_help) + " X %d", helpCount));
                    // The question goes on with a new countdown, whose time-out goes straight to
                    // the failure dialog.
                    showTime(60 * 1000 + 150);
                })
                .setNegativeButton(R.string.exam_wrong_word_restart, (dialog, which) -> {
                    loadData();
                    showQuestions();
                })
                .setNeutralButton(R.string.exam_wrong_word_quit, (dialog, i) -> {
                    finish();
                    overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Draws the current frameLayout into a new bitmap of its measured size, in RGB_565 with no
     * alpha channel. The caller owns the bitmap and recycles it.
     */
    public Bitmap getImage() {
        frameLayout.setDrawingCacheEnabled(true);
        frameLayout.buildDrawingCache();//启用DrawingCache并创建位图
        Bitmap bitmap = Bitmap.createBitmap(frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);    //创建一个相同大小的画布

        frameLayout.draw(canvas); //将视图内容画到画布上
        return bitmap;
    }

    /**
     * Composes a 960 x 1800 white image: the screen snapshot scaled into the box from (30, 30) to
     * (930, 1330), a 200 x 200 drawable at the lower right starting at (730, 1360), and a text
     * block to its left.
     */
    public void shareImage() {
        Bitmap bitmap = Bitmap.createBitmap(960, 1800, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);    //创建一个相同大小的画布
        canvas.drawColor(getResources().getColor(android.R.color.white));
        Bitmap copy = getImage();
        Rect rSrc = new Rect(0, 0, copy.getWidth(), copy.getHeight());
        // The snapshot is stretched to this 900 x 1300 box whatever its own aspect ratio.
        Rect rDst = new Rect(30, 30, 960 - 30, 1330);
        canvas.drawBitmap(copy, rSrc, rDst, null);

        //绘制二维码
        Drawable drawable = getResources().getDrawable(R.drawable.qrcode200);
        drawable.setBounds(0, 0, 200, 200);
        canvas.save();
        canvas.translate(960 - 200 - 30, 1330 + 30);
        drawable.draw(canvas);
        canvas.restore();

        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(getResources().getColor(R.color.black));
        textPaint.setTextSize(60);

        // Text width is 960 - 200 - 90 = 670 px, the space left of the drawable after three 30 px
        // gaps, so longer text wraps rather than running under it.
        StaticLayout layout = new StaticLayout("扫码体验唐诗宋词", textPaint, 960 - 200 - 30 * 3, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0.0f, true);
        canvas.save();
        canvas.translate(30, 1330 + 30);
        layout.draw(canvas);
        canvas.restore();

        // share writes the bitmap to a file before it returns, so recycling both bitmaps afterward
        // does not affect the shared image.
        share(bitmap);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (!copy.isRecycled()) {
            copy.recycle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result is handled; a cancelled picker leaves the cache file unshared.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The create-document result comes from share on versions below M. The cache file is
        // copied into the chosen document, which is then shared.
        if (requestCode == REQUEST_CODE_FOR_CREATE_FILE) {
            if (data != null) {
                Uri uri = null;

                Uri localImageUri = data.getData();

                // Below N a plain file uri is used as the source; from N on a FileProvider content
                // uri is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getApplicationContext(), Commons.FILE_CONTENT_FILEPROVIDER, file);

                } else {
                    uri = Uri.fromFile(file);
                }
                exportFileFromUri(uri, localImageUri);

                goShare(localImageUri);
            }
        } else if (requestCode == 111) {
            showQuestions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the custom dialog style, with its content set after show() so the layout replaces the
     * dialog's own content. Tapping the message dismisses it.
     */
    private void showSuccessDialog() {
        final AlertDialog successDialog = new AlertDialog.Builder(this, R.style.MyDialog).create();
        successDialog.show();
        Window window = successDialog.getWindow();
        window.setContentView(R.layout.dlg_success);
        String[] congratulations = {getString(R.string.exam_reorder_success0), getString(R.string.exam_reorder_success1), getString(R.string.exam_reorder_success2), getString(R.string.exam_reorder_success3), getString(R.string.exam_reorder_success4),};
        TextView textView = window.findViewById(R.id.tv);
        // nextInt(5) yields 0 to 4, matching the five congratulation strings.
        textView.setText(congratulations[new Random().nextInt(5)]);
        textView.setOnClickListener(v -> successDialog.dismiss());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the activity with the same slide-out animation as the toolbar arrow and
            // consumes the key event.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 保存图片亦分享
     */
    private void share(Bitmap bitmap) {


        //首先保存图片
        // The file is kept in a field because onActivityResult copies it into the document the
        // user chose.
        file = new File(getCacheDir(), "shareImage.jpg");

        // The image is written as a JPEG at quality 100; a write failure is only logged, and
        // sharing still goes on with whatever is in the file.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On Q and later the image is copied into a new MediaStore entry under Pictures/screen and
        // that entry is shared. From M to P the cache file is shared through FileProvider. Below M
        // the user picks a target document and onActivityResult finishes the share.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DESCRIPTION, "share");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "share.jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.TITLE, "share.jpg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "screen");

            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Creates an empty entry with the values above; exportFileFromUri then fills it with
            // the cache file's bytes.
            Uri localImageUri = getContentResolver().insert(external, values);

            Log.d("", localImageUri.toString());

            Uri uri = FileProvider.getUriForFile(getApplicationContext(), Commons.FILE_CONTENT_FILEPROVIDER, file);

            exportFileFromUri(uri, localImageUri);

            goShare(localImageUri);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), Commons.FILE_CONTENT_FILEPROVIDER, file);
                goShare(uri);
            } else {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TITLE, "share.jpg");

                startActivityForResult(intent, REQUEST_CODE_FOR_CREATE_FILE);
            }
        }
    }

    /**
     * Sends the image with ACTION_SEND through a chooser and grants receivers read access to the
     * uri, which the content uris used here require.
     */
    private void goShare(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * Streams the source into the target in 4 KB chunks until read returns -1 at end of data. If
     * either stream cannot be opened, nothing is copied, and IOExceptions are only logged.
     */
    private void exportFileFromUri(Uri sourceFileUri, Uri targetFileUri) {
        try (InputStream in = getContentResolver().openInputStream(sourceFileUri); OutputStream out = getContentResolver().openOutputStream(targetFileUri)) {
            final byte[] buffer = new byte[4096];
            if (in != null && out != null) {
                while (true) {
                    int read = in.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private InterstitialAd mInterstitialAd;

    /**
     * Sets up the ad once in onCreate. Each tap on the timer loads an ad, and the listener shows
     * it as soon as it loads, stopping the countdown while it is open and restarting it from
     * remainingTime when it closes.
     */
    private void initInterstitialAD() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                resumeTime();
            }


            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                pauseTime();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // isLoaded is checked again before show, and if it is false only a debug message
                // is logged.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
    }

    /**
     * Each call requests a new ad; showing it is left to onAdLoaded in the listener set by
     * initInterstitialAD.
     */
    private void loadInterstitialAD() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
