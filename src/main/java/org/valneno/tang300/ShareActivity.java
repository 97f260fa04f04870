/*
 * Wraps a ShareFragment for the card passed in the intent and hooks the share button to the
 * fragment's shareImage().
 */
package org.valneno.tang300;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.valneno.vo.EverydayPoem;

/**
 * Shows the poem card it is given ("everydayPoem") and shares it as an image.
 */
public class ShareActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });
        ShareFragment fragment = ShareFragment.newInstance((EverydayPoem) getIntent().getSerializableExtra("everydayPoem"));
        // commitNow adds the fragment synchronously, before the share button's listener is set,
        // rather than on a later pass of the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        findViewById(R.id.tv_share).setOnClickListener(v -> fragment.shareImage());
    }
}
