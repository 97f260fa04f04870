/*
 * A single Robolectric test of the main screen: it shows the poems label, and the toolbar's first
 * child opens SettingsActivity through a started Intent. Built from that Intent, the settings
 * screen shows the switch for the diary poem on start checked by default.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Test
    public void mainMenuOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.poems), ((TextView) main.findViewById(R.id.tv_poems)).getText().toString());
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.switchShowDiaryPoemOnStart)).isChecked());
    }
}
