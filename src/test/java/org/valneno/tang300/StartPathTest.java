/*
 * Robolectric tests that follow the app from StartActivity onward and check the date-based data
 * behind the daily poem. Each test starts from the config preferences reset in simplified(), and
 * StartActivity reads them to choose its first screen, so the tests flip its flags to steer that
 * choice. Robolectric records started activities instead of launching them, so each test takes the
 * recorded Intent and builds the next screen from it. The reminder test shifts the process-wide
 * default time zone and locale and restores them in a finally block.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneno.business.Commons;
import org.valneno.business.EverydayPoemUtils;
import org.valneno.notification.NotificationUtils;
import org.valneno.vo.EverydayPoem;
import org.valneno.vo.Poem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    /**
     * JUnit makes a new instance for each test, so these fields belong to the application that
     * Robolectric sets up for that test; config is the preference file the screens write and read,
     * as the privacy and start flags checked below show.
     */
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);

    @Before
    public void simplified() {
        // Automatic language off and stored language 0 fix the poem language, so the texts
        // compared below do not depend on the host's locale; commit() writes at once, so
        // activities built right after see the values.
        config.edit().putBoolean("auto_language", false).putInt("language", 0).commit();
        FavoriteRecordingTest.freshFileProvider();
    }

    /**
     * Runs StartActivity through setup and returns the Intent it started, or null if it started
     * none; getNextStartedActivity also removes that Intent from the recorded queue, so each call
     * reads a new one.
     */
    private Intent start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void dailyPoemOnTheFirstStartOfTheDayThenWelcomeGateThenMenu() {
        // On a fresh config the first start of the day opens today's daily poem, and it has only
        // one page.
        Intent daily = start();
        assertEquals(EveryDayActivity.class.getName(), daily.getComponent().getClassName());
        assertEquals(Commons.type_today, daily.getIntExtra("type", -1));
        EveryDayActivity everyDay = Robolectric.buildActivity(EveryDayActivity.class, daily).setup().get();
        // Idling the main looper runs work the screen posted during setup before its pages are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager2) everyDay.findViewById(R.id.view_pager)).getAdapter().getItemCount());
        // The header shows the month and day followed by the weekday name in Chinese, the same
        // format getDateName is checked against in the last test.
        String today = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new java.util.Date());
        assertEquals(today, ((TextView) everyDay.findViewById(R.id.tv_left)).getText().toString());
        // Back on a daily screen reached from the start does not just close it but opens the
        // welcome gate.
        everyDay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent welcome = shadowOf(everyDay).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity gate = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Idling lets the privacy dialog's fragment transaction run, so the dialog can be found by
        // its tag below.
        shadowOf(Looper.getMainLooper()).idle();
        // No screen is started while the privacy text is unanswered.
        assertNull(shadowOf(gate).getNextStartedActivity());
        DialogFragment dialog = (DialogFragment) gate.getSupportFragmentManager().findFragmentByTag("privacy");
        dialog.getDialog().onBackPressed(); // Back leaves the protocol showing
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is still shown and nothing is stored as agreed, so Back neither skips nor
        // accepts the text.
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(config.getBoolean("privacy_agreed", false));
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.tv)).getText().toString().startsWith("本应用尊重"));
        // Only agreeing lets the gate start the main menu.
        dialog.getDialog().findViewById(R.id.btn_agree).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        // the second start of the day goes to the gate, which now lets the app through at once
        Intent second = start();
        assertEquals(WelcomeActivity.class.getName(), second.getComponent().getClassName());
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, second).setup().get();
        // The Intent is there right after setup, with no looper idle or click, because the
        // agreement made above is kept in config.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSettingsChooseTheFirstScreen() {
        // With the once-a-day flag off, the daily poem is not limited to the first start: the
        // first call's result is discarded, and the second start of the day still opens it.
        config.edit().putBoolean("show_diary_poem_onstart_once", false).commit();
        start();
        assertEquals(EveryDayActivity.class.getName(), start().getComponent().getClassName());
        // Turning off the daily poem on start sends the start straight to the welcome gate.
        config.edit().putBoolean("show_diary_poem_onstart", false).commit();
        assertEquals(WelcomeActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void menuShowsThirtyDaysAndSharesTheDailyCard() {
        // Built directly, MainActivity skips the start path; its daily entry opens the same
        // screen, but with 30 pages instead of 1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_everyday).performClick();
        Intent days = shadowOf(main).getNextStartedActivity();
        EveryDayActivity everyDay = Robolectric.buildActivity(EveryDayActivity.class, days).setup().get();
        assertEquals(30, ((ViewPager2) everyDay.findViewById(R.id.view_pager)).getAdapter().getItemCount());
        // Opened from the menu, Back only finishes the daily screen and starts nothing, unlike the
        // start path, where it opens the gate.
        everyDay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(everyDay).getNextStartedActivity());
        assertTrue(everyDay.isFinishing());

        // The custom entry opens ShareActivity, whose share button wraps an image send Intent in a
        // system chooser and writes the picture to shareImage.png in the cache directory.
        main.findViewById(R.id.tv_custom).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        activity.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(new File(activity.getCacheDir(), "shareImage.png").length() > 0);
    }

    private String reminderText() {
        // Calls the reminder receiver directly with an empty Intent, as the alarm would, then
        // reads the text of the first notification that the shadow NotificationManager lists.
        new NotificationUtils.ReminderReceiver().onReceive(context, new Intent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    private static String todaysPoem(int language) {
        // Builds the text the notification should carry today in the given language, the title in
        // 《》 and then the content: title X with content Y gives "《X》 Y". The day comes from the
        // current time, which the reminder test moves by changing the default time zone.
        EverydayPoemUtils utils = new EverydayPoemUtils(language);
        EverydayPoem poem = utils.getPoem(utils.getPoemsMap(), new java.util.Date());
        return "《" + poem.getT() + "》 " + poem.getC();
    }

    @Test
    public void reminderAlarmPostsTheDaysPoemInTheChosenLanguage() {
        // Setting up MainActivity schedules the reminder as an alarm that repeats once a day.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);
        // The default zone and locale are process-wide, so they are saved here and restored in
        // finally even if an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        Locale device = Locale.getDefault();
        try {
            // some poems read the same in both scripts: a zone some days ahead gives one that does not
            for (int days = 1; todaysPoem(Commons.JTLanguage).equals(todaysPoem(Commons.FTLanguage)); days++) {
                // The offset grows by a whole day on each pass, 86400000 ms per day: days 1 gives
                // 24 hours ahead and days 2 gives 48. It grows until the two texts differ, so the
                // checks below can tell the languages apart.
                TimeZone.setDefault(new SimpleTimeZone(days * 86400000, "ahead"));
            }
            // a process that the alarm starts has not run StartActivity, so Commons.language is its default
            Commons.language = Commons.FTLanguage;
            // auto_language is off and the stored language is 0, so the receiver gives the
            // Commons.JTLanguage text even though the static field holds Commons.FTLanguage.
            assertEquals(todaysPoem(Commons.JTLanguage), reminderText());
            // automatic language on a zh-TW device
            Commons.language = Commons.JTLanguage;
            config.edit().putBoolean("auto_language", true).commit();
            // With auto_language on, the device locale decides: Locale.TAIWAN gives the
            // Commons.FTLanguage text, though the static field now holds Commons.JTLanguage.
            Locale.setDefault(Locale.TAIWAN);
            assertEquals(todaysPoem(Commons.FTLanguage), reminderText());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(device);
        }
        // Turning the reminder off cancels the alarm, so none is left scheduled.
        NotificationUtils.setReminder(context, false);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void datesGiveTheirOwnPoemLunarDateAndFestival() throws Exception {
        // Dates are parsed in the default zone with a Chinese-locale formatter, and language 0
        // matches the one set in simplified().
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        EverydayPoemUtils utils = new EverydayPoemUtils(0);
        Map<String, Poem> map = utils.getPoemsMap();
        // This fixed day is the first day of the first lunar month, so it carries both that lunar
        // name and the Spring Festival.
        EverydayPoem springFestival = utils.getPoem(map, f.parse("2026-02-17"));
        assertEquals("正月初一", springFestival.getLunarName());
        assertTrue(springFestival.getFestivalName().contains("春节"));
        assertEquals("2月17日 星期二", springFestival.getDateName());
        EverydayPoem ordinary = utils.getPoem(map, f.parse("2026-03-11"));
        // On an ordinary day getFestivalName gives null, not an empty string.
        assertNull(ordinary.getFestivalName());
        // The poem is chosen by date: the same day gives the same title again, and the next day
        // gives another title and another D value.
        assertEquals(springFestival.getT(), utils.getPoem(map, f.parse("2026-02-17")).getT());
        assertNotEquals(springFestival.getT(), utils.getPoem(map, f.parse("2026-02-18")).getT());
        assertNotEquals(springFestival.getD(), utils.getPoem(map, f.parse("2026-02-18")).getD());
        // a column per sentence
        assertTrue(springFestival.getShowDatas().get(0).getStr().matches("[^。？！]+[。？！]"));
    }
}
