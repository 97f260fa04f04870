/*
 * Shows one or thirty daily poem cards in a ViewPager2, each page a ShareFragment for the poem
 * that EverydayPoemUtils picks from its map for a given date. The "type" extra decides the page
 * count, whether the enter button appears, and whether leaving opens WelcomeActivity. The toolbar
 * arrow, the enter button and the back key all leave through back().
 */
package org.valneno.tang300;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.valneno.business.Commons;
import org.valneno.business.EverydayPoemUtils;
import org.valneno.vo.Poem;

/**
 * The daily poem cards. Extra "type" Commons.type_today shows today's card and, opened at start,
 * leads on to WelcomeActivity; Commons.type_before_30 shows the last 30 days, today first.
 */
public class EveryDayActivity extends AdActivity {
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_every_day);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> back());

        // A missing extra falls back to today's single card.
        type = getIntent().getIntExtra("type", Commons.type_today);
        View enter = findViewById(R.id.tv_enter);
        enter.setVisibility(type == Commons.type_today ? View.VISIBLE : View.GONE);
        enter.setOnClickListener(v -> back());

        EverydayPoemUtils utils = new EverydayPoemUtils(Commons.language);
        Map<String, Poem> map = utils.getPoemsMap();
        int days = type == Commons.type_today ? 1 : 30;
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Page n is n days of milliseconds before now, so page 0 is today and page 29 is
                // 29 days back. The L keeps the product a long, since 29 * 86400000 would overflow
                // an int.
                Date date = new Date(System.currentTimeMillis() - position * 86400000L);
                return ShareFragment.newInstance(utils.getPoem(map, date));
            }

            @Override
            public int getItemCount() {
                return days;
            }
        });
    }

    private void back() {
        if (type == Commons.type_today) {
            // Only the today card starts WelcomeActivity before finishing; the 30-day view just
            // closes.
            startActivity(new Intent(this, WelcomeActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
