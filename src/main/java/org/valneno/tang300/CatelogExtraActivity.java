/*
 * Reuses the catalogue screen for poems of other dynasties by overriding its data hooks. The type
 * slot lists dynasties; the author, all and search lists read the extra data; and the tag button
 * is hidden. A poem always opens ContentExtraActivity, with an appTitle extra.
 */
package org.valneno.tang300;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.valneno.vo.Poem;

/**
 * The poems of other dynasties: by dynasty, by author, all, and a search, as the Tang catalogue
 * shows them. A poem opens ContentExtraActivity under the title of its group.
 */
public class CatelogExtraActivity extends CatelogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_type)).setText(R.string.dynasty);
        // No tag catalogue is offered for these poems; the type button above is relabelled to
        // dynasty.
        findViewById(R.id.tv_tag).setVisibility(View.GONE);
    }

    @Override
    protected List<Poem> allPoems() {
        return dataLoader.getExtraList();
    }

    @Override
    protected List<Map.Entry<String, Integer>> types() {
        // Dynasties with their poem counts fill the type slot, so the inherited showTypes lists
        // dynasties.
        return dataLoader.getCDs();
    }

    @Override
    protected List<Poem> poemsOfType(String chaodai) {
        return dataLoader.getListByChaodai(chaodai);
    }

    @Override
    protected List<Map.Entry<String, Integer>> authors() {
        return dataLoader.getExtraAuthors();
    }

    @Override
    protected List<Poem> poemsOfAuthor(String author) {
        return dataLoader.getExtraList(author);
    }

    @Override
    protected List<Poem> search(String text, int type) {
        return dataLoader.searchExtra(text, type);
    }

    @Override
    protected void open(Poem poem, String title) {
        Intent intent = new Intent(this, ContentExtraActivity.class);
        intent.putExtra("poem", poem);
        // The group's name when opened from a group; from the all list or a search, title is null
        // and the extra-poem label is used.
        intent.putExtra("appTitle", title != null ? title : getString(R.string.extra_poem));
        startActivity(intent);
        overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
    }
}
