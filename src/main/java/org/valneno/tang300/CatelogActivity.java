/*
 * Runs one list screen that switches in place between group lists and poem lists. Each show method
 * resets the grid through show, fills CatelogAdapter with rows whose actions open a group's poems
 * or a poem, and then refreshes it. Groups use three columns and poems one. The up field remembers
 * how to redraw the group list, so back first returns to the groups and only then closes the
 * activity. The protected data methods are the hooks CatelogExtraActivity overrides to list other
 * poems on the same screen.
 */
package org.valneno.tang300;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.vo.Category;
import org.valneno.vo.Poem;
import org.valneno.vo.Tag;

/**
 * The Tang poems: all of them, by type, by author, by tag, and a search. A group opens its poems,
 * a poem its detail screen; Back from a group's poems returns to the groups.
 */
public class CatelogActivity extends AdActivity {
    /**
     * Built once in onCreate with Commons.language as it is at that moment.
     */
    DataLoader dataLoader;
    CatelogAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Author sort bar and search bar. show hides both, so a caller that needs one makes it visible
     * after calling show.
     */
    View llSort, llSearch;
    /**
     * Shows the groups again while a group's poems are listed, else null.
     */
    Runnable up;
    /**
     * authorSortType is 0 for the name button and 1 for the count button; authorSortOrder flips
     * between 0 and 1. The first author list uses type 1, order 0.
     */
    int authorSortType = 1, authorSortOrder = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catelog);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> back());

        dataLoader = new DataLoader(Commons.language);
        llSort = findViewById(R.id.ll_sort);
        llSearch = findViewById(R.id.ll_search);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        // Four dp of spacing, converted to pixels for the screen's density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())));
        adapter = new CatelogAdapter();
        recyclerView.setAdapter(adapter);

        // The full list is shown at top level with up null, so back from it closes the screen.
        findViewById(R.id.tv_all).setOnClickListener(v -> showPoems(null, null, allPoems()));
        findViewById(R.id.tv_type).setOnClickListener(v -> showTypes());
        findViewById(R.id.tv_author).setOnClickListener(v -> showAuthors());
        findViewById(R.id.tv_tag).setOnClickListener(v -> showTags());
        // Search starts with an empty list; show hides the search bar, so the bar is made visible
        // afterwards.
        findViewById(R.id.tv_search).setOnClickListener(v -> {
            showPoems(null, null, Collections.emptyList());
            llSearch.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.tv_sort_name).setOnClickListener(v -> sortAuthors(0));
        findViewById(R.id.tv_sort_count).setOnClickListener(v -> sortAuthors(1));
        findViewById(R.id.btn_search).setOnClickListener(v -> search());
        // The screen opens on the full list.
        showPoems(null, null, allPoems());
    }

    protected List<Poem> allPoems() {
        return dataLoader.getList();
    }

    protected List<Map.Entry<String, Integer>> types() {
        return dataLoader.getTypes();
    }

    protected List<Poem> poemsOfType(String type) {
        return dataLoader.getListByType(type);
    }

    protected List<Map.Entry<String, Integer>> authors() {
        return dataLoader.getAuthors();
    }

    protected List<Poem> poemsOfAuthor(String author) {
        return dataLoader.getList(author);
    }

    protected List<Poem> search(String text, int type) {
        return dataLoader.searchAll(text, type);
    }

    /**
     * Opens the poem; title names the group it was listed in, null outside a group.
     */
    protected void open(Poem poem, String title) {
        // Extra poems found by the search carry no type and open on their own screen.
        Intent intent = new Intent(this, poem.getType().isEmpty() ? ContentExtraActivity.class : ContentActivity.class);
        intent.putExtra("poem", poem);
        startActivity(intent);
        overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
    }

    /**
     * Lists groups as key and count, three across. Tapping a row lists that group's poems and
     * hands over again, which redraws this group list, as their up action.
     */
    private void showGroups(List<Map.Entry<String, Integer>> groups, Function<String, List<Poem>> poems, Runnable again) {
        show(3, null);
        for (Map.Entry<String, Integer> group : groups) {
            adapter.add(group.getKey(), String.valueOf(group.getValue()), () -> showPoems(again, group.getKey(), poems.apply(group.getKey())));
        }
        adapter.notifyDataSetChanged();
    }

    private void showTypes() {
        // Passing showTypes itself as the redraw makes back from a type's poems rebuild the type
        // list.
        showGroups(types(), this::poemsOfType, this::showTypes);
    }

    private void showAuthors() {
        // The sort fields are read on every redraw, so returning from an author's poems keeps the
        // chosen order.
        showGroups(dataLoader.sortAuthors(authors(), authorSortType, authorSortOrder), this::poemsOfAuthor, this::showAuthors);
        llSort.setVisibility(View.VISIBLE);
    }

    /**
     * A second tap on the same sort reverses its order.
     */
    private void sortAuthors(int type) {
        // Starting from (1,0), tapping count gives (1,1) and tapping it again gives (1,0); tapping
        // name from either gives (0,0).
        authorSortOrder = type == authorSortType ? 1 - authorSortOrder : 0;
        authorSortType = type;
        showAuthors();
    }

    private void showTags() {
        show(3, null);
        for (Category category : dataLoader.readTags()) {
            for (Tag tag : category.getTags()) {
                // Each tag row shows its category as the second text; its poems are looked up by
                // the tag's ids.
                adapter.add(tag.getName(), category.getName(), () -> showPoems(this::showTags, tag.getName(), dataLoader.getPoemByIds(tag)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void search() {
        String text = ((EditText) findViewById(R.id.et_search)).getText().toString().trim();
        int checked = ((RadioGroup) findViewById(R.id.rg_search)).getCheckedRadioButtonId();
        // With no button checked the id is -1, and that, like any other id, falls back to title
        // search.
        int type = checked == R.id.rb_author ? DataLoader.SEARCH_AUTHOR
                : checked == R.id.rb_content ? DataLoader.SEARCH_CONTENT
                : checked == R.id.rb_desc ? DataLoader.SEARCH_DESC : DataLoader.SEARCH_TITLE;
        // Results carry no up, so back from them closes the screen rather than returning to a
        // group.
        showPoems(null, null, search(text, type));
        llSearch.setVisibility(View.VISIBLE);
    }

    private void showPoems(Runnable up, String title, List<Poem> poems) {
        show(1, up);
        for (Poem poem : poems) {
            // Extra poems have an empty type, so their dynasty fills the second text instead.
            adapter.add("《" + poem.getTitle() + "》 - " + poem.getAuthor(), poem.getType().isEmpty() ? poem.getChaodai() : poem.getType(), () -> open(poem, title));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Every redraw goes through here: it replaces up, sets the column count, hides both bars and
     * empties the rows. The caller then adds rows and notifies.
     */
    private void show(int spanCount, Runnable up) {
        this.up = up;
        layoutManager.setSpanCount(spanCount);
        llSort.setVisibility(View.GONE);
        llSearch.setVisibility(View.GONE);
        adapter.clear();
    }

    /**
     * One step back: from a group's poems, redraw the groups; from anything else, close with the
     * slide-right animation.
     */
    private void back() {
        if (up != null) {
            up.run();
        } else {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Back key takes the same step as the toolbar arrow; returning true stops the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
