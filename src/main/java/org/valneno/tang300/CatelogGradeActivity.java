/*
 * Lists the grades found among the extra poems as a three-column grid of grade name and poem
 * count. A tap swaps the same adapter over to a one-column list of that grade's poems. The
 * showingPoems flag records which list is on screen. Both the toolbar arrow and the hardware back
 * key go through back(), so back from a poem list returns to the grades, and only back from the
 * grades closes the screen.
 */
package org.valneno.tang300;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.vo.Grade;
import org.valneno.vo.Poem;

/**
 * The school grades of the extra poems (their l values, in file order); a grade lists its poems,
 * which open ContentGradeActivity under the grade's name.
 */
public class CatelogGradeActivity extends AdActivity {
    DataLoader dataLoader;
    CatelogAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * True while one grade's poem list is shown; back() reads it to choose between returning to
     * the grades and finishing.
     */
    boolean showingPoems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> back());

        dataLoader = new DataLoader(Commons.language);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // applyDimension converts the 4 dp gap into pixels for this screen's density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())));
        adapter = new CatelogAdapter();
        recyclerView.setAdapter(adapter);
        showGrades();
    }

    private void showGrades() {
        // A LinkedHashMap keeps the grades in the order their first poem appears, while each poem
        // adds one to its grade's count. For example, grades A, B, A give A=2, then B=1.
        Map<String, Integer> grades = new LinkedHashMap<>();
        for (Poem poem : dataLoader.getExtraList()) {
            Integer count = grades.get(poem.getGrade());
            grades.put(poem.getGrade(), count == null ? 1 : count + 1);
        }
        showingPoems = false;
        layoutManager.setSpanCount(3);
        adapter.clear();
        for (Map.Entry<String, Integer> grade : grades.entrySet()) {
            adapter.add(grade.getKey(), String.valueOf(grade.getValue()), () -> showPoems(new Grade(grade.getKey())));
        }
        adapter.notifyDataSetChanged();
    }

    private void showPoems(Grade grade) {
        showingPoems = true;
        // One column here and three for the grades; the span count is set before the rows are
        // swapped, so the layout matches the kind of list it is about to show.
        layoutManager.setSpanCount(1);
        adapter.clear();
        for (Poem poem : dataLoader.getExtraListByGrade(grade)) {
            adapter.add("《" + poem.getTitle() + "》 - " + poem.getAuthor(), poem.getFrom(), () -> {
                Intent intent = new Intent(this, ContentGradeActivity.class);
                intent.putExtra("poem", poem);
                // The grade's name goes along as the next screen's title.
                intent.putExtra("appTitle", grade.getLevel());
                startActivity(intent);
                overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
            });
        }
        adapter.notifyDataSetChanged();
    }

    private void back() {
        if (showingPoems) {
            showGrades();
        } else {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        }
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
