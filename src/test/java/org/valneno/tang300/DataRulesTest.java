/*
 * Checks DataLoader and AuthorUtils without any screen. It covers the language argument that picks
 * simplified or traditional files, search limited to one field, sorting authors by name or count
 * in either direction, tags resolving to poems in stored order, and favourites ordering and
 * cleanup. Robolectric supplies the application context whose SharedPreferences hold the
 * favourites.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valneno.business.AuthorUtils;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.vo.Category;
import org.valneno.vo.Poem;
import org.valneno.vo.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Maps poems to their titles so results can be compared as ordered lists.
     */
    private static List<String> titles(List<Poem> poems) {
        List<String> rt = new ArrayList<>();
        for (Poem p : poems) rt.add(p.getTitle());
        return rt;
    }

    @Test
    public void languageChoosesTheFileSet() {
        // Loader 0 reads the simplified files and loader 1 the traditional ones, for the Tang list
        // and the extra list alike.
        assertEquals("静夜思", new DataLoader(0).getList().get(0).getTitle());
        assertEquals("靜夜思", new DataLoader(1).getList().get(0).getTitle());
        assertEquals("詠鵝", new DataLoader(1).getExtraList().get(0).getTitle());
        // getIntro takes the language constant, and an author with no intro gives null.
        assertTrue(new AuthorUtils().getIntro("杜甫", Commons.FTLanguage).getIntro().contains("詩聖"));
        assertTrue(new AuthorUtils().getIntro("杜甫", Commons.JTLanguage).getIntro().contains("诗圣"));
        assertNull(new AuthorUtils().getIntro("无名", Commons.JTLanguage));
    }

    @Test
    public void searchLooksOnlyInTheChosenField() {
        DataLoader loader = new DataLoader(0);
        // Results keep the data files' order and match only the chosen field.
        assertEquals(List.of("春望", "八阵图", "江南逢李龟年", "登高"), titles(loader.searchAll("杜甫", DataLoader.SEARCH_AUTHOR)));
        assertEquals(List.of("黄鹤楼送孟浩然之广陵", "黄鹤楼"), titles(loader.searchAll("黄鹤楼", DataLoader.SEARCH_TITLE)));
        assertEquals(List.of("过故人庄"), titles(loader.searchAll("重阳", DataLoader.SEARCH_CONTENT)));
        // the extra poems are searched in their notes for SEARCH_DESC
        assertEquals(List.of("村居"), titles(loader.searchAll("风筝", DataLoader.SEARCH_DESC)));
        // containsAll is used because the text occurs in more poems than the two checked.
        assertTrue(titles(loader.searchAll("明月", DataLoader.SEARCH_CONTENT)).containsAll(List.of("静夜思", "山居秋暝")));
    }

    @Test
    public void authorsSortByNameOrCount() {
        DataLoader loader = new DataLoader(0);
        // Judging by the ends asserted, the second argument 1 sorts by poem count and 0 by name;
        // the third argument 0 gives descending order (5 first, 1 last) and 1 ascending.
        List<Map.Entry<String, Integer>> byCount = loader.sortAuthors(loader.getAuthors(), 1, 0);
        assertEquals(5, (int) byCount.get(0).getValue());
        assertEquals(1, (int) byCount.get(byCount.size() - 1).getValue());
        List<Map.Entry<String, Integer>> ascending = loader.sortAuthors(loader.getAuthors(), 1, 1);
        assertEquals(1, (int) ascending.get(0).getValue());
        List<Map.Entry<String, Integer>> byName = loader.sortAuthors(loader.getExtraAuthors(), 0, 0);
        List<Map.Entry<String, Integer>> reversed = loader.sortAuthors(loader.getExtraAuthors(), 0, 1);
        assertEquals(byName.get(0).getKey(), reversed.get(reversed.size() - 1).getKey());
    }

    @Test
    public void tagsResolveToTheirPoems() {
        DataLoader loader = new DataLoader(0);
        Tag homesick = null;
        // The last tag with that name wins; if none matched, the variable would stay null when
        // passed to getPoemByIds.
        for (Tag t : loader.getTags()) if (t.getName().equals("边塞")) homesick = t;
        assertEquals(List.of("出塞", "从军行", "凉州词"), titles(loader.getPoemByIds(homesick)));
        // readTags groups tags into categories; the first category's first tag resolves to six
        // poems in the listed order.
        Category first = loader.readTags().get(0);
        assertEquals("题材", first.getName());
        assertEquals(List.of("静夜思", "春望", "宿建德江", "黄鹤楼", "枫桥夜泊", "回乡偶书"), titles(loader.getPoemByIds(first.getTags().get(0))));
    }

    @Test
    public void favouritesKeepTangThenExtraAndDropTheKeyWhenEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        DataLoader loader = new DataLoader(0);
        // The extra poem is added before the Tang one, yet the favourite list puts the Tang poem
        // first.
        Poem extra = loader.getExtraList().get(1);
        Poem tang = loader.getList().get(2);
        loader.addFavorite(context, extra);
        loader.addFavorite(context, tang);
        List<Poem> favourites = loader.getFavoriteList(context);
        assertEquals(List.of(tang.getTitle(), extra.getTitle()), titles(favourites));
        // an extra favourite carries its translation where ContentActivity shows it
        assertTrue(favourites.get(1).getDesc().startsWith("江南可以采莲"));
        loader.removeFavorite(context, tang);
        loader.removeFavorite(context, extra);
        // After the last removal the config preferences no longer hold the favorite1 key at all,
        // rather than an empty value under it.
        assertTrue(!context.getSharedPreferences("config", Context.MODE_PRIVATE).contains("favorite1"));
    }
}
