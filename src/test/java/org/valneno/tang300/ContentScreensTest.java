/*
 * Opens the poem detail screens with a "poem" extra and checks what they show and what they
 * launch: plain and pinyin text, the author's other poems, the author intro, the show page,
 * favourites, font size, copying and the notes and translation fields. open builds a screen from
 * such an intent, text reads a TextView, and next idles the main looper before taking the next
 * started intent. Expected texts come from the data files that DataLoader(0) reads.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.vo.Poem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * setup runs create, start and resume, so the views are filled from the poem before the test
     * reads them.
     */
    static <T extends Activity> T open(Class<T> type, Poem poem) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("poem", poem);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent next(Activity activity) {
        // Idling first lets anything a click posted to the main looper run before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tangPoemShowsTextPinyinRelatedPoemsAuthorAndShowPage() throws Exception {
        // There is no @Before here, so the language is set inside the test before any screen is
        // built.
        Commons.language = 0;
        Poem poem = new DataLoader(0).getList("李白").get(0);
        ContentActivity activity = open(ContentActivity.class, poem);
        assertEquals("静夜思", text(activity, R.id.tv_title));
        // tv_content_hide_py holds the plain text, one sentence per line; trim drops surrounding
        // whitespace so only the lines are compared.
        assertEquals("床前明月光，\n疑是地上霜。\n举头望明月，\n低头思故乡。", text(activity, R.id.tv_content_hide_py).trim());
        assertTrue(text(activity, R.id.tv_desc).startsWith("诗人客居他乡"));

        PYTextView pinyin = activity.findViewById(R.id.tv_content);
        // The pinyin view stays GONE until btn_py is pressed, and it then shows with a top padding
        // above zero.
        assertEquals(View.GONE, pinyin.getVisibility());
        activity.findViewById(R.id.btn_py).performClick();
        assertEquals(View.VISIBLE, pinyin.getVisibility());
        assertTrue(pinyin.getPaddingTop() > 0);

        // the other poems of the author, without this one
        LinearLayout container = activity.findViewById(R.id.container);
        // before is the child count expected when nothing follows tv_desc yet. The loop waits up
        // to 100 × 50 ms = 5 s, idling the looper each time, until the related-poem views are
        // appended.
        int before = container.indexOfChild(activity.findViewById(R.id.tv_desc)) + 1;
        for (int i = 0; i < 100 && container.getChildCount() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more child plus four poems: the author's other poems without the one on screen. The
        // last child opens ContentMoreActivity.
        assertEquals(before + 1 + 4, container.getChildCount());
        container.getChildAt(container.getChildCount() - 1).performClick();
        Intent more = next(activity);
        assertEquals(ContentMoreActivity.class.getName(), more.getComponent().getClassName());
        ContentMoreActivity moreActivity = Robolectric.buildActivity(ContentMoreActivity.class, more).setup().get();
        assertEquals("将进酒", text(moreActivity, R.id.tv_title));

        // Tapping the author starts the intro screen with the name in the "author" extra. Its
        // history text must include one dated entry and must not mention another year.
        activity.findViewById(R.id.tv_author).performClick();
        Intent intro = next(activity);
        assertEquals("李白", intro.getStringExtra("author"));
        AuthorIntroActivity introActivity = Robolectric.buildActivity(AuthorIntroActivity.class, intro).setup().get();
        assertTrue(text(introActivity, R.id.tv_intro).startsWith("李白：字太白"));
        assertTrue(text(introActivity, R.id.tv_history).contains("755：安史之乱爆发。"));
        assertTrue(!text(introActivity, R.id.tv_history).contains("618"));

        activity.findViewById(R.id.tv_to_show).performClick();
        PoemShowActivity show = Robolectric.buildActivity(PoemShowActivity.class, next(activity)).setup().get();
        assertEquals("静夜思", text(show, R.id.tv_title));
        // The show page joins the four lines two per line, unlike the detail screen.
        assertEquals("床前明月光，疑是地上霜。\n举头望明月，低头思故乡。", text(show, R.id.tv_content).trim());
    }

    @Test
    public void favouriteFontAndCopyDoWhatTheButtonsSay() {
        Poem poem = new DataLoader(0).getList("杜甫").get(0);
        ContentActivity activity = open(ContentActivity.class, poem);
        assertEquals(activity.getString(R.string.add_favorite), text(activity, R.id.tv_favorite));
        // Each tap toggles the favourite: the first stores it and switches the label, and the
        // second removes it so the favourite list is empty again.
        activity.findViewById(R.id.tv_favorite).performClick();
        assertTrue(new DataLoader(0).hasFavorite(activity, poem));
        assertEquals(activity.getString(R.string.already_favorite), text(activity, R.id.tv_favorite));
        activity.findViewById(R.id.tv_favorite).performClick();
        assertTrue(new DataLoader(0).getFavoriteList(activity).isEmpty());

        // One tap on the larger font stores a title_size of 22.5 in the config preferences. After
        // twenty taps on the smaller font, content_size is expected to rest at 18, the lowest
        // value the button goes down to.
        activity.findViewById(R.id.iv_font_big).performClick();
        assertEquals(22.5f, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getFloat("title_size", 0), 0);
        for (int i = 0; i < 20; i++) activity.findViewById(R.id.iv_font_small).performClick();
        assertEquals(18f, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getFloat("content_size", 0), 0);

        // A long press offers a dialog whose first item copies the title in brackets, a dynasty
        // and author line, then the lines two sentences per line.
        activity.findViewById(R.id.tv_content_hide_py).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("《春望》\n唐·杜甫\n国破山河在，城春草木深。\n感时花溅泪，恨别鸟惊心。\n烽火连三月，家书抵万金。\n白头搔更短，浑欲不胜簪。",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void twoSentenceSettingKeepsCoupletsOnOneLine() {
        // commit writes synchronously, so the setting is in place before the activity reads it at
        // creation; the key name is used as the code has it.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("poem_tow_sentence", true).commit();
        ContentActivity activity = open(ContentActivity.class, new DataLoader(0).getList("王之涣").get(0));
        assertEquals("白日依山尽，黄河入海流。\n欲穷千里目，更上一层楼。", text(activity, R.id.tv_content_hide_py).trim());
    }

    @Test
    public void extraAndGradePoemsShowNotesTranslationAndTitle() {
        // The first extra poem is opened in the grade screen with the grade name passed as
        // appTitle. The author field shows dynasty, a dash and the author; tv_zhu holds the notes
        // and tv_desc the translation under its heading.
        List<Poem> extras = new DataLoader(0).getExtraList();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentGradeActivity.class)
                .putExtra("poem", extras.get(0)).putExtra("appTitle", "一年级");
        ContentGradeActivity grade = Robolectric.buildActivity(ContentGradeActivity.class, intent).setup().get();
        assertEquals("一年级", text(grade, R.id.tv_app_title));
        assertEquals("唐 - 骆宾王", text(grade, R.id.tv_author));
        assertTrue(text(grade, R.id.tv_zhu).startsWith("曲项：弯着脖子。"));
        assertTrue(text(grade, R.id.tv_desc).startsWith("【译文】\n鹅儿"));

        // a Tang poem found by title and author has no translation: the field stays hidden
        ContentExtraActivity extra = open(ContentExtraActivity.class, new DataLoader(0).searchAllPoem("江雪", "柳宗元"));
        assertEquals(View.INVISIBLE, extra.findViewById(R.id.tv_desc).getVisibility());
        // The notes still show, and the content is laid out one sentence per line as on
        // ContentActivity.
        assertTrue(text(extra, R.id.tv_zhu).startsWith("冰天雪地"));
        assertEquals("千山鸟飞绝，\n万径人踪灭。\n孤舟蓑笠翁，\n独钓寒江雪。", text(extra, R.id.tv_content_hide_py).trim());
    }
}
