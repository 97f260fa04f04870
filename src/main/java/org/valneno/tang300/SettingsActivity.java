/*
 * Builds a settings screen whose switches, check box and radio groups each read their starting
 * state from the private "config" SharedPreferences and write back through apply() when the user
 * changes them. Most listeners first check isPressed(), so the setChecked and check calls made
 * while loading state or syncing controls do not write a second time. Leaving the screen, by
 * toolbar arrow or back key, goes through back(), which compares the chosen Chinese variant with
 * the locale currently loaded and offers a full restart when they differ. A single MediaPlayer
 * plays a remote spoken sample at the stored speed; it is reset on pause and released on destroy.
 */
package org.valneno.tang300;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;

import org.valneno.business.Commons;
import org.valneno.business.NetworkUtils;

public class SettingsActivity extends AppCompatActivity {
    CheckBox ckbRecordBar;
    Switch switchShowDiaryPoemOnStart;
    Switch switchShowDiaryPoemOnStartOnce;
    Switch switchAutoLanguage;
    Switch switchPoemTwoSentence;
    RadioGroup rgLanguage;
    RadioButton rbFt, rbJt;
    Button btnReset;
    TextView tvExample;
    TextView tvPoemTwoSentenceExample;
    TextView tvAbout;
    TextView tvMore;
    RadioGroup rgAISound;
    RadioButton rbAISoundSlow, rbAISoundNormal,rbAISoundFast;
    Button btnAiSoundTest;
    /**
     * Created once in onCreate and reused by every test playback; reset() returns it to the idle
     * state between uses, and onDestroy releases it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Loaded from preferences in onCreate; of these, only contentSize is applied to the example
     * texts.
     */
    float titleSize, authorSize, contentSize, descSize;
    /**
     * Preference key holding the spoken-sample speed as an int; this screen writes 2, 3 or 4 for
     * the slow, normal and fast buttons and reads 3 when nothing is stored.
     */
    public final static String AI_SOUND_SPEED = "ai_sound_speed";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        // The toolbar arrow takes the same exit path as the hardware back key, so the language
        // check runs either way.
        toolbar.setNavigationOnClickListener(view -> back());
        mediaPlayer = new MediaPlayer();

        ckbRecordBar = findViewById(R.id.ckb_record_bar);
        switchShowDiaryPoemOnStart = findViewById(R.id.switchShowDiaryPoemOnStart);
        switchShowDiaryPoemOnStartOnce = findViewById(R.id.switchShowDiaryPoemOnStartOnce);
        switchAutoLanguage = findViewById(R.id.switchAutoLanguage);
        switchPoemTwoSentence = findViewById(R.id.switchPoemTwoSentence);
        rgLanguage = findViewById(R.id.language_group);
        rbFt = findViewById(R.id.rb_ft);
        rbJt = findViewById(R.id.rb_jt);
        btnReset = findViewById(R.id.reset);
        tvExample = findViewById(R.id.tv_example);
        tvAbout = findViewById(R.id.tv_about);
        tvPoemTwoSentenceExample = findViewById(R.id.tv_poem_two_sentence);
        rgAISound = findViewById(R.id.rg_ai_sound);
        rbAISoundSlow = findViewById(R.id.rb_ai_sound_slow);
        rbAISoundNormal = findViewById(R.id.rb_ai_sound_normal);
        rbAISoundFast = findViewById(R.id.rb_ai_sound_fast);
        btnAiSoundTest = findViewById(R.id.btn_ai_test);

        // The isPressed check lets only a user tap save; the setChecked call made later in
        // onCreate to show the stored speed passes through here without writing.
        rgAISound.setOnCheckedChangeListener((group, checkedId) -> {
            View radioButton = rgAISound.findViewById(checkedId);
            if (radioButton == null || !radioButton.isPressed())
                return;

            switch (checkedId) {
                case R.id.rb_ai_sound_slow: saveAISoundSpeed(2); break;
                case R.id.rb_ai_sound_normal: saveAISoundSpeed(3); break;
                // An id that matches no case saves nothing.
                case R.id.rb_ai_sound_fast: saveAISoundSpeed(4); break;
            }
        });

