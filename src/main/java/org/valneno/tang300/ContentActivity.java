package org.valneno.tang300;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.valneno.business.AISoundUtils;
import org.valneno.business.AmrMergeTools;
import org.valneno.business.AuthorUtils;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.business.FileEncryptUtils;
import org.valneno.business.MD5Utils;
import org.valneno.business.NetworkUtils;
import org.valneno.vo.Author;
import org.valneno.vo.Poem;

public class ContentActivity extends AdActivity {
    private static final String TAG = "ContentActivity";

    /**
     * Values of Message.what sent to handler: SUCCESS and FAILURE end an AI download, and STATUS
     * carries a progress percentage in arg1.
     */
    private static final int AI_SOUND_DOWNLOAD_SUCCESS = 0x1000;
    private static final int AI_SOUND_DOWNLOAD_FAILURE = 0x1001;
    private static final int AI_SOUND_DOWNLOAD_STATUS = 0x1002;

    /**
     * Holds the start time in milliseconds while recording; after the stop press it is replaced by
     * the elapsed duration.
     */
    long recordTime;
    /**
     * True only between a successful mediaRecorder.start() in record() and the next stop(); while
     * it is set, the play button does nothing.
     */
    boolean isRecording = false;
    String recordFileName = "";
    /**
     * The saved recording for this poem in the cache directory; it is named from the poem, so
     * reopening the same poem finds the same file.
     */
    File recordFile;
    TextView btnPY;
    /**
     * Chooses which of the two content views is visible: tvContent with pinyin when true,
     * tvContentHidePY when false. It is saved under "show_py" in onPause.
     */
    boolean isShowPY = false;
    LinearLayout container;
    ImageButton ibPlay;
    Button btnRecord;
    LinearLayout recordBar;
    /**
     * stop() releases this recorder and sets it to null, and settings() creates a new one before
     * the next recording.
     */
    MediaRecorder mediaRecorder;
    /**
     * One player shared by recorded playback and AI reading; each flow installs its own completion
     * listener before it starts.
     */
    MediaPlayer mediaPlayer;
    TextView tvTitle, tvAuthor, tvContentHidePY, tvDesc;
    Button btnAIRead;
    /**
     * Shows the content with pinyin from poem.getPy(); the plain version is rendered into
     * tvContentHidePY by showPoemNoPY.
     */
    PYTextView tvContent;
    ImageView ivFontSmall, ivFontBig;
    //开始录音时，先保存到临时文件，保存时再选择保存到哪个文件
    File recordTmpFile;
    Poem poem;
    TextView tvFavorite;//收藏
    String[] options; //长按选项
    /**
     * Text sizes in sp, persisted by setFont and kept within the clamps in the font button
     * handlers.
     */
    float titleSize, authorSize, contentSize, descSize;
    DataLoader dataLoader;
    ImageView ivEnter;
    AISoundUtils aiSoundUtils;
    /**
     * Audio files returned by aiSoundUtils; they are indexed by aiSoundFileIndex together with
     * paragraphs, so the i-th file is treated as the i-th paragraph.
     */
    List<File> soundFiles;
    /**
     * Created without a Looper argument in onCreate, so it handles messages on the main thread
     * even when they are sent from the download thread.
     */
    Handler handler;
    /**
     * Text pieces of the poem that are read aloud; showCurrentParagraph searches the poem content
     * for them to place the highlight.
     */
    List<String> paragraphs;
    /**
     * Reading speed passed to getAllSounds, read from the settings with a default of 3.
     */
    int aiSoundSpeed;
    /**
     * Null when no introduction exists; the enter arrow is then hidden and tapping the author does
     * nothing.
     */
    Author author = null;

