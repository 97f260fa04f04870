/*
 * Runs a quiz of COUNT questions, each with a varying number of options built as radio buttons at
 * runtime, and scores the percentage answered correctly. The start button resets the counters, and
 * loadData fetches questions on a worker thread. The handler receives them on the UI thread, swaps
 * the start panel for the quiz panel and calls nextExam. nextExam rebuilds the option buttons for
 * each question, and the radio group listener checks the first pressed answer and locks the
 * buttons. After the last question, one more next click calls showEnd to show the score with a
 * band-based rating.
 */
package org.valneno.tang300;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import org.valneno.vo.DifficultyExam;

/**
 * 难度辨析试题
 */
public class ExamDifficultyActivity extends AdActivity {
    /**
     * Message code the handler matches on.
     */
    private static final int Load_Data = 0x1000;
    /**
     * Questions per round. It sets the fetch size, the end test in nextExam, the progress text and
     * the score divisor, so each correct answer adds 100/20 = 5 points.
     */
    private static final int COUNT = 20;
    
    Button btnStart;
    ScrollView sv;
    TextView tvSentence, tvVerify;
    /**
     * Holds only the current question's buttons; nextExam makes a new array sized to that
     * question's options.
     */
    RadioButton[] rbs;
    RadioGroup rdgOption;
    TextView tvNext;
    TextView tvScore, tvTip;
    LinearLayout llStart;
    String[] rates = new String[6];
    
    int rightCount;
    float score;
    
    DifficultyExam exam;
    
    /**
     * Filled by the handler; nextExam reads list.get(currentId), so the fetched list needs COUNT
     * entries.
     */
    List<DifficultyExam> list = new ArrayList<>();
    int currentId = 0;
    
    ExamUtils examUtils;
    
