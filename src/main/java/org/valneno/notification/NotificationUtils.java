/*
 * Arms and answers the daily poem reminder. setReminder registers or cancels a repeating wake-up
 * alarm aimed at ReminderReceiver. The receiver picks the language from the "config" preferences,
 * asks EverydayPoemUtils for today's poem and posts it as notification 1; a tap starts
 * StartActivity. The alarm and the tap each use request code 0 with FLAG_UPDATE_CURRENT, so arming
 * again reuses the same PendingIntent and replaces the earlier alarm rather than adding a second
 * one.
 */
package org.valneno.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.valneno.business.EverydayPoemUtils;
import org.valneno.tang300.R;
import org.valneno.tang300.StartActivity;
import org.valneno.vo.EverydayPoem;

/**
 * The daily reminder: an alarm at eight every morning whose receiver posts a notification with
 * the day's poem; tapping it opens the app.
 */
public class NotificationUtils {
    /**
     * Channel id; on Android O and later the channel created and the Builder must use the same id.
     */
    private static final String CHANNEL = "daily_poem";

    public static void setReminder(Context context, boolean on) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is built the same way when switching off, so cancel matches the one
        // the alarm was set with.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!on) {
            alarmManager.cancel(alarm);
            return;
        }
        // Today at 08:00:00.000 local time, or tomorrow if that moment is already past or exactly
        // now. At 09:30 the first alarm is tomorrow at 08:00; at 07:00 it is today at 08:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Inexact repeating lets the system shift and batch the firing, so the reminder comes near
        // eight and then about once a day.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
    }

    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarm may start the process without StartActivity, so the language is decided
            // here from the settings the way StartActivity decides it.
            SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            // On N and later the first locale of the user's list is read; earlier versions only
            // have the default locale.
            Locale l = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault();
            // A manual choice keeps its stored index, defaulting to 1. The automatic choice gives
            // 0 only for exactly zh-CN, so zh-TW and en-US both give 1.
            int language = !sp.getBoolean("auto_language", true) ? sp.getInt("language", 1)
                    : (l.getLanguage() + "-" + l.getCountry()).equals("zh-CN") ? 0 : 1;
            EverydayPoemUtils utils = new EverydayPoemUtils(language);
            // Picks by local day number, so for the same language the notification shows the same
            // poem as the in-app daily poem for that date.
            EverydayPoem poem = utils.getPoem(utils.getPoemsMap(), new Date());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from O on; creating it at every firing makes sure it exists
                // before notify is called.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.everyday), NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, StartActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new android.app.Notification.Builder(context, CHANNEL) : new android.app.Notification.Builder(context);
            // The id is fixed at 1, so each day's notification replaces one still shown;
            // auto-cancel removes it when tapped.
            manager.notify(1, builder.setSmallIcon(R.drawable.ic_enter)
                    .setContentTitle(context.getString(R.string.everyday))
                    .setContentText("《" + poem.getT() + "》 " + poem.getC())
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
