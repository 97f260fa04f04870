/*
 * Inflates activity_more and wires only the toolbar; closing plays the right-slide animation pair
 * used across these screens.
 */
package org.valneno.tang300;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

/**
 * The screen behind Settings' hidden "more" entry: the toolbar with its back arrow.
 */
public class MoreActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            // overridePendingTransition right after finish() replaces the default exit animation.
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
    }
}
