/*
 * Shows the about screen: a toolbar whose back arrow closes it with a slide-right animation, and
 * the installed version name prefixed with V.
 */
package org.valneno.tang300;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

/**
 * The app's name and version.
 */
public class AboutActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blanked so the toolbar shows none; requireNonNull fails at once if no
        // action bar was set.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            // Called right after finish, so the closing uses the slide-right pair instead of the
            // default transition.
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
        // If the app's own package info cannot be read, the version view keeps the text from the
        // layout.
        try {
            ((TextView) findViewById(R.id.tv_version)).setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
