/*
 * Reads the poem from the intent and decodes its background image through an AES cipher stream
 * over the asset. It then rebuilds the content so that each sentence ends a line.
 */
package org.valneno.tang300;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.MessageFormat;
import java.util.Objects;

import javax.crypto.CipherInputStream;

import org.valneno.business.FileEncryptUtils;
import org.valneno.vo.Poem;

/**
 * The poem it is given ("poem") as a full page for reading aloud: title, dynasty and author, and
 * one line per sentence, over the poem's background.
 */
public class PoemShowActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poem_show);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
        });

        Poem poem = (Poem) getIntent().getSerializableExtra("poem");
        try {
            // The asset is read through the decrypting cipher; decodeStream returns null for data
            // it cannot decode, which leaves the default background.
            Bitmap bitmap = BitmapFactory.decodeStream(new CipherInputStream(getAssets().open("bg/" + poem.getImg()), FileEncryptUtils.getDecodeAESCipher()));
            if (bitmap != null) {
                findViewById(R.id.ll_root).setBackground(new BitmapDrawable(getResources(), bitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_title)).setText(poem.getTitle());
        ((TextView) findViewById(R.id.tv_author)).setText(MessageFormat.format("{0} · {1}", poem.getChaodai(), poem.getAuthor()));
        // Existing breaks are dropped first, and one is put after each 。, ！ and ？, so a sentence
        // that already ended a line gets a single break, not two.
        String content = poem.getContent().replaceAll("<br/>", "")
                .replaceAll("。", "。<br/>").replaceAll("！", "！<br/>").replaceAll("？", "？<br/>");
        ((TextView) findViewById(R.id.tv_content)).setText(Html.fromHtml(content));
    }
}
