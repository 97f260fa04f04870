/*
 * Tests that the settings screen stores choices in the "config" preferences only when a control is
 * touched, and that a script change asks for confirmation on Back and restarts at StartActivity.
 * Saved choices then reach other screens: the title font size, the record bar, the speech speed
 * and what StartActivity opens. press simulates a touch by holding the view pressed around its
 * click. settingsAfterStart runs StartActivity first so the stored language is applied before
 * settings opens.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The preferences file the settings screen writes; read back here to check what each control
     * stored.
     */
    SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);

    /**
     * The view is pressed only for the click, so the screen sees a user touch;
     * switchesSaveOnlyWhenTouched shows a setChecked without it stores nothing.
     */
    static void press(SettingsActivity settings, int id) {
        View view = settings.findViewById(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    static SettingsActivity settingsAfterStart() {
        Robolectric.buildActivity(StartActivity.class).setup();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Sends a real Back key-down to onKeyDown and idles, so a dialog or finish it posts takes
     * effect.
     */
    static void back(SettingsActivity settings) {
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenScriptRestartsTheAppInIt() {
        SettingsActivity settings = settingsAfterStart();
        // Before any change the title is in the traditional script, language 1 on this en-US
        // device.
        assertEquals("唐詩三百首", settings.getString(R.string.poems));
        press(settings, R.id.switchAutoLanguage);
        assertFalse(config.getBoolean("auto_language", true));
        press(settings, R.id.rb_jt);
        assertEquals(0, config.getInt("language", -1));
        // The language changed, so Back shows a confirmation dialog instead of closing.
        back(settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // The restart Intent's flags must equal exactly NEW_TASK plus CLEAR_TASK, so the new
        // StartActivity begins a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // Running the restart applies the stored language 0, so the main screen and the loaded
        // titles are simplified.
        Robolectric.buildActivity(StartActivity.class, restart).setup();
        assertEquals(0, Commons.language);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("唐诗三百首", ((TextView) main.findViewById(R.id.tv_poems)).getText().toString());
        assertEquals("静夜思", new DataLoader(Commons.language).getList().get(0).getTitle());

        // unchanged, Back just closes
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        back(again);
        assertTrue(again.isFinishing());
    }

    @Test
    public void automaticLanguageFollowsTheDeviceLocale() {
        // Starts with automatic language off and language 0, so turning it on changes the stored
        // language.
        config.edit().putBoolean("auto_language", false).putInt("language", 0).commit();
        SettingsActivity settings = settingsAfterStart();
        press(settings, R.id.switchAutoLanguage);
        // the device here is en-US: anything but zh-CN gets traditional
        assertEquals(1, config.getInt("language", -1));
        assertTrue(((CompoundButton) settings.findViewById(R.id.rb_ft)).isChecked());
        // While the language follows the device, the script choice is checked but disabled.
        assertFalse(settings.findViewById(R.id.rb_ft).isEnabled());
        back(settings);
        // The language went from 0 to 1, so Back again asks for confirmation.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchesSaveOnlyWhenTouched() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CompoundButton) settings.findViewById(R.id.switchShowDiaryPoemOnStart)).setChecked(false);
        assertFalse(config.contains("show_diary_poem_onstart"));
        press(settings, R.id.switchShowDiaryPoemOnStart);
        // Two touches go from unchecked to checked and back, so false is stored, and the dependent
        // switch for showing the diary poem only once is disabled.
        press(settings, R.id.switchShowDiaryPoemOnStart);
        assertFalse(config.getBoolean("show_diary_poem_onstart", true));
        assertFalse(settings.findViewById(R.id.switchShowDiaryPoemOnStartOnce).isEnabled());
        TextView example = settings.findViewById(R.id.tv_poem_two_sentence);
        // With two-sentence mode off, the example is broken after each "，"; turning it on stores
        // true under "poem_tow_sentence" and shows the example unbroken.
        assertEquals(settings.getString(R.string.poem_two_sentence_example).replace("，", "，\n"), example.getText().toString());
        press(settings, R.id.switchPoemTwoSentence);
        assertTrue(config.getBoolean("poem_tow_sentence", false));
        assertEquals(settings.getString(R.string.poem_two_sentence_example), example.getText().toString());
        press(settings, R.id.rb_ai_sound_slow);
        // The slow speed is stored as 2 under AI_SOUND_SPEED.
        assertEquals(2, config.getInt(SettingsActivity.AI_SOUND_SPEED, 0));

        // With these choices saved, StartActivity's first started activity is WelcomeActivity.
        Intent first = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
    }

    @Test
    public void recordBarFontResetAndSpeedReachTheDetailScreen() {
        // A title size of 30 is stored first so the reset's effect shows.
        config.edit().putFloat("title_size", 30f).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.ckb_record_bar).performClick();
        settings.findViewById(R.id.reset).performClick();
        press(settings, R.id.rb_ai_sound_fast);
        ContentActivity content = ContentScreensTest.open(ContentActivity.class, new DataLoader(0).getList().get(0));
        assertEquals(View.GONE, content.findViewById(R.id.record_bar).getVisibility());
        // Reset brings the title back to 22 sp, compared in pixels through scaledDensity.
        assertEquals(22f * content.getResources().getDisplayMetrics().scaledDensity, ((TextView) content.findViewById(R.id.tv_title)).getTextSize(), 0.01);
        // The fast speed reaches the detail screen as 4.
        assertEquals(4, content.aiSoundSpeed);
    }

    @Test
    public void aboutAndMoreOpen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // tv_more is invisible, yet performClick still runs its listener and opens MoreActivity.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.tv_more).getVisibility());
        settings.findViewById(R.id.tv_more).performClick();
        Intent more = shadowOf(settings).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
        MoreActivity moreActivity = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
        ((androidx.appcompat.widget.Toolbar) moreActivity.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // The toolbar's first child just finishes MoreActivity without starting anything else.
        assertTrue(moreActivity.isFinishing());
        assertNull(shadowOf(moreActivity).getNextStartedActivity());
    }
}
