/*
 * Shows one poem from the launching intent (title, author, content with or without pinyin, and
 * notes) over a background picked at random from encrypted assets. Font sizes, the pinyin choice
 * and other flags are kept in the "config" preferences. The reader can copy or share the text,
 * record their own reading into a per-poem AMR file in the cache directory and play it back, or
 * have the poem read aloud by AI. For the AI path a worker thread fetches one sound file per
 * paragraph and reports through handler; the main thread then plays the files in order on the
 * single mediaPlayer, highlighting each paragraph as it plays. Buttons are disabled while a
 * recording or reading runs; onPause stops recording and playback, and onDestroy releases the
 * player and recorder.
 */
package org.valneno.tang300;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.TypefaceCompat;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.business.AISoundUtils;
import org.valneno.business.AmrMergeTools;
import org.valneno.business.FileEncryptUtils;
import org.valneno.business.MD5Utils;
import org.valneno.business.NetworkUtils;
import org.valneno.vo.Poem;

public class ContentMoreActivity extends AdActivity {

    private static final String TAG = "ContentMoreActivity";
    /**
     * btnPY is a TextView used as the pinyin toggle; its label names the action the next tap
     * performs.
     */
    TextView tvTitle, tvAuthor, btnPY;
    /**
     * tvContent shows the content with pinyin from poem.getPy(), while tvContentHidePY shows the
     * plain text built by showPoemNoPY; exactly one of the two is visible at a time, chosen by
     * isShowPY.
     */
    PYTextView tvContent;
    TextView tvDesc, tvContentHidePY;
    ImageView ivFontSmall, ivFontBig;
    ImageButton ibPlay;
    Button btnRecord;
    Button btnAIRead;
    LinearLayout recordBar;
    Poem poem;
    /**
     * Text sizes in sp, read from the config preferences in onCreate, moved in 0.5 sp steps by the
     * font buttons within fixed bounds and written back by setFont.
     */
    float titleSize;
    float authorSize;
    float contentSize;
    float descSize;
    /**
     * Index 0 is copy and index 1 is share, matching the cases in both long-press dialogs.
     */
    String[] options;
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    /**
     * Set only after mediaRecorder.start() succeeds and cleared only by stop(); it gates both the
     * play button and the stop branch of the record button.
     */
    boolean isRecording = false;
    /**
     * The saved recording for this poem; its name is derived from author and title, so the same
     * poem finds the same file on later visits.
     */
    File recordFile;
    /**
     * Every new take is written here first, under one name shared by all poems, and is then copied
     * or merged into recordFile.
     */
    File recordTmpFile;
    String recordFileName = "";
    boolean isShowPY = false;
    AISoundUtils aiSoundUtils;
    private static final int AI_SOUND_DOWNLOAD_SUCCESS = 0x1000;
    private static final int AI_SOUND_DOWNLOAD_FAILURE = 0x1001;
    private static final int AI_SOUND_DOWNLOAD_STATUS = 0x1002;
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread, and handleMessage runs there.
     */
    Handler handler = new Handler(new MyHandlerCallback());
    int aiSoundSpeed;
    /**
     * Index of the next sound file to play; playSound advances it only after starting a file and
     * calling showCurrentParagraph.
     */
    int aiSoundFileIndex = 0;
    /**
     * Filled by the AI worker; showCurrentParagraph takes the paragraph at the same index as the
     * file being played, so the two lists are used in step.
     */
    List<File> soundFiles;
    List<String> paragraphs;
    /**
     * Holds the start time in milliseconds while recording; on stop it is overwritten with the
     * elapsed duration.
     */
    long recordTime;

    /**
     * Receives the AI worker's progress and result messages on the main thread, where views may be
     * changed.
     */
    class MyHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case AI_SOUND_DOWNLOAD_STATUS:
                    // The progress value in arg1 is turned into a string first, so MessageFormat
                    // inserts it as is instead of applying number formatting; e.g. 40 shows as
                    // "40%".
                    btnAIRead
                            .setText(MessageFormat.format("{0}%", String.valueOf(msg.arg1)));
                    break;
                case AI_SOUND_DOWNLOAD_SUCCESS:
                    // 启动监听
                    btnAIRead.setEnabled(true);

