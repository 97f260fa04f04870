package org.valneno.notification;

import android.content.Context;

public class NotificationUtils {
    public static void setReminder(Context context, boolean on) {
    }
}
