/*
 * Runs a 40-question quiz in which each question shows a line of verse with four author options,
 * and scores the percentage answered correctly. The start button resets the counters, and loadData
 * fetches questions on a worker thread. The handler receives them on the UI thread, swaps the
 * start panel for the quiz panel and shows the first question through nextExam. The radio group
 * listener checks one answer per question and then reveals the next and details links. After the
 * last question, one more next click calls showEnd, which shows the score and a rating chosen by
 * score band.
 */
package org.valneno.tang300;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.business.Commons;
import org.valneno.business.ExamUtils;
import org.valneno.business.FileEncryptUtils;
import org.valneno.vo.AuthorExam;
import org.valneno.vo.Poem;

/**
 * 唐诗作者辨析试题
 */
public class ExamAuthorActivity extends AdActivity {
    /**
     * Message code used both when the loader thread builds its message and when the handler
     * filters messages; the two must match, or loaded questions are ignored.
     */
    private static final int Load_Data = 0x1000;
    /**
     * Passed as the two arguments of loadDataByAuthorExam; the quiz length is the literal 40 used
     * throughout this class.
     */
    private static final int level0 = 15;
    private static final int level1 = 25;
    
    Button btnStart;
    ScrollView sv;
    TextView tvSentence, tvVerify;
    RadioButton rb0, rb1, rb2, rb3;
    RadioGroup rdgOption;
    TextView tvNext, tvDetails;
    TextView tvScore, tvTip, tvTip0;
    LinearLayout llStart;
    String[] rates = new String[6];
    
    /**
     * Correct answers in the current round. The start button resets it, and it rises at most once
     * per question because the options are disabled after the first answer.
     */
    int rightCount;
    float score;
    
    AuthorExam exam;
    
    /**
     * Questions of the current round, replaced wholesale on each load; nextExam indexes it by
     * currentId, so it needs at least 40 entries.
     */
    List<AuthorExam> list = new ArrayList<>();
    /**
     * Index of the next question to show. After nextExam increments it, it also equals the number
     * of questions shown, and it is held at 40 on the last one.
     */
    int currentId = 0;
    
    ExamUtils examUtils;
    