    /**
     * 复制文件
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     */
    public static void copyFile(File sourceFile, File targetFile)
            throws IOException {
        // Logs only; a missing source still reaches FileInputStream, which then throws
        // FileNotFoundException, an IOException, to the caller.
        if(!sourceFile.exists()){
            Log.e("","sourceFile not exist");
        }
        else{
            Log.e("",sourceFile.getAbsolutePath()+"  "+sourceFile.length());
        }

       // try-with-resources closes all four streams even when a read or write throws.
       try (
        // 新建文件输入流并对它进行缓冲
        FileInputStream input = new FileInputStream(sourceFile);
        BufferedInputStream inBuff = new BufferedInputStream(input);
        // 新建文件输出流并对它进行缓冲
        FileOutputStream output = new FileOutputStream(targetFile);
        BufferedOutputStream outBuff = new BufferedOutputStream(output);) {

            // 缓冲数组
            byte[] b = new byte[1024 * 8];
            int len;
            // read returns -1 at end of file; writing only len bytes keeps a short final chunk
            // from carrying stale bytes from the previous read.
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        }
    }

    /**
     * The Handler is built from a separate callback class, and the suppression covers the handler
     * lint warning on this method.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        // Returns whether the poem is currently a favorite, so the calling screen can update its
        // own state after this one closes.
        toolbar.setNavigationOnClickListener(v -> {
            Intent intent = new Intent();
            // Like the back key, the toolbar returns the favoriteState extra.
            intent.putExtra("favoriteState", dataLoader.hasFavorite(ContentActivity.this, poem));
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        aiSoundUtils = new AISoundUtils();
        btnAIRead = findViewById(R.id.btn_ai_read);
        // A press either starts a cached AI reading or, if the player is busy, stops it; see
        // playAISound.
        btnAIRead.setOnClickListener(v -> playAISound(poem, true));


        //打开诗词展示页面
        findViewById(R.id.tv_to_show).setOnClickListener(v -> {
            Intent intent = new Intent(ContentActivity.this, PoemShowActivity.class);
            intent.putExtra("poem", poem);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });
        // Loads poems and favorites for the language in Commons.language; the favorite button and
        // the result extra use this instance.
        dataLoader = new DataLoader(Commons.language);
        // The order matters: the long-press dialogs treat item 0 as copy and item 1 as share.
        options = new String[]{getString(R.string.copy), getString(R.string.share)};
        Intent intent = this.getIntent();
        // The Poem must be present, because nearly every step below and every listener
        // dereferences it.
        poem = (Poem) intent.getSerializableExtra("poem");

        //加载背景图片
        Bitmap bitmap = null;
        // The background images in assets are encrypted; the AES cipher from FileEncryptUtils
        // decrypts them as they stream into BitmapFactory.
        Cipher cipher;
        try {
            cipher = FileEncryptUtils.getDecodeAESCipher();
        } catch (Exception e) {
            cipher = null;
            e.printStackTrace();
        }
        try {
            // The image name comes from the poem, under the "bg/" folder of the assets.
            InputStream inputStream = getResources().getAssets().open("bg/" + poem.getImg());
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            bitmap = BitmapFactory.decodeStream(cipherInputStream);
            // Closing the CipherInputStream also closes the asset stream beneath it.
            cipherInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ConstraintLayout constraintLayout = findViewById(R.id.ll_root);
        // The bitmap stays null if decoding fails or the asset cannot be opened, and the layout
        // then keeps its own background.
        if (bitmap != null) {
            constraintLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
        container = findViewById(R.id.container);
        tvTitle = findViewById(R.id.tv_title);
        tvAuthor = findViewById(R.id.tv_author);
        tvContent = findViewById(R.id.tv_content);
        tvDesc = findViewById(R.id.tv_desc);
        ivEnter = findViewById(R.id.iv_enter);
        btnPY = findViewById(R.id.btn_py);
        tvFavorite = findViewById(R.id.tv_favorite);
        tvContentHidePY = findViewById(R.id.tv_content_hide_py);
        recordBar = findViewById(R.id.record_bar);
        // Defaults are 22, 20, 22 and 20 sp; setFont writes back to the same keys.
        SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
        titleSize = pref.getFloat("title_size", 22);
        authorSize = pref.getFloat("author_size", 20);
        contentSize = pref.getFloat("content_size", 22);
        descSize = pref.getFloat("desc_size", 20);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        // The plain content view always uses the same size as the pinyin view.
        tvContentHidePY.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        ivFontSmall = findViewById(R.id.iv_font_small);
        ivFontBig = findViewById(R.id.iv_font_big);
        tvTitle.setText(poem.getTitle());
        tvAuthor.setText(MessageFormat.format("诗人：{0}", poem.getAuthor()));
        isShowPY = pref.getBoolean("show_py", false);
        //根据保存的拼音显示状态设置诗文视图，并更改按钮的文本
        if (isShowPY) {
            tvContentHidePY.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            btnPY.setText(getString(R.string.hide_py));
        } else {
            tvContentHidePY.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
            btnPY.setText(getString(R.string.show_py));
        }
        //隐藏/显示诗文拼音按钮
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
        //添加/取消收藏
        tvFavorite.setOnClickListener(v -> {
            if (!dataLoader.hasFavorite(ContentActivity.this, poem)) {
                dataLoader.addFavorite(ContentActivity.this, poem);
                Toast.makeText(ContentActivity.this, R.string.add_favorite_success_tip, Toast.LENGTH_SHORT).show();
                tvFavorite.setText(R.string.already_favorite);
            } else {
                dataLoader.removeFavorite(ContentActivity.this, poem);
                tvFavorite.setText(R.string.add_favorite);
            }
        });
        // Sets the initial label from the stored favorite state.
        if (dataLoader.hasFavorite(ContentActivity.this, poem)) {
            tvFavorite.setText(R.string.already_favorite);
        } else {
            tvFavorite.setText(R.string.add_favorite);
        }
        // The content is HTML; Html.fromHtml turns its <br/> tags into line breaks. The plain view
        // gets its text later in onResume.
        tvContent.setText(Html.fromHtml(poem.getContent()));//加载诗文
        tvContent.setPy(poem.getPy());
        tvDesc.setText(Html.fromHtml(poem.getDesc()));//赏析
        AuthorUtils authorUtils = new AuthorUtils();
        // Looks up the author's introduction; a null result makes the author link inactive.
        author = authorUtils.getIntro(poem.getAuthor(), Commons.language);//获取诗人介绍
        if (author != null) {
            ivEnter.setVisibility(View.VISIBLE);
        } else {
            ivEnter.setVisibility(View.GONE);
        }
        // The arrow only forwards the tap, so its behavior always follows the author click
        // handler.
        ivEnter.setOnClickListener(v -> tvAuthor.performClick());
        tvAuthor.setOnClickListener(v -> {
            if (author != null) {
                Intent intentIntro = new Intent(ContentActivity.this, AuthorIntroActivity.class);
                // The introduction text is prefixed with the author's name and a full-width colon.
                intentIntro.putExtra("authorIntro", poem.getAuthor() + "：" + author.getIntro());
                intentIntro.putExtra("author", poem.getAuthor());
                startActivity(intentIntro);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
            }
        });
        // 长按复制/分享
        tvContentHidePY.setOnLongClickListener(v -> {
            new AlertDialog.Builder(this).setTitle(getString(R.string.option)).setItems(options, (dialog, which) -> {
                String shareContent = poem.getPoemShare().replaceAll("<br/>", "\n").replaceAll("　", "");
                if (which == 0) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", shareContent));
                    }
                } else if (which == 1) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                }
            }).create().show();
            // Returning true consumes the long press, so no click is dispatched afterwards.
            return true;
        });
        tvContent.setOnLongClickListener(v -> {
            new AlertDialog.Builder(this).setTitle(getString(R.string.option)).setItems(options, (dialog, which) -> {
                String shareContent = poem.getPoemShare().replaceAll("<br/>", "\n").replaceAll("　", "");
                if (which == 0) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", shareContent));
                    }
                } else if (which == 1) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                }
            }).create().show();
            return true;
        });
        // Each tap shrinks every size by 0.5 sp with floors of 16, 14, 18 and 14. Example: content
        // 18.5 becomes 18.0, and a further tap gives 17.5, which the clamp resets to 18.
        ivFontSmall.setOnClickListener(v -> {
            titleSize -= 0.5f;
            authorSize -= 0.5f;
            descSize -= 0.5f;
            contentSize -= 0.5f;
            if (titleSize <= 16) titleSize = 16;
            if (authorSize <= 14) authorSize = 14;
            if (contentSize <= 18) contentSize = 18;
            if (descSize <= 14) descSize = 14;
            setFont();
        });
        // Each tap grows every size by 0.5 sp with ceilings of 32, 30, 34 and 30; for example
        // title 32 becomes 32.5 and is clamped back to 32.
        ivFontBig.setOnClickListener(v -> {
            titleSize += 0.5f;
            authorSize += 0.5f;
            descSize += 0.5f;
            contentSize += 0.5f;
            if (titleSize >= 32) titleSize = 32;
            if (authorSize >= 30) authorSize = 30;
            if (contentSize >= 34) contentSize = 34;
            if (descSize >= 30) descSize = 30;
            setFont();
        });

        //初始化控件
        ibPlay = findViewById(R.id.ib_play);
        btnRecord = findViewById(R.id.btnRecord);
        //播放按钮点击
        ibPlay.setOnClickListener(v -> {
            if (isRecording) return;
            if (recordFile == null || !recordFile.exists()) {
                Toast.makeText(ContentActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            // A second tap while playing stops playback; reset() returns the player to its idle
            // state.
            if (mediaPlayer.isPlaying()) {
                //停止播放
                mediaPlayer.reset();
                ibPlay.setImageResource(R.drawable.ic_media_play);
            } else {
                //开始播放
                //设置参数
                mediaPlayer.reset();
                try {
                    Log.d("", recordFile.getAbsolutePath());
                    mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                    mediaPlayer.prepare();

                } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
                    // A recording that cannot be read or prepared is not started.
                    Toast.makeText(ContentActivity.this, "录音文件无法播放", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Recording playback replaces the AI reading's completion listener, so the AI
                // chain does not continue after a recording; its end only resets the play icon.
                mediaPlayer.setOnCompletionListener(mp -> ibPlay.setImageResource(R.drawable.ic_media_play));
                mediaPlayer.start();
                ibPlay.setImageResource(R.drawable.ic_media_stop);
            }
        });
        //录音按钮
        btnRecord.setOnClickListener(v -> {
            // Runtime permission exists only from Android M. When it is missing, the request is
            // made and the tap ends; the grant callback does nothing, so the user must tap again
            // to record.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!XXPermissions.isHasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    Log.d(TAG, "checkAndRequestPermission()");
                    XXPermissions.with(this)
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean isAll) {

                                }

                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    if (quick) {
                                        //被永久拒绝授权
                                        Toast.makeText(ContentActivity.this, "被永久拒绝授权，请手动授予录音权限", Toast.LENGTH_SHORT).show();
                                        //跳转到应用权限设置界面
                                        XXPermissions.gotoPermissionSettings(ContentActivity.this);
                                    } else {
                                        //没有权限
                                        Toast.makeText(ContentActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法录音", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    return;
                }
            }
            // The same button toggles between starting and stopping a recording.
            if (!isRecording) {
                //开始录音
                btnRecord.setText(R.string.record_stop);
                record();
                // Taken after record(), which may already have failed and reset the button text.
                recordTime = System.currentTimeMillis();
            } else {
                //停止录音
                stop();
                btnRecord.setText(R.string.record_start);
                // Example: a start at 10000 ms and a stop at 11500 ms give 1500, which is under
                // 2000, so only a tip is shown and the temporary file is neither copied nor
                // deleted.
                recordTime = System.currentTimeMillis() - recordTime;
                if (recordTime < 2000) {
                    Toast.makeText(ContentActivity.this, R.string.record_tip1, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An earlier recording exists, so the dialog offers three choices: the positive
                // button replaces it with the new take, the negative one keeps the old file, and
                // the neutral one appends the new take with AmrMergeTools before deleting the
                // temporary file.
                if (recordFile.exists()) {
                    //显示提示
                    AlertDialog alertDialog = new AlertDialog.Builder(ContentActivity.this).setTitle(R.string.record_tip2).setPositiveButton(R.string.record_tip3, (dialog, which) -> {
                        dialog.dismiss();
                        // The old file is removed before the new take is copied into its place; if
                        // the copy fails it is only logged.
                        recordFile.delete();
                        try {
                            copyFile(recordTmpFile, recordFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "复制失败！！！");
                        }
                        recordTmpFile.delete();
                    }).setNegativeButton(R.string.record_tip4, (dialog, which) -> dialog.dismiss()).setNeutralButton(R.string.record_tip5, (dialog, which) -> {
                        new AmrMergeTools().merge(recordFile, recordTmpFile);
                        recordTmpFile.delete();
                        dialog.dismiss();
                    }).create();
                    // The window exists only after create(), so gravity and animation are set
                    // between create() and show().
                    Window window = alertDialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    window.setWindowAnimations(R.style.dialog_anim);
                    alertDialog.show();
                } else {
                    //保存
                    try {
                        copyFile(recordTmpFile, recordFile);
                    } catch (IOException e) {
                        Log.e(TAG, "复制失败！！！");
                    }
                    recordTmpFile.delete();
                }
            }
        });
        //录音文件
        recordFileName = MD5Utils.toMd5(poem.getAuthor() + poem.getTitle());
        recordFile = new File(getCacheDir(), recordFileName + ".amr");
        // One temporary file is shared by every poem; settings() points the recorder at it each
        // time.
        recordTmpFile = new File(getCacheDir(), "tmp.amr");
        //初始化媒体记录，播放器
        mediaRecorder = new MediaRecorder();
        mediaPlayer = new MediaPlayer();
        // The default listener only resets the play icon; an AI reading replaces it with the
        // chained listener in MyHandlerCallback.
        mediaPlayer.setOnCompletionListener(mp -> ibPlay.setImageResource(R.drawable.ic_media_play));
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The record bar is visible unless the setting is false.
        if (preferences.getBoolean("record_bar_visible", true)) {
            recordBar.setVisibility(View.VISIBLE);
        } else {
            recordBar.setVisibility(View.GONE);
        }
        aiSoundSpeed = getSharedPreferences("config", Context.MODE_PRIVATE).getInt(SettingsActivity.AI_SOUND_SPEED, 3);
        handler = new Handler(new MyHandlerCallback());
        //加载相关诗词
        new LoadAuthorPoemsTask().execute(poem);
    }

    /**
     * 设置诗文显示格式
     *
     * @param content 诗文
     */
    private void showPoemNoPY(String content) {
        // content may be the plain poem or a copy with a red highlight from showCurrentParagraph;
        // the layout choice below applies to both.
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // With this option on, the original line breaks are kept when the first line fits the
        // screen; otherwise, or with the option off, a line break follows each full-width
        // punctuation mark.
        if (preferences.getBoolean("poem_tow_sentence", false)) {
            //诗文分两行显示
            DisplayMetrics dm = getResources().getDisplayMetrics();
            //屏幕宽度减去48dp后的可用宽度
            int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
            // Example: a 1080 px wide screen at density 3 gives 144 px of padding, so 936 px
            // remain for a line.
            int width = dm.widthPixels - padding;
            // The width test always measures the first line of the original poem, not of the
            // highlighted copy, so highlighting never changes the layout chosen.
            String firstLine = poem.getContent().split("<br/>")[0];
            // The measurement uses the view's own paint at its current text size with the font
            // from R.font.jt, so the result follows setFont changes.
            TextPaint paint = tvContentHidePY.getPaint();
            paint.setTextSize(tvContentHidePY.getTextSize());
            paint.setTypeface(TypefaceCompat.createFromResourcesFontFile(
                    ContentActivity.this,
                    ContentActivity.this.getResources(),
                    R.font.jt,
                    "", 0));
            if (width > paint.measureText(firstLine)) {
                tvContentHidePY.setText(Html.fromHtml(content));
            } else {
                // Example: "白日依山尽，黄河入海流。" becomes "白日依山尽，<br/>黄河入海流。<br/>", one line per clause.
                String _content = content.replaceAll("<br/>", "")
                        .replaceAll("：", "：<br/>")
                        .replaceAll("，", "，<br/>")
                        .replaceAll("？", "？<br/>")
                        .replaceAll("。", "。<br/>")
                        .replaceAll("！", "！<br/>");
                tvContentHidePY.setText(Html.fromHtml(_content));
            }
        } else {
            //诗文按标点逐句分行显示
            String _content = content.replaceAll("<br/>", "")
                    .replaceAll("：", "：<br/>")
                    .replaceAll("，", "，<br/>")
                    .replaceAll("？", "？<br/>")
                    .replaceAll("。", "。<br/>")
                    .replaceAll("！", "！<br/>");
            tvContentHidePY.setText(Html.fromHtml(_content));
        }
    }

