/*
 * Shows one poem passed in the launching intent: a background image decrypted from assets, the
 * title, author, notes, translation and the content, with or without pinyin. Font sizes, the
 * pinyin choice and the favorite flag persist across visits. The user can record a reading into a
 * temporary AMR file, then copy it over or merge it into a cache file kept for each poem, and play
 * that file back. AI reading runs on a worker thread that fetches one sound file per paragraph and
 * posts progress, success or failure to a main-thread handler. The handler chains playback through
 * the completion listener of the single shared MediaPlayer and highlights the paragraph being read
 * in red.
 */
package org.valneno.tang300;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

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

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.business.AISoundUtils;
import org.valneno.business.AmrMergeTools;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.business.FileEncryptUtils;
import org.valneno.business.MD5Utils;
import org.valneno.business.NetworkUtils;
import org.valneno.vo.Poem;

public class ContentGradeActivity extends AdActivity {
    private static final String TAG = "ContentGradeActivity";
    /**
     * Message codes for the handler; they are consecutive values, so the three switch cases in
     * MyHandlerCallback never collide.
     */
    private static final int AI_SOUND_DOWNLOAD_SUCCESS = 0x1000;
    private static final int AI_SOUND_DOWNLOAD_FAILURE = AI_SOUND_DOWNLOAD_SUCCESS + 1;
    private static final int AI_SOUND_DOWNLOAD_STATUS = AI_SOUND_DOWNLOAD_SUCCESS + 2;

    /**
     * True only after mediaRecorder.start() succeeds in record() and until stop() runs. It blocks
     * playback and decides whether the record button starts or ends a take.
     */
    boolean isRecording = false;
    /**
     * Set to null whenever it is released, and settings() builds a new one when it finds null, so
     * each take gets a fresh recorder.
     */
    MediaRecorder mediaRecorder;
    /**
     * The kept recording for this poem. Each take is first written to recordTmpFile and then
     * copied or merged into this file.
     */
    File recordFile;
    File recordTmpFile;
    /**
     * Holds the start time in milliseconds while recording, then is overwritten with the elapsed
     * time once the take stops.
     */
    long recordTime;
    Button btnRecord;
    TextView btnPY;
    ImageButton ibPlay;
    String recordFileName = "";       //录音文件名

    String[] options;
    Poem poem;
    /**
     * Text sizes in sp. They are read from the config preferences, clamped by the font buttons and
     * written back by setFont.
     */
    float titleSize;
    float contentSize;
    float descSize;
    float authorSize;
    TextView tvTitle;
    TextView tvContentHidePY;
    TextView tvAuthor;
    TextView tvFavorite;
    PYTextView tvContent;
    TextView tvDesc;
    TextView tvZhu;
    ImageView ivFontSmall;
    ImageView ivFontBig;
    DataLoader dataLoader;
    MediaPlayer mediaPlayer;
    LinearLayout recordBar;
    LinearLayout container;

    /**
     * Chooses which of the two content views is visible: tvContent carries pinyin, tvContentHidePY
     * does not. Saved in onPause.
     */
    boolean isShowPY = false;

    Button btnAIRead;
    AISoundUtils aiSoundUtils;
    /**
     * Read from preferences with a default of 3 and passed unchanged to getAllSounds.
     */
    int aiSoundSpeed;
    /**
     * Index of the next sound file to play. It is reset to 0 before each AI reading and raised by
     * playSound after each start.
     */
    int aiSoundFileIndex = 0;
    /**
     * Both lists are filled by the worker thread in playAISound. paragraphs.get(i) is the text for
     * soundFiles.get(i), and showCurrentParagraph depends on that pairing.
     */
    List<File> soundFiles;
    List<String> paragraphs;

