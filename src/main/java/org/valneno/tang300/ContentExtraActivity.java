/*
 * Shows one poem passed in the launching Intent under "poem": a background image decrypted from
 * the assets, the title, author, notes and translation, a plain or pinyin view of the text,
 * font-size buttons, a favorite toggle and a long-press copy or share dialog. Three audio features
 * share one MediaPlayer. The user can play back their own recording, make a recording that goes
 * into a temporary AMR file and is then copied over or merged into a per-poem file, or start AI
 * reading. For AI reading, a worker thread fetches one audio file per paragraph and reports
 * progress and the result to a main-thread Handler, which plays the files in sequence and
 * highlights each paragraph in red. The "config" preferences hold the font sizes, the pinyin flag,
 * the record-bar visibility and the AI speed. onResume re-enables the buttons and redraws the
 * plain text, onPause stops all audio and saves the pinyin flag, and onDestroy releases the media
 * objects.
 */
package org.valneno.tang300;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.hjq.permissions.Permission;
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

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class ContentExtraActivity extends AdActivity {
    private static final String TAG = "ContentExtraActivity";
    TextView tvTitle;
    TextView tvAuthor;
    PYTextView tvContent;
    TextView tvContentHidePY;
    TextView tvDesc;
    TextView tvZhu;
    ImageView ivFontSmall;
    ImageView ivFontBig;
    TextView tvFavorite;
    ImageButton ibPlay;
    Button btnRecord;
    Button btnAIRead;
    TextView btnPY;
    /**
     * Text sizes in sp, loaded from "config" in onCreate, changed in 0.5 steps by the font
     * buttons, clamped to per-view ranges and saved back by setFont.
     */
    float titleSize, authorSize, contentSize, descSize;
    LinearLayout recordBar;
    Poem poem;

    LinearLayout container;

    MediaPlayer mediaPlayer;
    MediaRecorder mediaRecorder;
    /**
     * recordFile is the lasting per-poem recording in the cache dir; recordTmpFile is a single
     * shared tmp.amr that every new take is written to before the record button copies or merges
     * it.
     */
    File recordFile, recordTmpFile;
    /**
     * True only between a successful mediaRecorder.start() in record() and the next stop(); both
     * the play button and stop() check it.
     */
    boolean isRecording = false;
    /**
     * Holds the start timestamp while recording, then is overwritten with the elapsed milliseconds
     * when recording stops.
     */
    long recordTime;
    String recordFileName = "";
    /**
     * Order matters: index 0 is copy and index 1 is share, matching the switch cases in both
     * long-press dialogs.
     */
    String[] options;
    /**
     * Chooses which of the two content views is visible; it is read from "show_py" in onCreate and
     * written back in onPause.
     */
    boolean isShowPY = false;

    DataLoader dataLoader;

    // AI朗读相关
    AISoundUtils aiSoundUtils;
    List<File>   soundFiles;                       // 切分后的文件转换后的音频文件
    List<String> paragraphs;                       // 切分后的文件
    /**
     * Index of the next file to play; playSound increments it only after a file has started and
     * been highlighted.
     */
    int          aiSoundFileIndex = 0;             // 音频文件索引
    /**
     * Handler message codes, together with the two below; the worker thread sends them and
     * MyHandlerCallback dispatches on them.
     */
    private static final int AI_SOUND_DOWNLOAD_STATUS     = 0x1002;
    int aiSoundSpeed;

    /**
     * Built during activity construction, so it is bound to the main looper and its callback may
     * touch views even when messages come from the download thread.
     */
    Handler handler = new Handler(new MyHandlerCallback());
    private static final int AI_SOUND_DOWNLOAD_SUCCESS    = 0x1000;
    private static final int AI_SOUND_DOWNLOAD_FAILURE    = 0x1001;
    /**
     * Runs on the main thread and turns download progress and results into UI changes and
     * playback.
     */
    class MyHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case AI_SOUND_DOWNLOAD_SUCCESS:
                    // 添加音频播放器完成播放监听器
                    btnAIRead.setEnabled(true);
                    // Chains the paragraphs. With 3 files, playSound(0) leaves the index at 1;
                    // each completion plays the next file until the index reaches 3, which equals
                    // the size, so the UI is restored and the plain text is redrawn without the
                    // highlight.
                    mediaPlayer.setOnCompletionListener(mp -> {
                        if (aiSoundFileIndex < soundFiles.size()) {
                            playSound(soundFiles.get(aiSoundFileIndex));
                        } else {
                            btnAIRead.setText(R.string.ai_read);
                            setContent(poem.getContent());
                            btnRecord.setEnabled(true);
                            ibPlay.setEnabled(true);
                        }
                    });

                    // 播放之前，高亮显示第一个自然段落文本
                    playSound(soundFiles.get(aiSoundFileIndex));
                    // The label changes only after playback of the first file has been started.
                    btnAIRead.setText(R.string.ai_sound_reading);
                    break;
                // Restores every control the download disabled and clears any highlight; playSound
                // also sends this code when a file cannot be prepared.
                case AI_SOUND_DOWNLOAD_FAILURE:
                    Toast.makeText(ContentExtraActivity.this, R.string.ai_sound_failure, Toast.LENGTH_SHORT).show();
                    btnAIRead.setEnabled(true);
                    btnAIRead.setText(R.string.ai_read);
                    setContent(poem.getContent());
                    btnRecord.setEnabled(true);
                    ibPlay.setEnabled(true);
                    break;
                case AI_SOUND_DOWNLOAD_STATUS:
                    // msg.arg1 carries the percent from the download callback, so 45 shows as
                    // "45%".
                    btnAIRead.setText(MessageFormat.format("{0}%", String.valueOf(msg.arg1)));
                    break;
            }
            // Returns true for every code, so the Handler never falls back to its own
            // handleMessage.
            return true;
        }
    }

    /**
     * Builds the whole screen in order: toolbar, background, views and sizes, text, listeners,
     * recording files, player and preferences. The "poem" extra must be present because nearly
     * every step dereferences it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_extra);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action-bar title is blanked; the title text goes in tvAppTitle instead when
        // "appTitle" is supplied.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");

        toolbar.setNavigationIcon(R.drawable.ic_left);
        // Toolbar back and the hardware back key in onKeyDown both finish with the same
        // slide-right animation.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        TextView tvAppTitle = findViewById(R.id.tv_app_title);
        if (getIntent().hasExtra("appTitle")) {
            tvAppTitle.setText(getIntent().getStringExtra("appTitle"));
        }

        aiSoundUtils = new AISoundUtils();
        btnAIRead = findViewById(R.id.btn_ai_read);
        btnAIRead.setOnClickListener(v -> {
            // Passing true lets AISoundUtils reuse cached audio; the same button stops playback
            // when something is playing.
            playAISound(poem, true);
        });

        TextView tvToShow = findViewById(R.id.tv_to_show);
        tvToShow.setOnClickListener(v -> {
            Intent intent = new Intent(this, PoemShowActivity.class);
            intent.putExtra("poem", poem);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        dataLoader = new DataLoader(Commons.language);
        options = new String[]{getString(R.string.copy), getString(R.string.share)};
        // The poem is read once here and is shared by all listeners, the handler, and setContent
        // callers.
        poem = (Poem) getIntent().getSerializableExtra("poem");
        Bitmap bitmap = null;
        InputStream is;
        LinearLayout llRoot = findViewById(R.id.ll_root);

        // If the cipher cannot be built, the exception is only printed and the null cipher is
        // still handed to the stream below.
        Cipher cipher = null;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The asset under "bg/" is decrypted while BitmapFactory reads it; an IOException or
        // undecodable data leaves bitmap null, so the layout's own background stays.
        try {
            is = new CipherInputStream(getResources().getAssets().open("bg/" + poem.getImg()), cipher);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            // 创建BitmapDrawable对象
            BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
            // 设置背景，API 16及以上用setBackground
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

        // Defaults are used when nothing is saved yet: title 22, author 20, content 22,
        // description 20; the notes view reuses the description size.
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        titleSize = sp.getFloat("title_size", 22);
        authorSize = sp.getFloat("author_size", 20.0f);
        contentSize = sp.getFloat("content_size", 22.0f);
        descSize = sp.getFloat("desc_size", 20.0f);

        tvTitle.setTextSize(COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(COMPLEX_UNIT_SP, authorSize);
        tvContent.setTextSize(COMPLEX_UNIT_SP, contentSize);
        tvDesc.setTextSize(COMPLEX_UNIT_SP, descSize);
        tvZhu.setTextSize(COMPLEX_UNIT_SP, descSize);
        tvContentHidePY.setTextSize(COMPLEX_UNIT_SP, contentSize);

        ivFontSmall = findViewById(R.id.iv_font_small);
        ivFontBig = findViewById(R.id.iv_font_big);
        tvFavorite = findViewById(R.id.tv_favorite);
        tvTitle.setText(poem.getTitle());
        tvAuthor.setText(MessageFormat.format("{0} - {1}", poem.getChaodai(), poem.getAuthor()));
        tvZhu.setText(Html.fromHtml(poem.getZhu()));
        // A blank translation hides the view with INVISIBLE, so it still keeps its space in the
        // layout.
        if (TextUtils.isEmpty(poem.getFormatDesc().trim())) {
            tvDesc.setVisibility(View.INVISIBLE);
        } else {
            tvDesc.setText(Html.fromHtml(getString(R.string.yi) + "<br>" + poem.getFormatDesc()));
        }

        // 是否显示拼音？
        isShowPY = sp.getBoolean("show_py", false);
        // The plain view and the pinyin view (PYTextView) are kept mutually exclusive: exactly one
        // is VISIBLE and the other GONE, both here and in the toggle below.
        if (isShowPY) {
            tvContentHidePY.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            btnPY.setText(getString(R.string.hide_py));
        } else {
            tvContentHidePY.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
            btnPY.setText(getString(R.string.show_py));
        }
        btnPY.setOnClickListener(v -> {
            // 隐藏拼音和显示拼音向切换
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

        // Each click asks DataLoader again instead of caching the state, so the label follows the
        // stored favorites list.
        tvFavorite.setOnClickListener(v -> {
            // 判断当前诗词是否在收藏列表中 true：点击效果事取消收藏 false：收藏点击事件
            if (!dataLoader.hasFavorite(this, poem)) {
                // 未在收藏列表中，添加收藏
                dataLoader.addFavorite(this, poem);
                // Toast tips提示
                Toast.makeText(this, R.string.add_favorite_success_tip, Toast.LENGTH_SHORT).show();
                tvFavorite.setText(R.string.already_favorite);
            } else {
                // 已经在收藏列表中，取消收藏
                dataLoader.removeFavorite(this, poem);
                tvFavorite.setText(R.string.add_favorite);
            }
        });

        // 判断当前诗词是否在收藏列表中 true：当前诗词已经收藏 false：当前诗词未收藏
        if (dataLoader.hasFavorite(this, poem)) {
            // 当前诗词已经收藏，收藏按钮文本设置为：取消收藏
            tvFavorite.setText(R.string.already_favorite);
        } else {
            // 当前诗词未收藏，收藏按钮文本设置为：添加收藏
            tvFavorite.setText(R.string.add_favorite);
        }

        // The pinyin view gets the raw content HTML, while the plain view is filled by setContent
        // in onResume. Without pinyin data only the toggle is hidden; the saved flag still decides
        // which view shows.
        tvContent.setText(Html.fromHtml(poem.getContent()));
        if (poem.getPy() != null) {
            tvContent.setPy(poem.getPy());
        } else {
            btnPY.setVisibility(View.GONE);
        }

        // Long-pressing the plain view opens a copy/share menu; returning true consumes the press.
        tvContentHidePY.setOnLongClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.option))
                    .setItems(options, (dialog1, which) -> {
                        // A newline is inserted after each full-width 。！？, so "…地上霜。举头…" becomes
                        // "…地上霜。\n举头…".
                        String poemShare = poem.getPoemShare().replaceAll("。", "。\n").replaceAll("！", "！\n").replaceAll("？", "？\n");
                        switch (which) {
                            case 0: {
                                ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                if (myClipboard != null) {
                                    myClipboard.setPrimaryClip(ClipData.newPlainText("text", poemShare));
                                }
                                break;
                            }

                            case 1: {
                                // 嵌入式分享
                                Intent mIntent = new Intent(Intent.ACTION_SEND);
                                mIntent.setType("text/plain");
                                mIntent.putExtra(Intent.EXTRA_TEXT, poemShare);
                                // Added because the chooser is started with the activity context.
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(mIntent, getString(R.string.share)));
                            }
                        }
                    }).create();
            dialog.show();
            return true;
        });

        // Same copy/share menu as the plain view, so the menu is available whichever view is
        // visible.
        tvContent.setOnLongClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.option))
                    .setItems(options, (dialog12, which) -> {
                        String poemShare = poem.getPoemShare().replaceAll("。", "。\n").replaceAll("！", "！\n").replaceAll("？", "？\n");
                        switch (which) {
                            case 0: {
                                ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                if (myClipboard != null) {
                                    myClipboard.setPrimaryClip(ClipData.newPlainText("text", poemShare));
                                }
                                break;
                            }

                            case 1: {
                                // 嵌入式分享
                                Intent mIntent = new Intent(Intent.ACTION_SEND);
                                mIntent.setType("text/plain");
                                mIntent.putExtra(Intent.EXTRA_TEXT, poemShare);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(mIntent, getString(R.string.share)));
                            }
                        }
                    }).create();
            dialog.show();
            return true;
        });

        // Shrinks every size by 0.5 with floors of title 16, author 14, content 18 and description
        // 14; content at 18 drops to 17.5 and is clamped back to 18.
        ivFontSmall.setOnClickListener(v -> {
            titleSize -= 0.5f;
            authorSize -= 0.5f;
            descSize -= 0.5f;
            contentSize -= 0.5f;
            titleSize = titleSize <= 16.0f ? 16.0f : titleSize;
            authorSize = authorSize <= 14.0f ? 14.0f : authorSize;
            contentSize = contentSize <= 18.0f ? 18.0f : contentSize;
            descSize = descSize <= 14.0f ? 14.0f : descSize;
            setFont();
        });

        // Grows every size by 0.5 with caps of title 32, author 30, content 34 and description 30;
        // content at 34 rises to 34.5 and is clamped back to 34.
        ivFontBig.setOnClickListener(v -> {
            titleSize += 0.5f;
            authorSize += 0.5f;
            descSize += 0.5f;
            contentSize += 0.5f;
            titleSize = titleSize >= 32.0f ? 32.0f : titleSize;
            authorSize = authorSize >= 30.0f ? 30.0f : authorSize;
            contentSize = contentSize >= 34.0f ? 34.0f : contentSize;
            descSize = descSize >= 30.0f ? 30.0f : descSize;
            setFont();
        });

        ibPlay = findViewById(R.id.ib_play);
        btnRecord = findViewById(R.id.btnRecord);

        // Toggles playback of the user's own recording; it is ignored while recording and warns
        // when no per-poem file exists yet.
        ibPlay.setOnClickListener(v -> {
            if (isRecording) {
                return;
            }
            if (recordFile == null || !recordFile.exists()) {
                Toast.makeText(this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            // reset() stops playback and returns the player to idle, so the next click must set
            // the data source and prepare again.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.reset();
                ibPlay.setImageResource(R.drawable.ic_media_play);
            } else {
                mediaPlayer.reset();
                try {
                    Log.d("", recordFile.getAbsolutePath());
                    mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                    mediaPlayer.prepare();
                } catch (IllegalArgumentException | IOException | IllegalStateException |
                         SecurityException ignored) {
                    // A recording that cannot be read or prepared is not started.
                    Toast.makeText(this, "录音文件无法播放", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Replaces any AI-reading listener so finishing a user recording does not advance
                // the AI paragraph chain; its end only resets the play icon.
                mediaPlayer.setOnCompletionListener(mp -> ibPlay.setImageResource(R.drawable.ic_media_play));
                mediaPlayer.start();
                ibPlay.setImageResource(R.drawable.ic_media_stop);
            }
        });

        // 录音功能
        btnRecord.setOnClickListener(v -> {
            // On Android 6.0+ without RECORD_AUDIO the click only requests the permission and
            // returns; even after it is granted, recording starts on the next click.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6.0及以上版本需要请求权限
                if (!XXPermissions.isHasPermission(this, Permission.RECORD_AUDIO)) {
                    Log.d(TAG, "checkAndRequestPermission()");
                    XXPermissions.with(this)
                            .permission(Permission.RECORD_AUDIO)
                            .request(new OnPermission() {
                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    // When quick is true, the toast treats the denial as permanent
                                    // and the app settings page is opened.
                                    if (quick) {
                                        Toast.makeText(ContentExtraActivity.this, "被永久拒绝授权，请手动授予录音权限", Toast.LENGTH_SHORT).show();
                                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                        XXPermissions.gotoPermissionSettings(ContentExtraActivity.this);
                                    } else {
                                        Toast.makeText(ContentExtraActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法录音", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void hasPermission(List<String> granted, boolean isAll) {
                                }
                            });
                    return;
                }
            }

            // The same button alternates between starting and stopping a take.
            if (!isRecording) {
                btnRecord.setText("正在录音");
                record();
                recordTime = System.currentTimeMillis();
            } else {
                stop();
                btnRecord.setText("点击录音");
                // Starting at 10,000 ms and stopping at 11,500 gives 1,500, which is under 2,000,
                // so the take stays only in the temp file and recordFile is untouched.
                recordTime = System.currentTimeMillis() - recordTime;
                if (recordTime < 2000) {
                    Toast.makeText(this, "录音时间过短", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With an earlier recording present the user picks overwrite, cancel or append;
                // cancel leaves both files as they are.
                if (recordFile.exists()) {
                    AlertDialog dialog = new AlertDialog.Builder(ContentExtraActivity.this)
                            .setTitle("追加还是覆盖之前录音？")
                            .setPositiveButton("覆盖", (dialog13, which) -> {
                                dialog13.dismiss();
                                // The old file is deleted first, then the take is copied in and
                                // the temp file removed.
                                recordFile.delete();
                                try {
                                    copyFile(recordTmpFile, recordFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "复制失败！！！");
                                }
                                recordTmpFile.delete();
                            })
                            .setNegativeButton("取消", (dialog14, which) -> dialog14.dismiss())
                            .setNeutralButton("追加", (dialog15, which) -> {
                                // The neutral choice hands the existing file and the new take to
                                // AmrMergeTools.merge, then deletes the take.
                                new AmrMergeTools().merge(recordFile, recordTmpFile);
                                recordTmpFile.delete();
                                dialog15.dismiss();
                            })
                            .create();
                    // The dialog is created before its window is configured, so getWindow() is
                    // available here.
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.dialog_anim);
                    dialog.show();
                } else {
                    // First recording for this poem: the take is copied to the per-poem file and
                    // the temp file deleted.
                    try {
                        copyFile(recordTmpFile, recordFile);
                    } catch (IOException e) {
                        Log.e(TAG, "复制失败！！！");
                    }
                    recordTmpFile.delete();
                }
            }
        });

        // The per-poem file name is the MD5 of author plus title, so two poems with the same
        // author and title share one recording.
        recordFileName = MD5Utils.toMd5(poem.getAuthor() + poem.getTitle());
        recordFile = new File(getCacheDir(), recordFileName + ".amr");
        recordTmpFile = new File(getCacheDir(), "tmp.amr");

        // A recorder is created up front; stop() nulls it and settings() makes a new one for the
        // next take.
        mediaRecorder = new MediaRecorder();
        mediaPlayer = new MediaPlayer();
        // Default end-of-playback action; AI reading and own-recording playback each install their
        // own listener.
        mediaPlayer.setOnCompletionListener(mp -> ibPlay.setImageResource(R.drawable.ic_media_play));

        // 根据配置文件决定是否显示recordBar
        if (getSharedPreferences("config", MODE_PRIVATE).getBoolean("record_bar_visible", true)) {
            recordBar.setVisibility(View.VISIBLE);
        } else {
            recordBar.setVisibility(View.GONE);
        }

        // The AI reading speed defaults to 3 when the settings screen has not stored one.
        aiSoundSpeed = getSharedPreferences("config", MODE_PRIVATE).getInt(SettingsActivity.AI_SOUND_SPEED, 3);
    }

    /**
     * 给TextView赋值并过滤不需要显示的字符，包括特殊字符
     * @param text -
     */
    private void setContent(String text) {
        // Existing breaks are stripped so that lines break only after punctuation, e.g.
        // "床前明月光，疑是地上霜。" becomes "床前明月光，<br/>疑是地上霜。<br/>". Highlight font tags pass through
        // untouched, and only the plain view is updated.
        text = text.replaceAll("<br/>", "");
        // 去除全角空格
        text = text.replaceAll("　", "");
        // 自动换行，防止一行显示过多字符
        text = text.replaceAll("：", "：<br/>");
        text = text.replaceAll("；", "；<br/>");
        text = text.replaceAll("，", "，<br/>");
        text = text.replaceAll("？", "？<br/>");
        text = text.replaceAll("。", "。<br/>");
        text = text.replaceAll("！", "！<br/>");
        tvContentHidePY.setText(Html.fromHtml(text));
    }

    /**
     * Halts the player if it is playing and ends a running take; the recorder is then released and
     * must be recreated by settings().
     */
    private void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }

        if (isRecording) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded;
                // it is logged and the release still happens.
                mediaRecorder.stop();
            } catch (RuntimeException runtimeException) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder.release();//释放资源
            // null is the signal for settings() to build a fresh recorder, since a released one
            // cannot be reused.
            mediaRecorder = null;
            ibPlay.setEnabled(true);
            isRecording = false;
        }
    }

    /**
     * Stops any playback, configures the recorder and starts a take into recordTmpFile. Prepare
     * errors are ignored because a bad state then makes start() fail in the catch below.
     */
    private void record() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // stop() leaves the player in the stopped state; later playback paths call reset()
            // before setting a new source.
            mediaPlayer.stop();
            ibPlay.setImageResource(R.drawable.ic_media_play);
        }

        settings();
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException ignored) {
        }
        // isRecording is set only after start succeeds. The catch therefore releases the
        // recorder itself, and its stop() call only resets the player.
        try {
            mediaRecorder.start();
            ibPlay.setEnabled(false);
            isRecording = true;
        } catch (Exception e) {
            // The failed recorder is released here because isRecording is still false, so stop()
            // would skip the recorder branch.
            mediaRecorder.release();
            mediaRecorder = null;
            stop();
            btnRecord.setText("点击录音");
        }
    }

    /**
     * Configures the recorder for microphone AMR narrowband output into the temp file, creating
     * the recorder first if stop() nulled it. Any exception returns false.
     */
    @SuppressLint("InlinedApi")
    private boolean settings() {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        try {
            // 设置音频的来源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and output file.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置音频的编码方式，这里选择AMR窄频编码（AMR_NB）
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Every take goes to the shared temp path; only the record button's stop branch moves
            // it into recordFile.
            mediaRecorder.setOutputFile(recordTmpFile.getAbsolutePath());
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                // stop() releases the recorder, which in the error state cannot be stopped, and
                // gives the buttons back.
                stop();
                btnRecord.setText("点击录音");
                Toast.makeText(this, "录音发生错误", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Applies the current sizes to all six text views and saves them under the keys onCreate
     * reads; apply() writes asynchronously.
     */
    private void setFont() {
        tvTitle.setTextSize(COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(COMPLEX_UNIT_SP, authorSize);
        tvDesc.setTextSize(COMPLEX_UNIT_SP, descSize);
        tvZhu.setTextSize(COMPLEX_UNIT_SP, descSize);
        tvContentHidePY.setTextSize(COMPLEX_UNIT_SP, contentSize);
        tvContent.setTextSize(COMPLEX_UNIT_SP, contentSize);

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        sp.edit()
                .putFloat("title_size", titleSize)
                .putFloat("author_size", authorSize)
                .putFloat("content_size", contentSize)
                .putFloat("desc_size", descSize)
                .apply();
    }

    /**
     * Intercepts back only to add the slide-right exit animation; other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-enables the three audio buttons and redraws the plain text, which clears any highlight
     * left from an interrupted reading.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btnRecord.setEnabled(true);
        ibPlay.setEnabled(true);
        btnAIRead.setEnabled(true);
        setContent(poem.getContent());
    }

    /**
     * Leaving the screen ends any recording or playback, resets both labels, calls setExit(true)
     * on AISoundUtils, and saves the pinyin flag.
     */
    @Override
    protected void onPause() {
        stop();
        btnRecord.setText(R.string.record_start);
        btnAIRead.setText(R.string.ai_read);
        aiSoundUtils.setExit(true);

        // 将是否显示标记保存到SharedPreference中
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        sp.edit()
                .putBoolean("show_py", isShowPY)
                .apply();

        super.onPause();
    }

    /**
     * Releases both media objects; the recorder may already be null after stop().
     */
    @Override
    protected void onDestroy() {
        // Release资源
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
     * 复制文件
     * @param sourceFile source
     * @param targetFile target
     * @throws IOException -
     */
    public static void copyFile(File sourceFile,File targetFile) throws IOException {
        // 新建文件输入流并对它进行缓冲
        if (!sourceFile.exists()) {
            // A missing source is only logged; opening the input stream below then throws
            // FileNotFoundException to the caller.
            Log.e("", "sourceFile not exist");
        } else {
            Log.e("", sourceFile.getAbsolutePath() + "  " + sourceFile.length());
        }
        // try-with-resources closes both streams even when a read or write throws;
        // FileOutputStream truncates or creates the target.
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(sourceFile))) {

            // 新建文件输出流并对它进行缓冲
            try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile))) {

                // 缓冲数组
                byte[] b = new byte[8192];
                int len;
                // read returns -1 at end of file and only len bytes are written, so a 20,000-byte
                // file is copied as 8192, 8192 and 3616.
                while ((len = input.read(b)) != -1) {
                    output.write(b, 0, len);
                }
                // 刷新此缓冲的输出流
                output.flush();
            }
        }
    }

    /**
     * AI朗读
     */
    private void playAISound(Poem poem, boolean useCache) {
        // Acts as a toggle: if anything is playing, including the user's own recording, it stops
        // and restores the controls; otherwise it starts a download and reading.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            btnAIRead.setText(R.string.ai_read);
            ibPlay.setImageResource(R.drawable.ic_media_play);
            setContent(poem.getContent());
            btnRecord.setEnabled(true);
            ibPlay.setEnabled(true);
        } else {
            // All three audio buttons stay disabled until the handler reports success or failure.
            // Without a network they are enabled again at once.
            btnAIRead.setEnabled(false);
            btnRecord.setEnabled(false);
            ibPlay.setEnabled(false);
            btnAIRead.setText(R.string.ai_sound_downloading);
            // Each new reading starts from the first paragraph with a fresh file list.
            aiSoundFileIndex = 0;
            soundFiles = new ArrayList<>();

            // 判断网络是否可用，下载逻辑耗时，须要在子线程中执行
            if (new NetworkUtils().isNetworkConnected(this)) {
                // Splitting and downloading run off the main thread; results reach the UI only
                // through handler messages.
                new Thread(() -> {
                    // The poem is split with an argument of 4; the list is kept so that
                    // showCurrentParagraph can locate each paragraph's text.
                    paragraphs = aiSoundUtils.getParagraphs(poem, 4);
                    soundFiles = aiSoundUtils.getAllSounds(
                            paragraphs,
                            aiSoundSpeed,
                            getCacheDir(),
                            useCache,
                            new AISoundUtils.IAISoundDownloadStatus() {
                                @Override
                                public void callback(int percent) {
                                    // The progress callback runs on the worker thread, so the
                                    // percent is carried in arg1 to the main thread.
                                    Message msg = handler.obtainMessage(AI_SOUND_DOWNLOAD_STATUS);
                                    msg.arg1 = percent;
                                    handler.sendMessage(msg);
                                }
                            }
                    );

                    // A null list is treated as failure; any non-null list is reported as success.
                    if (soundFiles != null) {
                        handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_FAILURE);
                    }
                }).start();
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                btnAIRead.setEnabled(true);
                btnRecord.setEnabled(true);
                ibPlay.setEnabled(true);
                btnAIRead.setText(R.string.ai_read);
            }
        }
    }

    /**
     * 播放音频文件
     * @param file -
     */
    private void playSound(File file) {
        // Plays one file from idle: stop if playing, reset, set the source and prepare
        // synchronously. The highlight is drawn before the index is incremented, so it marks the
        // file that just started.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(file.getAbsolutePath());
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be played ends the reading like a failed download.
                handler.sendEmptyMessage(AI_SOUND_DOWNLOAD_FAILURE);
                return;
            }
            mediaPlayer.start();
            showCurrentParagraph();
            aiSoundFileIndex++;
        }
    }

    /**
     * 高亮显示当前播放的段落的文本
     */
    private void showCurrentParagraph() {
        // Finds the current paragraph in the content by its five-character tail (and head) and
        // redraws the text with that span in red. For a first paragraph "床前明月光，疑是地上霜。" of 12
        // characters the tail is "是地上霜。", found at 7, so endIndex is 12.
        String allText = poem.getContent();
        int startIndex = 0;
        int endIndex = 0;

        if (aiSoundFileIndex == 0) {
            startIndex = 0;
            endIndex = allText.indexOf(
                    paragraphs.get(aiSoundFileIndex).
                            substring(paragraphs.get(aiSoundFileIndex).length() - 5)) + 5;
        } else {
            // 获取当前播放的段落，截取开头五个字的文本，然后在poem的content值中获取startIndex,结尾五个文本获取endIndex
            String firstStr = paragraphs.get(aiSoundFileIndex);
            // Paragraphs after the first that are shorter than five characters keep the previous
            // highlight.
            if (firstStr.length() < 5) return;

            firstStr = firstStr.substring(0, 5);
            String lastStr = paragraphs.get(aiSoundFileIndex).
                            substring(paragraphs.get(aiSoundFileIndex).length() - 5);
            startIndex = allText.indexOf(firstStr);
            // The end is searched after the start, so a tail repeated earlier in the poem is not
            // taken.
            endIndex = allText.indexOf(lastStr, startIndex) + 5;
        }

        // The content is split at the two indexes and the middle part is wrapped in a red font
        // tag, then setContent adds the punctuation breaks.
        String start = allText.substring(0, startIndex);
        String highlighted = allText.substring(startIndex, endIndex);
        String end = allText.substring(endIndex, allText.length());

        String highlightedText = start + "<font color=\"red\">" + highlighted + "</font>" + end;
        setContent(highlightedText);
    }
}
