package org.valneno.business;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the app's locale. It changes the application's resources, which the activities started
 * afterwards share; the default locale stays the device's, which the automatic choice reads.
 */
public class LanguageUtil {
    public static void changeAppLanguage(Context context, Locale locale) {
        for (Resources resources : new Resources[]{context.getApplicationContext().getResources(), context.getResources()}) {
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