                    // This listener replaces any earlier one, including the icon reset set for
                    // recording playback; on each completion it plays the next file until the
                    // index reaches the list size, then restores the idle buttons and redraws the
                    // text without highlight.
                    mediaPlayer.setOnCompletionListener(mp -> {
                        if (aiSoundFileIndex < soundFiles.size()) {
                            // 播放下一个
                            playSound(soundFiles.get(aiSoundFileIndex));
                        } else {
                            btnAIRead.setText(R.string.ai_read);
                            showPoemNoPY(poem.getContent());
                            btnRecord.setEnabled(true);
                            ibPlay.setEnabled(true);
                        }
                    });

                    // 播放第一个
                    playSound(soundFiles.get(aiSoundFileIndex));
                    //更换状态
                    btnAIRead.setText(R.string.ai_sound_reading);
                    break;
                // Also sent by playSound when a file cannot be prepared, so a failed download and
                // an unplayable file end the same way.
                case AI_SOUND_DOWNLOAD_FAILURE:
                    Toast.makeText(ContentMoreActivity.this, R.string.ai_sound_failure, Toast.LENGTH_SHORT).show();
                    btnAIRead.setEnabled(true);
                    btnAIRead.setText(R.string.ai_read);
                    showPoemNoPY(poem.getContent());
                    btnRecord.setEnabled(true);
                    ibPlay.setEnabled(true);
                    break;
                default:
                    break;
            }
            // Returning true tells Handler the message has been handled.
            return true;
        }
    }

    /**
     * Copies the source byte for byte in 8 KB chunks, creating or overwriting the target. A
     * missing source is only logged here; the FileInputStream constructor then throws
     * FileNotFoundException, which reaches the caller as an IOException.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        if (!sourceFile.exists()) {
            Log.e("", "sourceFile not exist");
        } else {
            Log.e("", sourceFile.getAbsolutePath() + "  " + sourceFile.length());
        }

        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;

        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

            // 缓冲数组
            byte[] b = new byte[1024 * 8];
            int len;
            // read returns -1 at end of stream and otherwise the count just read, so only len
            // bytes of the buffer are written each pass.
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } finally {
            // 关闭流
            if (inBuff != null)
                inBuff.close();
            if (outBuff != null)
                outBuff.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_more);

        //返回按钮
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        // Leaves with the same slide-right animation as the back key in onKeyDown.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        // AI_SOUND TOOLS
        aiSoundUtils = new AISoundUtils();
        btnAIRead = findViewById(R.id.btn_ai_read);
        // A tap either starts an AI reading with cached sounds allowed or, if something is
        // playing, stops it.
        btnAIRead.setOnClickListener(v -> playAISound(poem, true));

        //转为展示语音素材页面
        findViewById(R.id.tv_to_show).setOnClickListener(v -> {
            // Opens PoemShowActivity with the same poem passed as a serializable extra and a
            // slide-left animation.
            Intent it = new Intent(ContentMoreActivity.this, PoemShowActivity.class);
            it.putExtra("poem", poem);
            startActivity(it);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        options = new String[]{getString(R.string.copy), getString(R.string.share)};

        Intent it = getIntent();
        // The poem extra must be present: many lines below dereference it without a null check.
        poem = (Poem) it.getSerializableExtra("poem");
        Bitmap bg = null;
        Cipher cipher = null;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Random r = new Random();
        try {
            // nextInt(86) yields 0 to 85, so the asset opened is one of bg/bg0 through bg/bg85; it
            // is decrypted through the cipher as it is read and decoded to a bitmap.
            InputStream in = new CipherInputStream(getResources()
                    .getAssets().open("bg/bg" + r.nextInt(86)), cipher);
            bg = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LinearLayout llRoot = findViewById(R.id.ll_root);
        // When opening fails or decoding yields null, the layout's own background stays.
        if (bg != null)
            llRoot.setBackground(new BitmapDrawable(getResources(), bg));

        tvTitle = findViewById(R.id.tv_title);
        tvAuthor = findViewById(R.id.tv_author);
        tvContent = findViewById(R.id.tv_content);
        tvDesc = findViewById(R.id.tv_desc);
        btnPY = findViewById(R.id.btn_py);
        tvContentHidePY = findViewById(R.id.tv_content_hide_py);
        recordBar = findViewById(R.id.record_bar);

        // The same "config" file is read and written by setFont, onPause, showPoemNoPY and the AI
        // speed lookup; the defaults here are 22, 20, 22 and 20 sp.
        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
        titleSize = settings.getFloat("title_size", 22);
        authorSize = settings.getFloat("author_size", 20);
        contentSize = settings.getFloat("content_size", 22);
        descSize = settings.getFloat("desc_size", 20);

        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        tvContentHidePY.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);

        ivFontSmall = findViewById(R.id.iv_font_small);
        ivFontBig = findViewById(R.id.iv_font_big);

        tvTitle.setText(poem.getTitle());
        tvAuthor.setText("诗人：" + poem.getAuthor());

        // The pinyin choice saved by onPause decides which content view starts visible.
        isShowPY = settings.getBoolean("show_py", false);
        if (isShowPY) {
            tvContentHidePY.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            btnPY.setText(getString(R.string.hide_py));
        } else {
            tvContentHidePY.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
            btnPY.setText(getString(R.string.show_py));
        }

        // Flips isShowPY and swaps the two views; the new value is saved only when onPause runs.
        btnPY.setOnClickListener(v -> {
            if (isShowPY) {
                isShowPY = false;
                btnPY.setText(getString(R.string.show_py));
                tvContentHidePY.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
            } else {
                isShowPY = true;
                btnPY.setText(getString(R.string.hide_py));
                tvContentHidePY.setVisibility(View.GONE);
                tvContent.setVisibility(View.VISIBLE);
            }
        });

        // Content and notes are HTML, so tags such as <br/> become line breaks.
        tvContent.setText(Html.fromHtml(poem.getContent()));
        tvContent.setPy(poem.getPy());
        tvDesc.setText(Html.fromHtml(poem.getDesc()));

        // A long press offers copy or share of poem.getPoemShare(), with each <br/> turned into a
        // newline and full-width spaces removed; tvContent below opens the same dialog.
        tvContentHidePY.setOnLongClickListener(v -> {
            new AlertDialog.Builder(ContentMoreActivity.this)
                    .setTitle(getString(R.string.option))
                    .setItems(options, (dialog, which) -> {
                        String content = poem.getPoemShare();
                        content = content.replaceAll("<br/>", "\n");
                        content = content.replaceAll("　", "");

                        switch (which) {
                            case 0:
                                //剪贴板
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                if (cm != null) {
                                    cm.setPrimaryClip(ClipData.newPlainText("text", content));
                                }
                                break;
                            case 1:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                                break;
                            default:
                                break;
                        }
                    })
                    .create()
                    .show();
            return true;
        });

        tvContent.setOnLongClickListener(v -> {
            new AlertDialog.Builder(ContentMoreActivity.this)
                    .setTitle(getString(R.string.option))
                    .setItems(options, (dialog, which) -> {
                        String content = poem.getPoemShare();
                        content = content.replaceAll("<br/>", "\n");
                        content = content.replaceAll("　", "");

                        switch (which) {
                            case 0:
                                //剪贴板
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                if (cm != null) {
                                    cm.setPrimaryClip(ClipData.newPlainText("text", content));
                                }
                                break;
                            case 1:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                                break;
                            default:
                                break;
                        }
                    })
                    .create()
                    .show();
            return true;
        });

        // Each tap shrinks all four sizes by 0.5 sp and clamps them at 16, 14, 18 and 14; e.g. a
        // title at 16.5 becomes 16 and stays there on further taps.
        ivFontSmall.setOnClickListener(v -> {
            titleSize -= 0.5;
            authorSize -= 0.5;
            descSize -= 0.5;
            contentSize -= 0.5;
            if (titleSize <= 16) {
                titleSize = 16;
            }
            if (authorSize <= 14) {
                authorSize = 14;
            }
            if (contentSize <= 18) {
                contentSize = 18;
            }
            if (descSize <= 14) {
                descSize = 14;
            }
            setFont();
        });

        // Each tap grows all four sizes by 0.5 sp and clamps them at 32, 30, 34 and 30; e.g.
        // content at 33.5 becomes 34 and then stops growing.
        ivFontBig.setOnClickListener(v -> {
            titleSize += 0.5;
            authorSize += 0.5;
            descSize += 0.5;
            contentSize += 0.5;
            if (titleSize >= 32) {
                titleSize = 32;
            }
            if (authorSize >= 30) {
                authorSize = 30;
            }
            if (contentSize >= 34) {
                contentSize = 34;
            }
            if (descSize >= 30) {
                descSize = 30;
            }
            setFont();
        });

        //play button
        ibPlay = findViewById(R.id.ib_play);
        //record button
        btnRecord = findViewById(R.id.btnRecord);

        // Plays or stops the saved recording; taps are ignored while recording, and a missing
        // recordFile only shows a toast.
        ibPlay.setOnClickListener(v -> {
            if (isRecording) {
                return;
            }

            if (recordFile == null || !recordFile.exists()) {
                Toast.makeText(ContentMoreActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            // reset() both stops playback and clears the data source, so the next play must set
            // the source and prepare again.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
                ibPlay.setImageResource(R.drawable.ic_media_play);
            } else {
                mediaPlayer.reset();
                try {
                    Log.d("", recordFile.getAbsolutePath());
                    mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                    mediaPlayer.prepare();
                } catch (IllegalArgumentException
                        | SecurityException
                        | IllegalStateException
                        | IOException e) {
                    // A recording that cannot be read or prepared is not started.
                    Toast.makeText(ContentMoreActivity.this, "录音文件无法播放", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Clearing and then setting this listener replaces the AI reading's completion
                // listener, so the end of a recording only resets the icon and does not advance
                // the AI sequence.
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnCompletionListener(mp -> ibPlay.setImageResource(R.drawable.ic_media_play));

                mediaPlayer.start();
                ibPlay.setImageResource(R.drawable.ic_media_stop);
            }
        });

        // On Android 6.0 and later, a missing RECORD_AUDIO permission is requested through
        // XXPermissions and this tap ends; because hasPermission does nothing, a grant does not
        // start recording and the user must tap again.
        btnRecord.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !XXPermissions.isHasPermission(ContentMoreActivity.this, "android.permission.RECORD_AUDIO")) {
                Log.d(TAG, "checkAndRequestPermission()");
                XXPermissions.with(ContentMoreActivity.this).permission("android.permission.RECORD_AUDIO")
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {

                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    Toast.makeText(ContentMoreActivity.this, "被永久拒绝授权，请手动授予录音权限", Toast.LENGTH_SHORT).show();
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.gotoPermissionSettings(ContentMoreActivity.this);
                                } else {
                                    Toast.makeText(ContentMoreActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法录音", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                return;
            }

            if (!isRecording) {
                // The label is switched before record(), which sets it back to the start text if
                // the recorder fails to start.
                btnRecord.setText(R.string.record_stop);
                record();
                recordTime = System.currentTimeMillis();
            } else {
                stop();
                btnRecord.setText(R.string.record_start);
                // Turns the stored start time into the length of the take in milliseconds.
                recordTime = System.currentTimeMillis() - recordTime;

                // Takes under two seconds are not kept: e.g. a stop after 1500 ms returns here,
                // leaving recordFile unchanged and the take only in tmp.amr.
                if (recordTime < 2000) { // 少于2秒
                    Toast.makeText(this, R.string.record_tip1, Toast.LENGTH_SHORT).show();
                    return;
                }

                // With a saved recording present, a dialog offers three choices: the positive
                // button replaces the old file with the new take, the negative button only closes
                // and keeps the old one, and the neutral button passes the old file and the new
                // take to AmrMergeTools.merge.
                if (recordFile.exists()) {
                    // 存在录音文件，合并还是替代？
                    AlertDialog ad = new AlertDialog.Builder(ContentMoreActivity.this).setTitle(R.string.record_tip2)
                            .setPositiveButton(R.string.record_tip3,
                                    (dialog, which) -> {
                                        //cancel and then delete
                                        dialog.dismiss();

                                        // The old file is deleted before copying; a failed copy is
                                        // only logged, and the temporary take is deleted either
                                        // way.
                                        recordFile.delete();

                                        try {
                                            copyFile(recordTmpFile, recordFile);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "复制失败！！！");
                                        }
                                        recordTmpFile.delete();
                                    })
                            .setNegativeButton(R.string.record_tip4,
                                    (dialog, which) -> dialog.dismiss())
                            .setNeutralButton(R.string.record_tip5,
                                    (dialog, which) -> {
                                        // recordFile is passed first and the temporary file
                                        // second; the temporary file is deleted after merge
                                        // returns.
                                        new AmrMergeTools().merge(recordFile, recordTmpFile);
                                        recordTmpFile.delete();
                                        dialog.dismiss();
                                    }).create();
                    // The window exists only after create(), so the gravity is set between
                    // create() and show().
                    ad.getWindow().setGravity(Gravity.CENTER);
                    ad.show();
                } else {
                    // First take for this poem: the temporary file is copied into recordFile and
                    // then removed.
                    try {
                        copyFile(recordTmpFile, recordFile);
                    } catch (IOException e) {
                        Log.e(TAG, "复制失败！！！");
                    }
                    recordTmpFile.delete();
                }
            }
        });

        // The name comes from MD5Utils.toMd5 of author followed by title, so each poem keeps its
        // own recording in the cache directory.
        recordFileName = MD5Utils.toMd5(poem.getAuthor() + poem.getTitle());
        recordFile = new File(getCacheDir(), recordFileName + ".amr");

        // One temporary file name is used for every poem; settings() points the recorder at it.
        recordTmpFile = new File(getCacheDir(), "tmp.amr");

        // Created once here; stop() and a failed record() release and null the recorder, and
        // settings() creates a fresh one for the next take.
        mediaRecorder = new MediaRecorder();
        mediaPlayer = new MediaPlayer();

        // 录音条
        boolean visible = settings.getBoolean("record_bar_visible", true);
        if (visible)
            recordBar.setVisibility(View.VISIBLE);
        else
            recordBar.setVisibility(View.GONE);

        // Reading speed passed to getAllSounds, 3 when the SettingsActivity key has not been set.
        aiSoundSpeed = getSharedPreferences("config", MODE_PRIVATE).getInt(SettingsActivity.AI_SOUND_SPEED, 3);
    }

    /**
     * Stops whatever is active: the player is reset only if it is playing, and the recorder is
     * stopped and released only when isRecording is true. Called from the record button, failed
     * record() calls, the recorder's error listener and onPause.
     */
    private void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
            }
        }
        if (isRecording) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured,
                // e.g. when stopped right after starting; that case is logged and release still
                // runs.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder.release();
            // Nulling it makes settings() build a new recorder, since a released MediaRecorder
            // cannot be reused.
            mediaRecorder = null;
            ibPlay.setEnabled(true);
            isRecording = false;
        }
    }

    /**
     * Playback is stopped first so the player and recorder are not both active. If start() throws,
     * the recorder is released, and stop() and the button text put the screen back in the idle
     * state.
     */
    private void record() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            ibPlay.setImageResource(R.drawable.ic_media_play);
        }

        // start record
        settings();
        // The boolean from settings() is not checked and prepare() errors are dropped; either
        // failure makes start() throw, and the catch below restores the idle state.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {

        }
        try {
            mediaRecorder.start();
            ibPlay.setEnabled(false);
            isRecording = true;
        } catch (Exception e) {
            // isRecording is still false here, so stop() leaves the already released recorder
            // alone and only stops any playback.
            mediaRecorder.release();
            mediaRecorder = null;
            stop();
            btnRecord.setText(R.string.record_start);
        }
    }

    /**
     * Configures the recorder for an AMR-NB take into recordTmpFile and returns false if any
     * setter throws. MediaRecorder needs the audio source first, then the output format, then
     * encoder and output file, and throws IllegalStateException when called out of that order.
     */
    private boolean settings() {
        // A recorder released by stop() or a failed record() is replaced here; the first take uses
        // the one made in onCreate.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        try {
            // step one
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // step two
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // step three
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // step four
            mediaRecorder.setOutputFile(recordTmpFile.getAbsolutePath());

            // Media recorder 错误监听器
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                // stop() releases the recorder, which in the error state cannot be stopped, and
                // gives the buttons back.
                stop();
                btnRecord.setText(R.string.record_start);
                Toast.makeText(ContentMoreActivity.this, "录音发生错误", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Applies the current sizes to all five text views, saves them with apply(), which writes
     * asynchronously, and rebuilds the plain text, since the line splitting in showPoemNoPY
     * depends on the text size.
     */
    private void setFont() {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvContentHidePY.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);

        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("title_size", titleSize);
        editor.putFloat("author_size", authorSize);
        editor.putFloat("content_size", contentSize);
        editor.putFloat("desc_size", descSize);
        editor.apply();

        showPoemNoPY(poem.getContent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves with the slide-right animation and consumes the key, so the default
            // handling never runs for it.
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three buttons are re-enabled and the plain text redrawn, so a reading cut short by
        // onPause does not leave them disabled or a paragraph highlighted.
        btnRecord.setEnabled(true);
        ibPlay.setEnabled(true);
        btnAIRead.setEnabled(true);
        showPoemNoPY(poem.getContent());
    }

    @Override
    protected void onPause() {
        // Recording and playback stop when the screen is left; a take stopped here stays only in
        // tmp.amr and is not copied to recordFile.
        stop();
        btnRecord.setText(R.string.record_start);
        btnAIRead.setText(R.string.ai_read);
        // aiSoundUtils is the same instance the worker thread uses for getAllSounds, so
        // setExit(true) reaches it while a download may still be running.
        aiSoundUtils.setExit(true);
        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The pinyin choice is saved here rather than on each toggle.
        editor.putBoolean("show_py", isShowPY);
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the plain-view text from content, which may carry a highlight tag. When
     * "poem_tow_sentence" is off, or the poem's first line is wider than the view, every existing
     * <br/> is dropped and a new one is put after each full-width colon, comma, question mark,
     * full stop and exclamation mark; otherwise the content keeps its own breaks. E.g.
     * "AB，CD。<br/>EF，GH。" becomes "AB，<br/>CD。<br/>EF，<br/>GH。<br/>".
     */
    private void showPoemNoPY(String content) {
        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
        boolean isTowSentence = settings.getBoolean("poem_tow_sentence", false);
        if (isTowSentence) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The available width is the screen width less 48 dp; at a density of 3.0 that is 144
            // px, so a 1080 px screen leaves 936 px.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            int width = dm.widthPixels - padding;
            // The measurement uses the poem's own first line, not the passed content, so an added
            // highlight tag does not change the choice.
            String[] sentences = poem.getContent().split("<br/>");
            String firstSentence = sentences[0];
            // The first line is measured with the view's paint at its current text size and with
            // the jt font.
            TextPaint tp = tvContentHidePY.getPaint();
            tp.setTextSize(tvContentHidePY.getTextSize());
            Typeface typeface = TypefaceCompat.createFromResourcesFontFile(this, getResources(), R.font.jt, "", 0);
            tp.setTypeface(typeface);
            float firstSentenceWidth = tp.measureText(firstSentence);
            if (width > firstSentenceWidth) {
                tvContentHidePY.setText(Html.fromHtml(content));
            } else {
                // 分割诗句
                content = content.replaceAll("<br/>", "");
                content = content.replaceAll("：", "：<br/>");
                content = content.replaceAll("，", "，<br/>");
                content = content.replaceAll("？", "？<br/>");
                content = content.replaceAll("。", "。<br/>");
                content = content.replaceAll("！", "！<br/>");
                tvContentHidePY.setText(Html.fromHtml(content));
            }
        } else {
            // 分割诗句
            content = content.replaceAll("<br/>", "");
            content = content.replaceAll("：", "：<br/>");
            content = content.replaceAll("，", "，<br/>");
            content = content.replaceAll("？", "？<br/>");
            content = content.replaceAll("。", "。<br/>");
            content = content.replaceAll("！", "！<br/>");
            tvContentHidePY.setText(Html.fromHtml(content));
        }
    }

    private void playAISound(Poem poem, boolean useCache) {
        // Acts as a toggle: anything playing on the shared player, an AI reading or a recording,
        // is stopped and the idle buttons and plain text are restored.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            btnAIRead.setText(R.string.ai_read);
            ibPlay.setImageResource(R.drawable.ic_media_play);
            showPoemNoPY(poem.getContent());
            btnRecord.setEnabled(true);
            ibPlay.setEnabled(true);
        } else {
            // The AI button stays disabled until the handler reports success or failure, and the
            // record and play buttons until the reading ends or fails.
            btnAIRead.setEnabled(false);
            btnRecord.setEnabled(false);
            ibPlay.setEnabled(false);
            btnAIRead.setText(R.string.ai_sound_downloading);

            // Each reading starts from the first file with a fresh list.
            aiSoundFileIndex = 0;
            soundFiles = new ArrayList<>();

            final NetworkUtils networkUtils = new NetworkUtils();
            if (networkUtils.isNetworkConnected(this)) {
                new Thread(() -> {
                    // Fetching runs on a new thread; the fields assigned here are read by the main
                    // thread only after the success message, which is posted after them.
                    paragraphs = aiSoundUtils.getParagraphs(poem, 4);
                    soundFiles = aiSoundUtils.getAllSounds(paragraphs, aiSoundSpeed, getCacheDir(), useCache, progress -> {
                        // Each progress value is forwarded in arg1 and shown as a percentage by
                        // the handler.
                        Message msg = handler.obtainMessage(AI_SOUND_DOWNLOAD_STATUS);
                        msg.arg1 = progress;
                        handler.sendMessage(msg);
                    });
                    // A null list from getAllSounds counts as failure.
                    if (soundFiles != null) {
                        handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_FAILURE);
                    }
                }).start();
            } else {
                // Without a network connection nothing is fetched and the buttons are restored at
                // once.
                Toast.makeText(ContentMoreActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                btnAIRead.setEnabled(true);
                btnRecord.setEnabled(true);
                ibPlay.setEnabled(true);
                btnAIRead.setText(R.string.ai_read);
            }
        }
    }

    /**
     * Loads one file into the shared player, prepares it synchronously and starts it, then
     * highlights the matching paragraph and advances the index. E.g. with three files: index 0
     * plays and becomes 1; each completion plays the next, and after the third the index is 3,
     * equal to the size, so the completion listener ends the reading.
     */
    private void playSound(File soundFile) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // reset() returns the player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(soundFile.getAbsolutePath());
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be played ends the reading like a failed download.
                handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_FAILURE);
                return;
            }
            mediaPlayer.start();
            // Called before the increment so showCurrentParagraph sees the index of the file now
            // playing.
            showCurrentParagraph();
            aiSoundFileIndex++;
        }
    }

    /**
     * Finds the paragraph now being read inside the poem text and wraps it in a red font tag. It
     * matches the paragraph by its first five and last five characters. For a paragraph
     * "ABCDEFGHIJ", it searches for "ABCDE" and "FGHIJ" after it, and the end is the index of
     * "FGHIJ" plus 5. Each paragraph must appear verbatim in the content; a later one shorter than
     * five characters leaves the previous highlight. indexOf takes the first match, so a
     * five-character start tag repeated earlier in the poem resolves to the earlier spot.
     */
    private void showCurrentParagraph() {
        String content = poem.getContent();
        int startIndex;
        int endIndex;

        // The first paragraph is highlighted from the start of the content, so anything before it
        // is coloured too, and only its last five characters are searched for.
        if (aiSoundFileIndex == 0) {
            startIndex = 0;
            String endParagraph = paragraphs.get(aiSoundFileIndex);
            String endTag = endParagraph.substring(endParagraph.length() - 5);
            endIndex = content.indexOf(endTag) + 5;
        } else {
            String paragraph = paragraphs.get(aiSoundFileIndex);
            if (paragraph.length() < 5) return;
            String startTag = paragraph.substring(0, 5);
            String endTag = paragraph.substring(paragraph.length() - 5);
            startIndex = content.indexOf(startTag);
            // Searching for the end tag from startIndex keeps it from matching an earlier spot.
            endIndex = content.indexOf(endTag, startIndex) + 5;
        }

        String before = content.substring(0, startIndex);
        String highlighted = content.substring(startIndex, endIndex);
        String after = content.substring(endIndex, content.length());

        // The coloured text goes through showPoemNoPY, which still applies its line splitting
        // around the tag.
        String redPart = "<font color=\"red\">" + highlighted + "</font>";
        showPoemNoPY(before + redPart + after);
    }
}