    /**
     * 停止录音
     */
    private void stop() {
        // Also ends any playback, because stop() runs before recording and on pause.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        // Only a running recorder is stopped; otherwise the recorder and the buttons are left as
        // they are.
        if (isRecording) {
            try {
                // MediaRecorder.stop throws a RuntimeException when nothing valid was recorded,
                // for example when stopped right after starting; it is only logged.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            // The released recorder cannot be reused, so the field is nulled and settings() builds
            // a new one for the next recording.
            mediaRecorder.release();
            mediaRecorder = null;
            ibPlay.setEnabled(true);
            btnAIRead.setEnabled(true);
            isRecording = false;
        }
    }

    /**
     * 开始录音
     */
    private void record() {
        //判断是否正在播放
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Playback is stopped first, because recording disables the play button and takes over
            // the audio path.
            mediaPlayer.stop();
            ibPlay.setImageResource(R.drawable.ic_media_play);
        }
        // Its return value is ignored, and errors from prepare are swallowed, so a bad setup only
        // shows up when start() throws.
        settings();
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
        try {
            mediaRecorder.start();
            ibPlay.setEnabled(false);
            btnAIRead.setEnabled(false);
            isRecording = true;
        } catch (Exception e) {
            // If start fails, the recorder is released, and the state and buttons are reset as
            // though recording had stopped.
            mediaRecorder.release();
            mediaRecorder = null;
            // isRecording is still false here, so stop() only stops playback and does not touch
            // the nulled recorder.
            stop();
            btnRecord.setText(R.string.record_start);
        }
    }

