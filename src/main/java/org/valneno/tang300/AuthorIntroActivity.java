/*
 * Fills the author screen from two intent extras. The introduction text is shown as given. A
 * timeline is built by matching the name extra against the author list for Commons.language, then
 * keeping the history events whose years fall within that author's start and end years, both
 * inclusive.
 */
package org.valneno.tang300;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.valneno.business.AuthorUtils;
import org.valneno.business.Commons;
import org.valneno.vo.Author;

/**
 * Shows the author introduction it is given ("authorIntro") and the history events of the years
 * the author ("author") lived.
 */
public class AuthorIntroActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_intro);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        ((TextView) findViewById(R.id.tv_intro)).setText(getIntent().getStringExtra("authorIntro"));
        // Null when the extra is missing; then no author name equals it and the timeline stays
        // empty.
        String name = getIntent().getStringExtra("author");
        AuthorUtils authorUtils = new AuthorUtils();
        StringBuilder sb = new StringBuilder();
        // Each entry whose name matches adds its own lines, so two entries with one name would
        // each contribute.
        for (Author author : authorUtils.getAll(Commons.language)) {
            if (!author.getName().equals(name)) continue;
            SparseArray<String> history = authorUtils.getAllHistory(Commons.language);
            // SparseArray keeps its keys ascending, so the lines run from the earliest year.
            for (int i = 0; i < history.size(); i++) {
                int year = history.keyAt(i);
                // Both ends count: for an author from 700 to 750, events of 700 and 750 are shown.
                if (year >= author.getStartYear() && year <= author.getEndYear()) {
                    // One "year：event" per line; the trailing newline is removed by trim below.
                    sb.append(year).append("：").append(history.valueAt(i)).append('\n');
                }
            }
        }
        ((TextView) findViewById(R.id.tv_history)).setText(sb.toString().trim());
    }
}