    /**
     * Built on the UI thread, so the loader thread's message is handled where views may change. It
     * also resets the next label, which an earlier round left as complete.
     */
    Handler handler = new Handler(
            msg -> {
                if(msg.what == Load_Data) {
                    list.clear();
                    list.addAll((Collection<? extends DifficultyExam>) msg.obj);
                    llStart.setVisibility(View.INVISIBLE);
                    sv.setVisibility(View.VISIBLE);
                    nextExam();
                    tvNext.setText(R.string.next);
                }
                return true;
            }
    );
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_difficulty);
    
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener((v) -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
        examUtils = new ExamUtils(Commons.language);
    
        // A failed cipher build is printed and leaves cipher null for the stream below.
        Cipher cipher;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch(Exception e) {
            e.printStackTrace();
            cipher = null;
        }
        // 随机背景
        int bgIdx = new Random().nextInt(86);
        // Stays null if the asset read fails, in which case no background is set; bgIdx runs from
        // 0 to 85.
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
        rdgOption = findViewById(R.id.rdg_option);
        tvNext = findViewById(R.id.tv_next);
        tvScore = findViewById(R.id.tv_score);
        tvTip = findViewById(R.id.tv_tip);
    
        tvNext.setOnClickListener((v) -> nextExam());
        rdgOption.setOnClickListener((v) -> {
        
        });
        rdgOption.setOnCheckedChangeListener((group, checkedId) -> {
            View view = group.findViewById(checkedId);
            // The isPressed test limits scoring to a touch on a button and ignores checks changed
            // by code.
            if(view!=null && view.isPressed()) {
                RadioButton radioButton = findViewById(group.getCheckedRadioButtonId());
                if(radioButton==null) {
                    return;
                }
                String answer = radioButton.getText().toString();
                // Compares the button text with the expected answer string; a wrong pick shows
                // that answer after the wrong-answer text.
                if(answer.equals(exam.getAnswer())) {
                    tvVerify.setText(R.string.verify_right);
                    tvVerify.setTextColor(getResources().getColor(R.color.black));
                    rightCount++;
                } else {
                    tvVerify.setText(getString(R.string.verify_wrong) + exam.getAnswer());
                    tvVerify.setTextColor(getResources().getColor(R.color.dark_red));
                }
                // Locking every button means each question is scored once; the next question gets
                // new buttons, so these are never re-enabled.
                for(RadioButton button : rbs) {
                    button.setEnabled(false);
                }
                // Example: 12 correct gives 12*1f/20*100 = 60.0.
                score = rightCount*1f/COUNT*100;
                tvNext.setVisibility(View.VISIBLE);
            }
        });
    
        btnStart = findViewById(R.id.btn_start);
        // Shows 1/COUNT straight away; the questions then arrive asynchronously, and pressing
        // start again begins another load.
        btnStart.setOnClickListener((v) -> {
            currentId = 0;
            rightCount = 0;
            tvScore.setText(currentId+1+"/"+COUNT);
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
     * Requests COUNT questions on a new thread and posts them to the handler as a Load_Data
     * message.
     */
    private void loadData() {
        new Thread(() -> {
            List<DifficultyExam> list = examUtils.getDifficultyExams(COUNT);
            Message msg = handler.obtainMessage(Load_Data);
            msg.obj = list;
            handler.sendMessage(msg);
        }).start();
    }
    
    /**
     * Example with COUNT 20: showing question 20 moves currentId from 19 to 20 and sets the
     * complete label, and the next click takes the first branch into showEnd.
     */
    private void nextExam() {
        if(currentId >= COUNT) {
            showEnd();
            return;
        }
        // Drops the previous question's buttons, so only this question's options remain in the
        // group.
        rdgOption.removeAllViews();
        exam = list.get(currentId);
        tvSentence.setText(exam.getQuestion());
        tvVerify.setText(" ");
        int optCount = exam.getOptions().size();
        rbs = new RadioButton[optCount];
        for(int i=0;i<optCount;i++) {
            // Each option is inflated from item_radio with no parent, so its layout parameters are
            // set here: full width, 24 dp side margins and 8 dp vertical margins.
            rbs[i] = (RadioButton) LayoutInflater.from(this).inflate(R.layout.item_radio, null, false);
            rbs[i].setText(exam.getOptions().get(i));
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(dip2px(24), dip2px(8), dip2px(24), dip2px(8));
            rbs[i].setLayoutParams(layoutParams);
            rdgOption.addView(rbs[i]);
        }
        currentId++;
        tvNext.setVisibility(View.INVISIBLE);
        if(currentId >= COUNT) {
            currentId = COUNT;
            tvNext.setText(R.string.complete);
        }
        tvScore.setText(currentId +"/"+ COUNT);
    }
    /**
     * 根据得分设置不同的评价
     */
    private void showEnd() {
        // With 20 questions the bands fall as follows: 7 correct = 35 gives rates[0], 10 = 50
        // gives rates[1], 15 = 75 gives rates[3], and 18 = 90 gives rates[5].
        llStart.setVisibility(View.VISIBLE);
        sv.setVisibility(View.INVISIBLE);
        score = rightCount*1f/COUNT*100;
        String scoreStr = String.format(Locale.getDefault(), "%.0f", score)+"分";
        // Half the score in sp, at least 16: a full score gives 50 sp.
        float textSize = score/2;
        textSize = textSize<16 ? 16 : textSize;
        if(score<=37.5) {
            SpannableString ss = new SpannableString(scoreStr +"\n\n"+ rates[0]);
            // The score span ends before the two newlines, and the 24 sp span starts right after
            // them to size the rating text.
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
        // Back closes the screen with the same right slide as the toolbar arrow.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Converts dp to pixels by display density, adding 0.5 so truncation rounds to nearest: at
     * density 1.5, 24 dp gives 36.5, truncated to 36.
     */
    public int dip2px(float dipValue){
        final float scale=getResources().getDisplayMetrics().density;
        return (int)(dipValue*scale+0.5f);
    }
}