    /**
     * 对录音机进行相关设置
     */
    private boolean settings() {
        // Recreates the recorder after stop() or a failed start() has released it.
        if (mediaRecorder == null) mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, all before prepare().
        try {
            //设置音频录入源
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置录制音频的输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            //设置音频的编码格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Every take goes to the shared temporary file; the click handler later copies or
            // merges it into recordFile.
            mediaRecorder.setOutputFile(recordTmpFile.getAbsolutePath());
            //设置错误事件监听器
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                // stop() releases the recorder, which in the error state cannot be stopped, and
                // gives the buttons back.
                stop();
                btnRecord.setText(R.string.record_start);
                Toast.makeText(ContentActivity.this, "录音发生错误", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            // Any exception from the setters leaves the recorder partly set up and returns false.
            return false;
        }
        return true;
    }

    /**
     * 设置各视图的文本大小
     */
    private void setFont() {
        // Applies the sizes to all views and saves them, then re-renders the plain text, because
        // the line-break choice in showPoemNoPY depends on the text size.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorSize);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSize);
        tvContentHidePY.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.putFloat("title_size", titleSize);
        editor.putFloat("author_size", authorSize);
        editor.putFloat("content_size", contentSize);
        editor.putFloat("desc_size", descSize);
        editor.apply();
        showPoemNoPY(poem.getContent());
    }

    /**
     * 返回键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the same favoriteState result and exit animation as the toolbar's
        // back arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回关闭页面之前返回数据
            Intent intent = new Intent();
            intent.putExtra("favoriteState", dataLoader.hasFavorite(ContentActivity.this, poem));
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the three buttons that AI reading or recording may have disabled, and renders
        // the plain content; this also gives the view its first text after onCreate.
        btnRecord.setEnabled(true);
        ibPlay.setEnabled(true);
        btnAIRead.setEnabled(true);
        showPoemNoPY(poem.getContent());
    }

    /**
     * 停止录音与朗读，并保存拼音显示状态
     */
    @Override
    protected void onPause() {
        // Leaving the screen ends any recording and playback and restores the labels.
        stop();
        btnRecord.setText(R.string.record_start);
        btnAIRead.setText(R.string.ai_read);
        // Sets the exit flag on aiSoundUtils; the pinyin state is then saved so the next poem
        // opens the same way.
        aiSoundUtils.setExit(true);
        SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.putBoolean("show_py", isShowPY);
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The player and recorder hold native resources, so both are released here.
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
     * AI朗读
     *
     * @param poem 诗词对象
     * @param useCache 是否使用缓存
     */
    private void playAISound(Poem poem, boolean useCache) {
        // If the shared player is playing, whether an AI clip or a recording, the press stops it
        // and restores the buttons and the unhighlighted text. stop() fires no completion, so the
        // chain ends.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            btnAIRead.setText(R.string.ai_read);
            ibPlay.setImageResource(R.drawable.ic_media_play);
            showPoemNoPY(poem.getContent());
            btnRecord.setEnabled(true);
            ibPlay.setEnabled(true);
        } else {
            // All three buttons stay disabled until the handler gets SUCCESS or FAILURE, and the
            // label shows download progress.
            btnAIRead.setEnabled(false);
            btnRecord.setEnabled(false);
            ibPlay.setEnabled(false);
            btnAIRead.setText(R.string.ai_sound_downloading);
            // Each reading starts from the first file with a fresh list.
            aiSoundFileIndex = 0;
            soundFiles = new ArrayList<>();
            // Fetching needs network access and runs off the main thread; results come back only
            // as handler messages.
            if (new NetworkUtils().isNetworkConnected(this)) {
                new Thread(() -> {
                    // Splits the poem with the argument 4 as AISoundUtils defines it; the pieces
                    // are later matched against the content to highlight.
                    paragraphs = aiSoundUtils.getParagraphs(poem, 4);
                    // useCache comes from the caller, which is true for the button. Each progress
                    // callback posts a STATUS message whose arg1 the handler shows as a
                    // percentage.
                    soundFiles = aiSoundUtils.getAllSounds(paragraphs, aiSoundSpeed, getCacheDir(), useCache, progress -> {
                        Message msg = handler.obtainMessage(AI_SOUND_DOWNLOAD_STATUS);
                        msg.arg1 = progress;
                        handler.sendMessage(msg);
                    });
                    // A null list means the download failed.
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
     * Index of the next file to play; playSound increments it after starting, so each completion
     * plays the following file.
     */
    int aiSoundFileIndex = 0;

    /**
     * 播放朗读音频片段
     *
     * @param file 音频文件
     */
    private void playSound(File file) {
        // The player is reset first because it may still hold the previous clip.
        if (mediaPlayer != null) {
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
            // Started before the highlight and the increment, so showCurrentParagraph still sees
            // the index of the clip now playing.
            mediaPlayer.start();
            showCurrentParagraph();
            aiSoundFileIndex++;
        }
    }

    /**
     * 显示朗读当前段落
     */
    private void showCurrentParagraph() {
        int start, end;
        String html;
        String content = poem.getContent();
        // The search for paragraphs.get(i) assumes the same order and count as soundFiles.
        if (aiSoundFileIndex == 0) {
            start = 0;
            String para = paragraphs.get(aiSoundFileIndex);
            // The first paragraph is highlighted from the start of the content up to the end of
            // its last 5 characters. Example: if those 5 characters first occur at index 12, the
            // range is [0, 17). The heading makes the first paragraph longer than 5 characters.
            end = content.indexOf(para.substring(para.length() - 5)) + 5;
        } else {
            String para = paragraphs.get(aiSoundFileIndex);
            // Paragraphs shorter than 5 characters are skipped, so the previous highlight stays on
            // screen while that clip plays.
            if (para.length() < 5) return;
            String first = para.substring(0, 5);
            String last = para.substring(para.length() - 5);
            // The start is the first occurrence in the content and the end the first one after
            // it, so paragraph text must appear there verbatim, and a repeated 5-character run at
            // the start matches its earliest position.
            start = content.indexOf(first);
            // Example: if first is at index 20 and last is next found at 30, the highlighted range
            // is [20, 35).
            end = content.indexOf(last, start) + 5;
        }
        // Splits the content into three parts and wraps the middle in a red font tag; showPoemNoPY
        // then applies the line breaks to the marked-up text.
        String before = content.substring(0, start);
        String highlighted = content.substring(start, end);
        String after = content.substring(end, content.length());
        html = "<font color=\"red\">" + highlighted + "</font>";
        html = before + html + after;
        showPoemNoPY(html);
    }

    /**
     * 获取诗人相关诗词列表，然后逐个添加到UI界面
     */
    class LoadAuthorPoemsTask extends AsyncTask<Poem, Integer, List<Poem>> {
        /**
         * Runs on a background thread with its own DataLoader. It fetches all poems by the same
         * author and drops the current one, using Poem's equals to find it.
         */
        @Override
        protected List<Poem> doInBackground(Poem... params) {
            DataLoader dataLoader = new DataLoader(Commons.language);
            List<Poem> poems = dataLoader.getList(params[0].getAuthor());
            poems.remove(params[0]);
            return poems;
        }

        //结果相关诗词列表，逐个展示UI
        @Override
        protected void onPostExecute(final List<Poem> poems) {
            // The heading view is added only when at least one related poem exists.
            if (poems.size() > 0) {
                TextView tv = (TextView) LayoutInflater.from(ContentActivity.this).inflate(R.layout.tv_relation_poem_title, null, false);
                container.addView(tv);
            }
            //加载相关诗词
            for (int i = 0; i < poems.size(); i++) {
                final Poem p = poems.get(i);
                // Each row is inflated without a parent and added to the container; tapping it
                // opens ContentMoreActivity with that poem.
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(ContentActivity.this).inflate(R.layout.list_item_more, null, false);
                TextView tvTitle = linearLayout.findViewById(R.id.tv_title);
                TextView tvType = linearLayout.findViewById(R.id.tv_type);
                container.addView(linearLayout);
                // Example: title 静夜思 by 李白 is shown as "《静夜思》 - 李白".
                tvTitle.setText("《" + p.getTitle() + "》 - " + p.getAuthor());
                tvType.setText(p.getType());
                linearLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(ContentActivity.this, ContentMoreActivity.class);
                    intent.putExtra("poem", p);
                    startActivity(intent);
                    overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
                });
            }
        }
    }

    /**
     * Receives the AI download messages on the main thread and drives sequential playback through
     * the shared MediaPlayer.
     */
    class MyHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Runs on the handler's thread. SUCCESS or FAILURE arrives once per download, and
            // STATUS any number of times before them. playSound sends FAILURE for a file that
            // cannot be played.
            switch (message.what) {
                // Only the AI button is re-enabled, so pressing it now stops the reading. The
                // listener plays the next file while any remain, and after the last one restores
                // the label, text and buttons.
                case AI_SOUND_DOWNLOAD_SUCCESS:
                    btnAIRead.setEnabled(true);
                    mediaPlayer.setOnCompletionListener(mPlayer -> {
                        if (aiSoundFileIndex < soundFiles.size()) {
                            playSound(soundFiles.get(aiSoundFileIndex));
                        } else {
                            btnAIRead.setText(R.string.ai_read);
                            showPoemNoPY(poem.getContent());
                            btnRecord.setEnabled(true);
                            ibPlay.setEnabled(true);
                        }
                    });
                    // Starts the chain at index 0, which playAISound reset before the download.
                    playSound(soundFiles.get(aiSoundFileIndex));
                    btnAIRead.setText(R.string.ai_sound_reading);
                    break;
                // Restores the same UI state as a finished reading, and removes any highlight.
                case AI_SOUND_DOWNLOAD_FAILURE:
                    Toast.makeText(ContentActivity.this, R.string.ai_sound_failure, Toast.LENGTH_SHORT).show();
                    btnAIRead.setEnabled(true);
                    btnAIRead.setText(R.string.ai_read);
                    showPoemNoPY(poem.getContent());
                    btnRecord.setEnabled(true);
                    ibPlay.setEnabled(true);
                    break;
                // Replaces the downloading label with the percentage, for example "45%".
                case AI_SOUND_DOWNLOAD_STATUS:
                    btnAIRead.setText(MessageFormat.format("{0}%", String.valueOf(message.arg1)));
                    break;
            }
            return true;
        }
    }
}