        btnAiSoundTest.setOnClickListener(view -> {
            playAISoundTest();
        });

        tvAbout.setOnClickListener(view -> {
            Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });

        // Read before the listener is attached, so this setChecked cannot trigger a write; the
        // default is visible.
        boolean isRecordBarVisible = getSharedPreferences("config",
                MODE_PRIVATE).getBoolean("record_bar_visible", true);
        ckbRecordBar.setChecked(isRecordBarVisible);
        ckbRecordBar.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = getSharedPreferences("config",
                    MODE_PRIVATE).edit();
            editor.putBoolean("record_bar_visible", isChecked);
            editor.apply();
        });

        // Also fires when the auto-language switch calls rgLanguage.check; that call is not a
        // press, so the guard stops a second save of a value already stored.
        rgLanguage.setOnCheckedChangeListener((group, checkedId) -> {
            View radioButton = rgLanguage.findViewById(checkedId);
            if (radioButton == null || !radioButton.isPressed())
                return;

            if (findViewById(rgLanguage.getCheckedRadioButtonId()) == null) return;

            // 1 = traditional Chinese, 0 = simplified Chinese
            saveLanguage(checkedId == R.id.rb_ft ? Commons.FTLanguage : Commons.JTLanguage);
        });

        // Turning this off also disables the once-only switch, but that switch keeps its stored
        // value.
        switchShowDiaryPoemOnStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed())
                return;
            SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
            editor.putBoolean("show_diary_poem_onstart", isChecked);
            editor.apply();

            switchShowDiaryPoemOnStartOnce.setEnabled(isChecked);
        });

        switchShowDiaryPoemOnStartOnce.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed())
                return;

            SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
            editor.putBoolean("show_diary_poem_onstart_once", isChecked);
            editor.apply();
        });

        // The listeners above are already attached, so these setChecked calls rely on the
        // isPressed guards to avoid rewriting the stored values; both keys default to true.
        boolean isShow = getSharedPreferences("config", MODE_PRIVATE).getBoolean("show_diary_poem_onstart", true);
        switchShowDiaryPoemOnStart.setChecked(isShow);
        switchShowDiaryPoemOnStartOnce.setEnabled(isShow);

        isShow = getSharedPreferences("config", MODE_PRIVATE).getBoolean("show_diary_poem_onstart_once", true);
        switchShowDiaryPoemOnStartOnce.setChecked(isShow);

        // While auto is on, the manual radio buttons are disabled, and the language is recomputed
        // from the default locale and saved at once rather than on exit.
        switchAutoLanguage.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (!buttonView.isPressed())
                return;

            rbFt.setEnabled(!isChecked);
            rbJt.setEnabled(!isChecked);

            SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
            editor.putBoolean("auto_language", isChecked);
            editor.apply();

            Locale currentLocale = Locale.getDefault();
            // Example: a default locale of Chinese in China gives "zh-CN" and selects simplified;
            // any other pair, such as "zh-TW" or "en-US", selects traditional.
            String currentLanguageCountry = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
            if (currentLanguageCountry.equals("zh-CN")) {
                Commons.language = Commons.JTLanguage;
                saveLanguage(Commons.language);
                // Moves the radio selection to match what was just saved; the language listener
                // ignores it because it is not a press.
                rgLanguage.check(R.id.rb_jt);
            }
            else {
                Commons.language = Commons.FTLanguage;
                saveLanguage(Commons.language);
                rgLanguage.check(R.id.rb_ft);
            }
        });

        switchPoemTwoSentence.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed())
                return;

            SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
            editor.putBoolean("poem_tow_sentence", isChecked);
            editor.apply();

            // When off, every full-width comma is followed by an HTML line break, so each clause
            // shows on its own line; when on, the string is shown as written.
            if (isChecked)
                tvPoemTwoSentenceExample.setText(R.string.poem_two_sentence_example);
            else
                tvPoemTwoSentenceExample.setText(Html.fromHtml(getString(R.string.poem_two_sentence_example).
                    replace("，", "，<br/>")));
        });

        isShow = getSharedPreferences("config", MODE_PRIVATE).getBoolean("poem_tow_sentence",
                false);
        switchPoemTwoSentence.setChecked(isShow);
        if (isShow)
            tvPoemTwoSentenceExample.setText(R.string.poem_two_sentence_example);
        else
            tvPoemTwoSentenceExample.setText(Html.fromHtml(getString(R.string.poem_two_sentence_example).
                    replace("，", "，<br/>")));

        // Auto language defaults to on, so on first run the radio buttons start disabled.
        isShow = getSharedPreferences("config", MODE_PRIVATE).getBoolean("auto_language", true);
        switchAutoLanguage.setChecked(isShow);
        rbFt.setEnabled(!isShow);
        rbJt.setEnabled(!isShow);

        // Only the traditional constant is tested; any other stored value checks the simplified
        // button.
        int language = getSharedPreferences("config", MODE_PRIVATE).getInt("language",
                Commons.FTLanguage);
        if(language == Commons.FTLanguage)
            rbFt.setChecked(true);
        else
            rbJt.setChecked(true);

        SharedPreferences sp;
        sp = getSharedPreferences("config", MODE_PRIVATE);
        titleSize = sp.getFloat("title_size", 22.0F);
        authorSize = sp.getFloat("author_size", 20.0F);
        contentSize = sp.getFloat("content_size", 22.0F);
        descSize = sp.getFloat("desc_size", 20.0F);
        // The example sentences are drawn at the stored content size in sp, which is 22 when
        // nothing is stored.
        tvExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        tvPoemTwoSentenceExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);

        // Writes all four sizes back to the same defaults used when reading above, but redraws
        // only the two example texts here, at 22sp.
        btnReset.setOnClickListener(view -> {
            SharedPreferences.Editor editor = getSharedPreferences("config",
                    MODE_PRIVATE).edit();
            editor.putFloat("title_size", 22.0F);
            editor.putFloat("author_size", 20.0F);
            editor.putFloat("content_size", 22.0F);
            editor.putFloat("desc_size", 20.0F);
            editor.apply();

            float size = 22.0F;
            tvExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            tvPoemTwoSentenceExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        });

        tvMore = findViewById(R.id.tv_more);
        tvMore.setOnClickListener(view -> {
            Intent intent = new Intent(SettingsActivity.this, MoreActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        });
        // The link is wired up but hidden; INVISIBLE keeps its space in the layout.
        tvMore.setVisibility(View.INVISIBLE);

        int aiSoundSpeed = getSharedPreferences("config",
                MODE_PRIVATE).getInt(AI_SOUND_SPEED, 3);
        // A stored value outside 2 to 4 leaves all three speed buttons unchecked.
        switch (aiSoundSpeed) {
            case 2: rbAISoundSlow.setChecked(true); break;
            case 3: rbAISoundNormal.setChecked(true); break;
            case 4: rbAISoundFast.setChecked(true); break;
        }

    }

    private void saveAISoundSpeed(int speed) {
        SharedPreferences.Editor editor;
        editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putInt(AI_SOUND_SPEED, speed);
        editor.apply();
    }

    /**
     * Stores the Commons language constant under "language", where onCreate and isChangeLanguage
     * read it back.
     */
    private void saveLanguage(int language) {
        SharedPreferences.Editor editor;
        editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putInt("language", language);
        editor.apply();
    }

    /**
     * The positive choice starts StartActivity with NEW_TASK and CLEAR_TASK, which drops the
     * task's existing activities so the app comes up fresh in the new language. Cancel just closes
     * this screen with the right-slide animation.
     */
    private void restart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                .setMessage(R.string.language_change_tip)
                .setPositiveButton(R.string.restart, (dialog, which) -> {
                    Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    dialog.dismiss();
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                    overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when the target Chinese variant does not match the locale the resources are
     * loaded with. When auto language is on, the target comes from the first system locale;
     * otherwise it comes from the stored choice. Example: with auto on and a system locale of
     * "zh-CN", the target is simplified. If the current configuration locale's display name equals
     * that of Locale.SIMPLIFIED_CHINESE, the result is false. Any other loaded locale, English for
     * instance, gives true.
     */
    private boolean isChangeLanguage() {
        boolean autoLanguage = getSharedPreferences("config", MODE_PRIVATE).getBoolean("auto_language", true);
        int language;
        if (autoLanguage) {
            String languageCountry;
            // LocaleList exists only from API 24; earlier releases fall back to the single default
            // locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale locale = LocaleList.getDefault().get(0);
                languageCountry = locale.getLanguage() + "-" + locale.getCountry();
            }
            else {
                Locale locale = Locale.getDefault();
                languageCountry = locale.getLanguage() + "-" + locale.getCountry();
            }

            Log.d("", languageCountry);
            if (languageCountry.equals("zh-CN"))
                language = Commons.JTLanguage;
            else
                language = Commons.FTLanguage;
        } else
            language = getSharedPreferences("config", MODE_PRIVATE).getInt("language", Commons.FTLanguage);

        // Matching compares display names, so a loaded locale counts as a match only when its
        // display name equals that of the constant.
        String currentLanguage = getResources().getConfiguration().locale.getDisplayName();
        String simplifiedChinese = Locale.SIMPLIFIED_CHINESE.getDisplayName();
        String traditionalChinese = Locale.TRADITIONAL_CHINESE.getDisplayName();

        if (language == Commons.JTLanguage && currentLanguage.equals(simplifiedChinese))
            return false;
        else if (language == Commons.FTLanguage && currentLanguage.equals(traditionalChinese))
            return false;

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the default finish cannot skip the language check.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        // Finishing without a restart slides left, like the forward transitions.
        if (isChangeLanguage())
            restart();
        else {
            finish();
            overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
        }
    }

    /**
     * Works as a toggle: a tap while audio plays stops it, and a tap while idle streams a fixed
     * Chinese sentence spoken at the stored speed. Nothing happens when NetworkUtils reports no
     * connection.
     */
    private void playAISoundTest() {
        int aiSoundSpeed = getSharedPreferences("config",
                MODE_PRIVATE).getInt(AI_SOUND_SPEED, 3);

        NetworkUtils networkUtils = new NetworkUtils();
        if (!networkUtils.isNetworkConnected(this)) {
            // 无网络状态直接返回
            return;
        }

        try {
            String url;
            // The text is URL-encoded as UTF-8 so the Chinese characters survive as a query
            // parameter.
            String strToSpeech = URLEncoder.encode("白日依山尽，黄河入海流。", "utf-8");
            url = "https://fanyi.baidu.com/gettts?lan=zh&text=" + strToSpeech + "&spd=" + aiSoundSpeed + "&source=web";
            // Here reset() stops current playback and clears any earlier source. setDataSource is
            // accepted only in the idle state, so the else branch must reset first.
            if (mediaPlayer.isPlaying())
                mediaPlayer.reset();
            else {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                // The remote stream is prepared off the UI thread; start() runs once it is ready.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                mediaPlayer.prepareAsync();
            }
        } catch (UnsupportedEncodingException e) {
            // Failures are only printed; the user sees no message.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Playback, or a stream still being prepared, stops whenever the screen leaves the
        // foreground.
        if(mediaPlayer != null){
            mediaPlayer.reset();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the player that onPause has already reset; it cannot be used again after
        // release.
        mediaPlayer.release();
        super.onDestroy();
    }
}
