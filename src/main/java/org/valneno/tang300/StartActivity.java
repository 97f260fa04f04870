/*
 * Launch entry point: it reads the "config" preferences, sets Commons.language, and applies
 * simplified or traditional Chinese through LanguageUtil. It then opens either EveryDayActivity
 * with the today type or WelcomeActivity. Every branch finishes this activity, so it never stays
 * on the back stack.
 */
package org.valneno.tang300;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.valneno.business.Commons;
import org.valneno.business.LanguageUtil;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = StartActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Automatic language selection is on unless it was explicitly stored as false.
        Commons.autoLanguage = sharedPreferences.getBoolean("auto_language", true);
        Log.d(TAG, "Commons.language : " + Commons.language);
        // In automatic mode, only a first locale of exactly "zh-CN" selects simplified Chinese.
        // Any other language-country pair, such as zh-TW or en-US, falls back to traditional.
        if (Commons.autoLanguage) {
            String lang;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList ll = LocaleList.getDefault();
                Locale l = ll.get(0);
                lang = l.getLanguage() + "-" + l.getCountry();
            } else {
                Locale locale = Locale.getDefault();
                lang = locale.getLanguage() + "-" + locale.getCountry();
            }
            if (lang.equals("zh-CN")) {
                Commons.language = Commons.JTLanguage;
                LanguageUtil.changeAppLanguage(StartActivity.this, Locale.SIMPLIFIED_CHINESE);
            } else {
                Commons.language = Commons.FTLanguage;
                LanguageUtil.changeAppLanguage(StartActivity.this, Locale.TRADITIONAL_CHINESE);
            }
        } else {
            // In manual mode, the stored int defaults to FTLanguage. Any stored value other than
            // FTLanguage is treated as simplified Chinese.
            Commons.language = sharedPreferences.getInt("language", Commons.FTLanguage);
            if (Commons.language == Commons.FTLanguage) {
                Log.d(TAG, "TRADITIONAL_CHINESE");
                LanguageUtil.changeAppLanguage(StartActivity.this, Locale.TRADITIONAL_CHINESE);
            } else {
                Log.d(TAG, "SIMPLIFIED_CHINESE");
                LanguageUtil.changeAppLanguage(StartActivity.this, Locale.SIMPLIFIED_CHINESE);
            }
        }

        // Both flags default to true, so a fresh install shows the daily poem once per day.
        boolean showDiaryPoemOnStart = sharedPreferences.getBoolean("show_diary_poem_onstart", true);
        boolean showDiaryPoemOnStartOnce = sharedPreferences.getBoolean("show_diary_poem_onstart_once", true);
        if (showDiaryPoemOnStart) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
            if (showDiaryPoemOnStartOnce) {
                // only show the daily poem the first time the app starts on a given day
                if (sdf.format(new Date()).equals(sp.getString("show_date", ""))) {
                    Intent intent = new Intent(StartActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Records today's date so later launches on the same day skip straight to
                    // WelcomeActivity.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("show_date", sdf.format(new Date()));
                    editor.apply();
                    Intent intent = new Intent(StartActivity.this, EveryDayActivity.class);
                    intent.putExtra("type", Commons.type_today);
                    startActivity(intent);
                    finish();
                }
            } else {
                // With the once-per-day flag off, the daily poem opens on every launch, but the
                // date is still recorded for when the flag is turned back on.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("show_date", sdf.format(new Date()));
                editor.apply();
                Intent intent = new Intent(StartActivity.this, EveryDayActivity.class);
                intent.putExtra("type", Commons.type_today);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(StartActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
