/*
 * Drives the catalogue screens through Robolectric by opening them from the main menu, clicking
 * tab and row views, and reading the titles the RecyclerView binds. The static helpers share one
 * pattern. rows forces a layout so the adapter creates its children, and tap finds a row by its
 * title and clicks the child at the same index. fromMenu and opened read the next started intent
 * to check which screen a click launches. The expected lists assume the language set in the
 * @Before method, which runs before each test builds its activity.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valneno.business.Commons;
import org.valneno.vo.Poem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatelogTest {

    @Before
    public void simplified() {
        // Commons.language is static, so without this a value left by another test would carry
        // into the next activity built here.
        Commons.language = 0;
    }

    /**
     * Robolectric does no layout by itself, so without the measure and layout calls the
     * RecyclerView would report no children. The 20000 px height is tall enough that the longest
     * list in these tests (33 + 16 = 49 rows) is bound in full, so the returned titles are the
     * whole list and not just the part that fits a screen.
     */
    static List<String> rows(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // EXACTLY fixes the size at 720 by 20000 whatever the view's layout params ask for.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 20000);
        List<String> rt = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Every row type used here (poem, type, tag, author, grade) carries its label in
            // tv_title, so one lookup serves all tabs; children are read in order, so list index
            // equals child index.
            rt.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return rt;
    }

    static void tap(Activity activity, String title) {
        // rows lays the list out again, so the index refers to the children as they are after the
        // last click. A missing title fails with the current list in the message.
        int i = rows(activity).indexOf(title);
        if (i < 0) fail(title + " not in " + rows(activity));
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(i).performClick();
    }

    /**
     * Builds a fresh MainActivity and clicks the menu entry. It then checks that the started
     * intent names the expected class and builds that screen from the same intent, so any extras
     * the menu set reach it.
     */
    static <T extends Activity> T fromMenu(int entry, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Idles the main looper first so work posted by the click has run, then returns the "poem"
     * extra the detail screen receives.
     */
    static Poem opened(Activity activity, Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return (Poem) intent.getSerializableExtra("poem");
    }

    @Test
    public void tangCatalogueByTypeAuthorTagAndSearch() {
        CatelogActivity activity = fromMenu(R.id.tv_poems, CatelogActivity.class);
        // With no tab chosen the list holds every Tang poem, 33 of them.
        assertEquals(33, rows(activity).size());

        // The type tab first lists type names; tapping one replaces them with that type's poems.
        activity.findViewById(R.id.tv_type).performClick();
        tap(activity, "七言律诗");
        assertEquals(List.of("《登高》 - 杜甫", "《黄鹤楼》 - 崔颢"), rows(activity));
        tap(activity, "《登高》 - 杜甫");
        assertEquals("登高", opened(activity, ContentActivity.class).getTitle());
        // Back from a type's poem list returns to the type names instead of leaving, which shows
        // as a type name in the first row again.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals("七言绝句", rows(activity).get(0));

        activity.findViewById(R.id.tv_tag).performClick();
        tap(activity, "边塞");
        assertEquals(List.of("《出塞》 - 王之涣", "《从军行》 - 王昌龄", "《凉州词》 - 王翰"), rows(activity));

        activity.findViewById(R.id.tv_author).performClick();
        tap(activity, "孟浩然");
        // Rows are counted after tapping an author because those titles depend on the author's
        // poems.
        assertEquals(3, rows(activity).size());

        // the search finds extra poems too; they open on their own screen
        activity.findViewById(R.id.tv_search).performClick();
        ((EditText) activity.findViewById(R.id.et_search)).setText("王安石");
        // rb_author limits the search to the author field.
        activity.findViewById(R.id.rb_author).performClick();
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(List.of("《梅花》 - 王安石", "《元日》 - 王安石"), rows(activity));
        tap(activity, "《元日》 - 王安石");
        // A matching extra poem is listed with the Tang ones but opens ContentExtraActivity, not
        // ContentActivity.
        assertEquals("元日", opened(activity, ContentExtraActivity.class).getTitle());
    }

    @Test
    public void searchFieldChoiceAndEmptyText() {
        // Built directly, with no menu intent, since nothing here depends on extras.
        CatelogActivity activity = Robolectric.buildActivity(CatelogActivity.class).setup().get();
        activity.findViewById(R.id.tv_search).performClick();
        EditText text = activity.findViewById(R.id.et_search);
        text.setText("黄鹤楼");
        activity.findViewById(R.id.btn_search).performClick();
        // With no field button pressed the title search returns both poems. Pressing rb_content
        // returns the same two, because that text also appears in their lines.
        assertEquals(List.of("《黄鹤楼送孟浩然之广陵》 - 李白", "《黄鹤楼》 - 崔颢"), rows(activity));
        activity.findViewById(R.id.rb_content).performClick();
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(List.of("《黄鹤楼送孟浩然之广陵》 - 李白", "《黄鹤楼》 - 崔颢"), rows(activity));
        text.setText("风筝");
        // rb_desc searches the notes, where the extra poem in the result is found.
        activity.findViewById(R.id.rb_desc).performClick();
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(List.of("《村居》 - 高鼎"), rows(activity));
        // no text matches every poem of both files
        text.setText("");
        activity.findViewById(R.id.btn_search).performClick();
        // 33 Tang poems plus 16 extra poems gives 49.
        assertEquals(33 + 16, rows(activity).size());
    }

    @Test
    public void authorSortFlipsOnSecondTap() {
        // On the author tab tv_type shows each author's poem count. The first row holds 5 by
        // default and 1 after tv_sort_count is tapped, so that tap flips the count order.
        CatelogActivity activity = Robolectric.buildActivity(CatelogActivity.class).setup().get();
        activity.findViewById(R.id.tv_author).performClick();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // Called only for its layout side effect, so the children exist before tv_type is read.
        rows(activity);
        assertEquals("5", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_type)).getText().toString());
        activity.findViewById(R.id.tv_sort_count).performClick();
        rows(activity);
        assertEquals("1", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_type)).getText().toString());
        // The first tap sorts by name, and the second reverses it, which moves the first row to
        // the end.
        activity.findViewById(R.id.tv_sort_name).performClick();
        String first = rows(activity).get(0);
        activity.findViewById(R.id.tv_sort_name).performClick();
        List<String> reversed = rows(activity);
        assertEquals(first, reversed.get(reversed.size() - 1));
    }

    @Test
    public void extraCatalogueByDynastyAuthorAndSearch() {
        // The extra catalogue starts with all 16 extra poems, and its type tab groups them by the
        // dynasty names that follow.
        CatelogExtraActivity activity = fromMenu(R.id.tv_extra_poem, CatelogExtraActivity.class);
        assertEquals(16, rows(activity).size());
        activity.findViewById(R.id.tv_type).performClick();
        tap(activity, "清");
        assertEquals(List.of("《村居》 - 高鼎", "《所见》 - 袁枚"), rows(activity));
        tap(activity, "《所见》 - 袁枚");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The dynasty tapped on is passed as appTitle and shown in tv_app_title of the opened
        // screen.
        assertEquals("清", intent.getStringExtra("appTitle"));
        ContentExtraActivity extra = Robolectric.buildActivity(ContentExtraActivity.class, intent).setup().get();
        assertEquals("清", ((TextView) extra.findViewById(R.id.tv_app_title)).getText().toString());

        activity.findViewById(R.id.tv_author).performClick();
        tap(activity, "苏轼");
        assertEquals(List.of("《赠刘景文》 - 苏轼", "《饮湖上初晴后雨》 - 苏轼"), rows(activity));

        activity.findViewById(R.id.tv_search).performClick();
        ((EditText) activity.findViewById(R.id.et_search)).setText("柳");
        // The search runs with the field buttons left untouched.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(List.of("《咏柳》 - 贺知章"), rows(activity));
    }

    @Test
    public void gradeCatalogueOpensTheGradeScreen() {
        // The grade tab lists four grades, and a grade opens a list of four poems. A poem from
        // that list opens ContentGradeActivity with the grade name as its title.
        CatelogGradeActivity activity = fromMenu(R.id.tv_grade, CatelogGradeActivity.class);
        assertEquals(List.of("一年级", "二年级", "三年级", "七年级"), rows(activity));
        tap(activity, "二年级");
        assertEquals(4, rows(activity).size());
        tap(activity, "《咏柳》 - 贺知章");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentGradeActivity.class.getName(), intent.getComponent().getClassName());
        ContentGradeActivity grade = Robolectric.buildActivity(ContentGradeActivity.class, intent).setup().get();
        assertEquals("二年级", ((TextView) grade.findViewById(R.id.tv_app_title)).getText().toString());
        assertEquals("咏柳", ((TextView) grade.findViewById(R.id.tv_title)).getText().toString());
    }
}