    /**
     * Created while the activity is built on the UI thread, so a message sent from the loader
     * thread is handled where views may be changed.
     */
    Handler handler = new Handler(
            msg -> {
                if(msg.what == Load_Data) {
                    list.clear();
                    list.addAll((Collection<? extends AuthorExam>) msg.obj);
                    llStart.setVisibility(View.INVISIBLE);
                    sv.setVisibility(View.VISIBLE);
                    // Shows question 1; the next link is relabelled because the last question of
                    // an earlier round set it to the completion text.
                    nextExam();
                    tvNext.setText(R.string.next);
                }
                return true;
            }
    );
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_author);
    
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener((v) -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
        examUtils = new ExamUtils(Commons.language);
    
        // If the decryption cipher cannot be built, the error is printed and a null cipher is
        // carried into the background step below.
        Cipher cipher;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch(Exception e) {
            e.printStackTrace();
            cipher = null;
        }
        // 随机背景
        int bgIdx = new Random().nextInt(86);
        // bgIdx runs from 0 to 85, so the stream reads one of bg/bg0 to bg/bg85 and decrypts it
        // while reading; an IOException leaves bitmap null, and the default background stays.
        Bitmap bitmap = null;
        InputStream inputStream;
        try {
            inputStream = new CipherInputStream(getResources().getAssets().open("bg/bg" + bgIdx), cipher);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        LinearLayout llRoot = findViewById(R.id.ll_root);
        if(bitmap!=null) {
            llRoot.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    
        sv = findViewById(R.id.sv);
        llStart = findViewById(R.id.ll_start);
        tvSentence = findViewById(R.id.tv_sentence);
        tvVerify = findViewById(R.id.tv_verify);
        rb0 = findViewById(R.id.radioButton1);
        rb1 = findViewById(R.id.radioButton2);
        rb2 = findViewById(R.id.radioButton3);
        rb3 = findViewById(R.id.radioButton4);
        rdgOption = findViewById(R.id.rdg_option);
        tvNext = findViewById(R.id.tv_next);
        tvDetails = findViewById(R.id.tv_details);
        tvScore = findViewById(R.id.tv_score);
        tvTip = findViewById(R.id.tv_tip);
        tvTip0 = findViewById(R.id.tv_tip0);
        
        tvDetails.setVisibility(View.INVISIBLE);
        tvDetails.setOnClickListener(v -> {
            // Looks up the full poem by the shown sentence and opens it in ContentActivity,
            // sliding in from the left.
            Poem poem = examUtils.searchPoem(exam.getSentence());
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("poem", poem);
            startActivityForResult(intent, 0x1234);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });
        tvNext.setOnClickListener((v) -> nextExam());
        rdgOption.setOnClickListener((v) -> {
    
        });
        // Scores only when the newly checked button is being pressed. clearCheck in nextExam also
        // fires this listener, but with an id that matches no child, so view is null and nothing
        // is counted.
        rdgOption.setOnCheckedChangeListener((group, checkedId) -> {
            View view = rdgOption.findViewById(checkedId);
            if(view!=null && view.isPressed()) {
                RadioButton radioButton = findViewById(rdgOption.getCheckedRadioButtonId());
                if(radioButton==null) {
                    return;
                }
                // The chosen option is compared with the author by string equality.
                String answer = radioButton.getText().toString();
                if(answer.equals(exam.getAuthor())) {
                    tvVerify.setText(R.string.verify_right);
                    tvVerify.setTextColor(getResources().getColor(R.color.black));
                    rightCount++;
                } else {
                    tvVerify.setText(getString(R.string.verify_wrong) + exam.getAuthor());
                    tvVerify.setTextColor(getResources().getColor(R.color.dark_red));
                }
                // Disabling all four options makes each question answerable once, so rightCount
                // cannot count a question twice.
                rb0.setEnabled(false);
                rb1.setEnabled(false);
                rb2.setEnabled(false);
                rb3.setEnabled(false);
                // Example: 30 correct gives 30/40*100 = 75.0; showEnd recomputes the same value.
                score = rightCount*1f/40*100;
                tvNext.setVisibility(View.VISIBLE);
                tvDetails.setVisibility(View.VISIBLE);
            }
        });
    
        btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener((v) -> {
            // Resets the round. The counter shows 1/40 at once, while the questions arrive
            // asynchronously through loadData and the handler.
            currentId = 0;
            rightCount = 0;
            tvScore.setText(currentId+1+"/40");
            loadData();
        });
        rates[0] = getString(R.string.rate15);
        rates[1] = getString(R.string.rate20);
        rates[2] = getString(R.string.rate25);
        rates[3] = getString(R.string.rate30);
        rates[4] = getString(R.string.rate35);
        rates[5] = getString(R.string.rate40);
    
        llStart.setVisibility(View.VISIBLE);
        sv.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Fetches questions off the UI thread and hands the list to the handler as a Load_Data
     * message; each start click starts a new thread.
     */
    private void loadData() {
        new Thread(() -> {
            List<AuthorExam> list = examUtils.loadDataByAuthorExam(level0, level1);
            Message msg = handler.obtainMessage(Load_Data);
            msg.obj = list;
            handler.sendMessage(msg);
        }).start();
    }
    
    /**
     * Example: showing the 40th question moves currentId from 39 to 40 and relabels the next link
     * as complete; the following click takes the first branch into showEnd.
     */
    private void nextExam() {
        if(currentId >= 40) {
            showEnd();
            return;
        }
        // Unchecks the previous answer before the new texts are set; the listener ignores this
        // change because no button is pressed.
        rdgOption.clearCheck();
        exam = list.get(currentId);
        tvSentence.setText(exam.getSentence());
        tvVerify.setText(" ");
        rb0.setText(exam.getOptions()[0]);
        rb1.setText(exam.getOptions()[1]);
        rb2.setText(exam.getOptions()[2]);
        rb3.setText(exam.getOptions()[3]);
        currentId++;
        rb0.setEnabled(true);
        rb1.setEnabled(true);
        rb2.setEnabled(true);
        rb3.setEnabled(true);
        tvDetails.setVisibility(View.INVISIBLE);
        tvNext.setVisibility(View.INVISIBLE);
        if(currentId >= 40) {
            currentId = 40;
            tvNext.setText(R.string.complete);
        }
        tvScore.setText(currentId +"/40");
    }
    /**
     * 根据得分设置不同的评价
     */
    private void showEnd() {
        // The band is picked from the unrounded score, while the text is rounded: 15 correct gives
        // 37.5, shown as 38分 but rated with rates[0]; 36 correct gives 90 and rates[5].
        llStart.setVisibility(View.VISIBLE);
        sv.setVisibility(View.INVISIBLE);
        score = rightCount*1f/40*100;
        String scoreStr = String.format(Locale.getDefault(), "%.0f", score)+"分";
        // Text size in sp is half the score with a floor of 16: 100 gives 50, and 20 gives 10,
        // raised to 16.
        float textSize = score/2;
        textSize = textSize<16 ? 16 : textSize;
        if(score<=37.5) {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[0]);
            // The first span covers only the score; the second starts after the two newlines and
            // sets the rating text to 24 sp.
            ss.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0,
                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(24, true), scoreStr.length()+2,
                    ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(ss);
        } else if(score>37.5 && score<=50f) {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[1]);
            ss.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0,
                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(24, true), scoreStr.length()+2,
                    ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(ss);
        } else if(score>50f && score<=62.5) {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[2]);
            ss.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0,
                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(24, true), scoreStr.length()+2,
                    ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(ss);
        } else if(score>62.5 && score<=75f) {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[3]);
            ss.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0,
                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(24, true), scoreStr.length()+2,
                    ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(ss);
        } else if(score>75f && score<=87.5) {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[4]);
            ss.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0,
                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(24, true), scoreStr.length()+2,
                    ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(ss);
        } else {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[5]);
            ss.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0,
                    scoreStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(24, true), scoreStr.length()+2,
                    ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(ss);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same right slide as the toolbar arrow, not the
        // default transition.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