    /* 启动content */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_extra);

        //设置自定义标题栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails fast if setSupportActionBar left no action bar. The bar title is
        // blanked because tv_app_title shows the appTitle extra instead.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        // Leaving through the toolbar uses the same right-slide animation as the back key in
        // onKeyDown.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
        TextView tvAppTitle = findViewById(R.id.tv_app_title);
        if (getIntent().hasExtra("appTitle")) {
            tvAppTitle.setText(getIntent().getStringExtra("appTitle"));
        }

        // ai朗读
        aiSoundUtils = new AISoundUtils();
        btnAIRead = findViewById(R.id.btn_ai_read);
        // Always requests with the cache enabled. The same button stops the reading when the
        // player is already playing (see playAISound).
        btnAIRead.setOnClickListener(v -> playAISound(poem, true));
        findViewById(R.id.tv_to_show).setOnClickListener(v -> {
            Intent intent = new Intent(ContentGradeActivity.this, PoemShowActivity.class);
            intent.putExtra("poem", poem);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        dataLoader = new DataLoader(Commons.language);

        //上下文菜单选项
        options = new String[]{getString(R.string.copy), getString(R.string.share)};
        //接收参数
        poem = (Poem) getIntent().getSerializableExtra("poem");
        // The background asset under bg/ is read through an AES CipherInputStream and decoded. An
        // IOException leaves bitmap null, and then the layout's own background is kept.
        Bitmap bitmap = null;
        Cipher cipher = null;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            InputStream is = getResources().getAssets().open("bg/" + poem.getImg());
            bitmap = BitmapFactory.decodeStream(new CipherInputStream(is, cipher));
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LinearLayout llRoot = findViewById(R.id.ll_root);
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            llRoot.setBackground(drawable);
        }

        container = findViewById(R.id.container);

        tvTitle = findViewById(R.id.tv_title);
        tvAuthor = findViewById(R.id.tv_author);
        tvContentHidePY = findViewById(R.id.tv_content_hide_py);
        tvDesc = findViewById(R.id.tv_desc);
        recordBar = findViewById(R.id.record_bar);

        btnPY = findViewById(R.id.btn_py);
        tvContent = findViewById(R.id.tv_content);
        tvZhu = findViewById(R.id.tv_zhu);

        // Defaults are 22/20/22/20 sp. The content size also applies to the pinyin-free view, and
        // the description size also applies to the notes view.
        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
        titleSize = settings.getFloat("title_size", 22);
        authorSize = settings.getFloat("author_size", 20);
        contentSize = settings.getFloat("content_size", 22);
        descSize = settings.getFloat("desc_size", 20);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvZhu.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvContentHidePY.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);

        ivFontSmall = findViewById(R.id.iv_font_small);
        ivFontBig = findViewById(R.id.iv_font_big);
        tvFavorite = findViewById(R.id.tv_favorite);

        tvTitle.setText(poem.getTitle());
        tvAuthor.setText(MessageFormat.format
                ("{0} - {1}", poem.getChaodai(), poem.getAuthor()));
        // 设置注释
        tvZhu.setText(Html.fromHtml(poem.getZhu()));
        //设置译文
        if (TextUtils.isEmpty(poem.getFormatDesc().trim())) {
            // INVISIBLE rather than GONE, so the empty translation view keeps its space in the
            // layout.
            tvDesc.setVisibility(View.INVISIBLE);
        } else {
            // The translation is shown under the R.string.yi label, separated by an HTML line
            // break.
            tvDesc.setText(Html.fromHtml(getString(R.string.yi) + "<br>" + poem.getFormatDesc()));
        }

        // Restores the saved pinyin choice. Exactly one of the two content views is visible, and
        // the button label names the action the next tap will perform.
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

        // Flips the same three things as the branch above. Both places must stay in step.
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

        // Toggles the stored favorite. Only adding shows a toast; removing just changes the label.
        tvFavorite.setOnClickListener(v -> {
            if (!dataLoader.hasFavorite(ContentGradeActivity.this, poem)) {
                dataLoader.addFavorite(ContentGradeActivity.this, poem);
                Toast.makeText(ContentGradeActivity.this
                        , R.string.add_favorite_success_tip, Toast.LENGTH_SHORT).show();
                tvFavorite.setText(R.string.already_favorite);
            } else {
                dataLoader.removeFavorite(ContentGradeActivity.this, poem);
                tvFavorite.setText(R.string.add_favorite);
            }
        });
        // The initial label comes from the stored favorite state, not from the button's previous
        // text.
        if (dataLoader.hasFavorite(ContentGradeActivity.this, poem)) {
            tvFavorite.setText(R.string.already_favorite);
        } else {
            tvFavorite.setText(R.string.add_favorite);
        }
        tvContent.setText(Html.fromHtml(poem.getContent()));
        // Without pinyin data the toggle button is hidden. The visibility chosen from show_py
        // above is left as it is.
        if (poem.getPy() != null) {
            tvContent.setPy(poem.getPy());
        } else {
            btnPY.setVisibility(View.GONE);
        }

        // Long-pressing the pinyin-free view opens copy/share. The item index matches the order in
        // options: 0 copies, 1 shares.
        tvContentHidePY.setOnLongClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(ContentGradeActivity.this)
                    .setTitle(getString(R.string.option))
                    .setItems(options, (dialog, which) -> {
                        // Puts a line break after each full-width 。！？ so every sentence lands on
                        // its own line. These characters are not regex metacharacters, so
                        // replaceAll treats them literally.
                        String content = poem.getPoemShare().replaceAll("。", "。\n")
                                .replaceAll("！", "！\n")
                                .replaceAll("？", "？\n");
                        switch (which) {
                            case 0:
                                //实例化剪贴板管理器
                                ClipboardManager myClipboard = (ClipboardManager)
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                if (myClipboard != null) {
                                    //创建 ClipData
                                    ClipData myClip = ClipData.newPlainText("text", content);
                                    //在剪贴板上设置 ClipData
                                    myClipboard.setPrimaryClip(myClip);
                                }
                                break;
                            case 1:
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                                // NEW_TASK is set on the send intent before it is wrapped in the
                                // chooser.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                                break;
                        }
                    }).create();
            alertDialog.show();
            return true;
        });

        // The same dialog for the pinyin view. The two blocks are identical, so any change must be
        // made in both.
        tvContent.setOnLongClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(ContentGradeActivity.this)
                    .setTitle(getString(R.string.option))
                    .setItems(options, (dialog, which) -> {
                        String content = poem.getPoemShare().replaceAll("。", "。\n")
                                .replaceAll("！", "！\n")
                                .replaceAll("？", "？\n");
                        switch (which) {
                            case 0:
                                //实例化剪贴板管理器
                                ClipboardManager myClipboard = (ClipboardManager)
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                if (myClipboard != null) {
                                    //创建 ClipData
                                    ClipData myClip = ClipData.newPlainText("text", content);
                                    //在剪贴板上设置 ClipData
                                    myClipboard.setPrimaryClip(myClip);
                                }
                                break;
                            case 1:
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                                break;
                        }
                    }).create();
            alertDialog.show();
            return true;
        });

        // Each tap shrinks every size by 0.5 sp with floors of 16/14/18/14. For example, a title
        // at 16.0 first becomes 15.5, is clamped back to 16, and setFont then saves it.
        ivFontSmall.setOnClickListener(v -> {
            titleSize -= .5;
            authorSize -= .5;
            descSize -= .5;
            contentSize -= .5;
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
        // Each tap grows every size by 0.5 sp with ceilings of 32/30/34/30. A content size of 34.0
        // becomes 34.5 and is clamped to 34.
        ivFontBig.setOnClickListener(v -> {
            titleSize += .5;
            authorSize += .5;
            descSize += .5;
            contentSize += .5;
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

        //录音播放功能
        ibPlay = findViewById(R.id.ib_play);
        btnRecord = findViewById(R.id.btnRecord);
        // Toggles playback of the kept recording, using the same MediaPlayer as AI reading.
        ibPlay.setOnClickListener(v -> {
            if (isRecording)//正在录音就不允许回放
                return;

            // recordFile only exists after a take has been copied or merged into it.
            if (recordFile == null || !recordFile.exists()) {
                Toast.makeText(ContentGradeActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            // reset() both stops playback and returns the player to idle, so the next tap can load
            // the file again.
            if (mediaPlayer.isPlaying()) {
                //关闭资源
                mediaPlayer.reset();
                ibPlay.setImageResource(R.drawable.ic_media_play);
            } else {
                //播放录音
                mediaPlayer.reset();
                // The reset above is needed because setDataSource is only allowed in the idle
                // state.
                try {
                    Log.d("", recordFile.getAbsolutePath());
                    mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                    mediaPlayer.prepare();
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    // A recording that cannot be read or prepared is not started.
                    Toast.makeText(ContentGradeActivity.this, "录音文件无法播放", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Replaces whatever completion listener is set, including the one that chains AI
                // paragraphs, so the end of the recording only resets the play icon and does not
                // start the next AI sound file.
                mediaPlayer.setOnCompletionListener(mp -> ibPlay.setImageResource(R.drawable.ic_media_play));
                mediaPlayer.start();
                ibPlay.setImageResource(R.drawable.ic_media_stop);
            }
        });

        btnRecord.setOnClickListener(v -> {
            // The runtime permission check applies only on Android 6.0 and later. hasPermission is
            // empty, so a grant only enables recording, and the user must tap again to start a
            // take.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !XXPermissions.isHasPermission(ContentGradeActivity.this,
                    Manifest.permission.RECORD_AUDIO)) {//没有授权
                Log.d(TAG, "checkAndRequestPermission()");
                XXPermissions.with(ContentGradeActivity.this)
                        .permission(Manifest.permission.RECORD_AUDIO)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {

                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // When quick is true the code treats the denial as permanent and
                                // opens the app's permission settings. Otherwise it only shows a
                                // toast.
                                if (quick) {
                                    Toast.makeText(ContentGradeActivity.this, "被永久拒绝授权，请手动授予录音权限", Toast.LENGTH_SHORT).show();
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.gotoPermissionSettings(ContentGradeActivity.this);
                                } else {
                                    Toast.makeText(ContentGradeActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法录音", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                // Returns here so that no recording starts while the permission is missing.
                return;
            }

            // recordTime is stamped after record() returns. If start failed, record() has already
            // reset the label and isRecording stays false.
            if (!isRecording) {
                btnRecord.setText("正在录音");
                record();
                recordTime = System.currentTimeMillis();
            } else {
                // stop() ends the take before the elapsed time is measured. For example, started
                // at t and stopped at t+1500 gives 1500 < 2000, so a toast appears and the temp
                // file is neither copied nor deleted.
                stop();
                btnRecord.setText("点击录音");


                recordTime = (System.currentTimeMillis() - recordTime);
                if (recordTime < 2000) {
                    Toast.makeText(ContentGradeActivity.this, "录音时间过短", Toast.LENGTH_SHORT).show();
                    return;
                }

                // When a kept recording exists, the user chooses overwrite, cancel or append.
                // Cancel keeps the temp file, and the next take writes over the same temp path.
                if (recordFile.exists()) {
                    AlertDialog dialog = new AlertDialog.Builder(ContentGradeActivity.this)
                            .setTitle("追加还是覆盖之前录音？")
                            .setPositiveButton("覆盖", (dialog1, which) -> {
                                dialog1.dismiss();
                                // The old file is deleted first, then the take is copied in, then
                                // the temp file is removed.
                                recordFile.delete();
                                try {
                                    copyFile(recordTmpFile, recordFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "复制失败！！！");
                                }
                                recordTmpFile.delete();
                            })
                            .setNegativeButton("取消", (dialog12, which) -> dialog12.dismiss())
                            .setNeutralButton("追加", (dialog13, which) -> {
                                // The append choice passes the kept file and the new take to
                                // AmrMergeTools.merge, then removes the temp file.
                                new AmrMergeTools().merge(recordFile, recordTmpFile);
                                recordTmpFile.delete();
                                dialog13.dismiss();
                            }).create();

                    // Gravity and the dialog_anim animation are applied to the dialog window
                    // before it is shown.
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.dialog_anim);
                    dialog.show();
                } else {
                    // For the first take, the temp file is copied to the poem's file and then
                    // deleted.
                    try {
                        copyFile(recordTmpFile, recordFile);
                    } catch (IOException e) {
                        Log.e(TAG, "复制失败！！！");
                    }
                    recordTmpFile.delete();
                }
            }
        });

        // The MD5 of author plus title gives each poem its own recording file in the cache
        // directory, so the same poem finds its earlier take on a later visit.
        recordFileName = MD5Utils.toMd5(poem.getAuthor() + poem.getTitle());
        recordFile = new File(getCacheDir(), recordFileName + ".amr");
        recordTmpFile = new File(getCacheDir(), "tmp.amr");

        // This first recorder is used by the first take. After that, settings() recreates one
        // whenever stop() has released it.
        mediaRecorder = new MediaRecorder();
        mediaPlayer = new MediaPlayer();
        // Default completion handling just resets the play icon. The AI chain and the playback
        // button replace this listener.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> ibPlay.setImageResource(R.drawable.ic_media_play));

        SharedPreferences shared = getSharedPreferences("config", MODE_PRIVATE);
        // The record bar is shown unless the record_bar_visible preference is false.
        boolean visible = shared.getBoolean("record_bar_visible", true);
        if (visible) {
            recordBar.setVisibility(View.VISIBLE);
        } else {
            recordBar.setVisibility(View.GONE);
        }

        // AI朗读语速
        aiSoundSpeed = getSharedPreferences("config", MODE_PRIVATE).getInt(SettingsActivity.AI_SOUND_SPEED, 3);
    }


    /**
     * Re-flows the text with one clause per line. It strips existing <br/> tags and full-width
     * spaces, then adds <br/> after ：；，？。！. For example, "床前明月光，疑是地上霜。" becomes
     * "床前明月光，<br/>疑是地上霜。<br/>". The red font tag from showCurrentParagraph passes through
     * untouched.
     */
    private void setContent(String content) {
        content = content.replaceAll("<br/>", "").replaceAll("　", "");
        content = content.replaceAll("：", "：<br/>").replaceAll("；", "；<br/>").replaceAll("，", "，<br/>");
        content = content.replaceAll("？", "？<br/>").replaceAll("。", "。<br/>").replaceAll("！", "！<br/>");
        tvContentHidePY.setText(Html.fromHtml(content));
    }

    /**
     * Halts whatever is playing, and if a take is in progress, ends it and hands the buttons back.
     */
    private void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }

        // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured. The
        // recorder is released and nulled either way, so the next record() builds a new one.
        if (isRecording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder.release();
            mediaRecorder = null;
            ibPlay.setEnabled(true);
            isRecording = false;
        }
    }

    /**
     * Any playback stops first so the microphone take does not pick up the speaker. If start
     * throws, the recorder is released and the state is rolled back through stop.
     */
    private void record() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            ibPlay.setImageResource(R.drawable.ic_media_play);
        }

        // settings() sets the source, format, encoder and output file. Its return value is not
        // checked here; a failed prepare makes start() throw, and the catch below handles that.
        settings();
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
        }
        try {
            mediaRecorder.start();
            ibPlay.setEnabled(false);
            isRecording = true;
        } catch (Exception e) {
            // isRecording is still false at this point, so stop() only halts the player. The label
            // is then restored so the next tap starts a take again.
            mediaRecorder.release();
            mediaRecorder = null;
            stop();
            btnRecord.setText("点击录音");
        }
    }

    /**
     * MediaRecorder needs this order: source, then output format, then encoder, then output file.
     * Returns false if any setter throws. The output file is always recordTmpFile, never the kept
     * recording.
     */
    private boolean settings() {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }

        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordTmpFile.getAbsolutePath());

            mediaRecorder.setOnErrorListener((recorder, i, i1) -> {
                // stop() releases the recorder, which in the error state cannot be stopped, and
                // gives the buttons back.
                stop();
                btnRecord.setText("点击录音");
                Toast.makeText(ContentGradeActivity.this, "录音发生错误", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Applies the four sizes to all six text views and saves them under the same keys onCreate
     * reads. apply() writes in the background.
     */
    private void setFont() {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvZhu.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvContentHidePY.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);

        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putFloat("title_size", titleSize);
        editor.putFloat("author_size", authorSize);
        editor.putFloat("content_size", contentSize);
        editor.putFloat("desc_size", descSize);
        editor.apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity with the same right-slide animation as the toolbar, and the
        // event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables all three buttons and redraws the plain content, which clears any red
        // highlight left from a reading interrupted by onPause.
        btnRecord.setEnabled(true);
        ibPlay.setEnabled(true);
        btnAIRead.setEnabled(true);
        setContent(poem.getContent());
    }

    @Override
    protected void onPause() {
        // Ends any take or playback, resets both labels, calls setExit(true) on aiSoundUtils and
        // saves the pinyin choice.
        stop();
        btnRecord.setText(R.string.record_start);
        btnAIRead.setText(R.string.ai_read);
        aiSoundUtils.setExit(true);
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putBoolean("show_py", isShowPY);
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the native player and recorder. The recorder may already be null if stop()
        // released it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    // 把一个文件复制到另外一个文件
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        // A missing source is only logged. FileInputStream then throws FileNotFoundException,
        // which is an IOException, and the callers catch it. An existing target is truncated.
        if (!sourceFile.exists()) {
            Log.e("", "sourceFile not exist");
        } else {
            Log.e("", sourceFile.getAbsolutePath() + "  " + sourceFile.length());
        }

        // try-with-resources closes both streams even when read or write throws.
        try (BufferedInputStream inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
             BufferedOutputStream outBuff = new BufferedOutputStream(new FileOutputStream(targetFile))) {
            // 缓冲数组
            byte[] b = new byte[1024 * 8];
            int len;
            // Copies in 8 KB chunks until read returns -1. The last chunk writes only len bytes.
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        }
    }

    /**
     * 开始朗读内容
     *
     * @param poem     古诗词对象
     * @param useCache 是否使用缓存
     */
    private void playAISound(Poem poem, boolean useCache) {
        // Acts as a toggle. If the player is playing anything, including a recording, it is
        // stopped and the UI and plain content are restored. Otherwise a new reading starts.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            btnAIRead.setText(R.string.ai_read);
            ibPlay.setImageResource(R.drawable.ic_media_play);
            setContent(poem.getContent());
            btnRecord.setEnabled(true);
            ibPlay.setEnabled(true);
        } else {
            btnAIRead.setEnabled(false);
            btnRecord.setEnabled(false);
            ibPlay.setEnabled(false);
            btnAIRead.setText(R.string.ai_sound_downloading);
            // The index and file list are reset before the worker starts, so the chain always
            // begins at the first paragraph.
            aiSoundFileIndex = 0;
            soundFiles = new ArrayList<>();
            NetworkUtils networkUtils = new NetworkUtils();
            if (networkUtils.isNetworkConnected(this)) {
                // Downloading runs off the main thread. Each progress status goes to the handler
                // as arg1 of a STATUS message, and all UI changes happen there.
                new Thread(() -> {
                    paragraphs = aiSoundUtils.getParagraphs(poem, 4);
                    soundFiles = aiSoundUtils
                            .getAllSounds(paragraphs, aiSoundSpeed
                                    , this.getCacheDir(), useCache, new AISoundUtils.IAISoundDownloadStatus() {
                                        @Override
                                        public void callback(int status) {
                                            Message message = handler.obtainMessage(AI_SOUND_DOWNLOAD_STATUS);
                                            message.arg1 = status;
                                            handler.sendMessage(message);
                                        }
                                    });
                    // A null list means the download failed. Anything else is reported as success,
                    // and the handler then plays index 0.
                    if (soundFiles != null) {
                        handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_FAILURE);
                    }
                }).start();
            } else {
                // Without a network the buttons and label are restored right away and no thread
                // starts.
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                btnAIRead.setEnabled(true);
                btnRecord.setEnabled(true);
                ibPlay.setEnabled(true);
                btnAIRead.setText(R.string.ai_read);
            }
        }
    }

    /**
     * Loads and starts one file, then advances the index. With three files: the handler plays
     * index 0 (index becomes 1), each completion plays the next, and after index 2 the index is 3,
     * which equals the list size, so the completion listener restores the UI.
     */
    private void playSound(File soundFile) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            // Stop and reset put the player back in idle so the new data source can be set.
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
            // Must run before the increment, because it reads paragraphs at aiSoundFileIndex,
            // which is the paragraph that just started.
            showCurrentParagraph();
            // 指向下一个音频文件
            aiSoundFileIndex ++;
        }
    }

    /**
     * Handles the three message codes from playAISound and playSound on the main thread. The
     * handler is created while the activity instance is built, which happens on the main thread.
     */
    class MyHandlerCallback implements Handler.Callback {

        MyHandlerCallback() {
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Re-enables only the AI button, so a tap can stop the reading. The record and
                // play buttons stay disabled until the chain ends or fails.
                case AI_SOUND_DOWNLOAD_SUCCESS:
                    btnAIRead.setEnabled(true);
                    mediaPlayer.setOnCompletionListener(mp -> {
                        // 继续播放下一句
                        if (aiSoundFileIndex < soundFiles.size()) {
                            playSound(soundFiles.get(aiSoundFileIndex));
                        } else {
                            btnAIRead.setText(R.string.ai_read);
                            setContent(poem.getContent());
                            btnRecord.setEnabled(true);
                            ibPlay.setEnabled(true);
                        }
                    });
                    playSound(soundFiles.get(aiSoundFileIndex));
                    btnAIRead.setText(R.string.ai_sound_reading);
                    break;
                // Also sent by playSound when a file cannot be prepared. It restores every button,
                // the label and the unhighlighted content.
                case AI_SOUND_DOWNLOAD_FAILURE:
                    Toast.makeText(ContentGradeActivity.this, R.string.ai_sound_failure, Toast.LENGTH_SHORT).show();
                    btnAIRead.setEnabled(true);
                    btnAIRead.setText(R.string.ai_read);
                    setContent(poem.getContent());
                    btnRecord.setEnabled(true);
                    ibPlay.setEnabled(true);
                    break;
                case AI_SOUND_DOWNLOAD_STATUS:
                    // Shows download progress on the button. For example, status 40 shows "40%".
                    btnAIRead.setText(MessageFormat.format("{0}%", String.valueOf(msg.arg1)));
                    break;
            }
            return true;
        }
    }

    Handler handler = new Handler(new MyHandlerCallback());


    /**
     * 把当前朗读的内容显示出来
     */
    private void showCurrentParagraph() {
        // Finds the current paragraph in the raw content by its first and last five characters,
        // wraps that span in a red font tag and re-renders. For the first paragraph the span
        // starts at 0. For example, with content "ABCDEFGHIJ" and paragraph "ABCDEFG", the tail
        // "CDEFG" is found at 2, so endIndex is 7 and "ABCDEFG" turns red.
        String content = poem.getContent();
        String currentSentence = "";
        int startIndex = 0;
        int endIndex = 0;
        if (aiSoundFileIndex == 0) { // 如果是第一句从第一个开始
            String paragraph = paragraphs.get(aiSoundFileIndex);
            String end = paragraph.substring(paragraph.length() - 5);
            endIndex = content.indexOf(end);
            endIndex += 5;
        } else { // 后面的则从上一句到下一句朗读的内容
            String paragraph = paragraphs.get(aiSoundFileIndex);
            // Later paragraphs shorter than five characters leave the previous highlight in place.
            if (paragraph.length() < 5) return;
            String first = paragraph.substring(0, 5);
            String last = paragraph.substring(paragraph.length() - 5);
            startIndex = content.indexOf(first);
            // The end is searched after the start, so a tail repeated earlier is not taken.
            endIndex = content.indexOf(last, startIndex);
            endIndex += 5;
        }
        // The indices refer to poem.getContent() before setContent reformats it, so the three
        // slices are cut from the unformatted text.
        String start = content.substring(0, startIndex);
        currentSentence = content.substring(startIndex, endIndex);
        String end = content.substring(endIndex, content.length());
        currentSentence = "<font color=\"red\">" + currentSentence + "</font>";
        String message = start + currentSentence + end;
        setContent(message);
    }

}
