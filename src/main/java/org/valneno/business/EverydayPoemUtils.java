package org.valneno.business;

import com.nlf.calendar.Lunar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.valneno.vo.EverydayPoem;
import org.valneno.vo.Poem;
import org.valneno.vo.ShowData;

/**
 * The daily poem: each day of the calendar takes the next poem of the selection
 * (DataLoader.getSelectPoem), so a date always gives the same poem and the next day another.
 */
public class EverydayPoemUtils {
    private final int language;

    public EverydayPoemUtils(int language) {
        this.language = language;
    }

    /**
     * The poems to choose from, by id, in selection order.
     */
    public Map<String, Poem> getPoemsMap() {
        Map<String, Poem> map = new LinkedHashMap<>();
        for (Poem poem : new DataLoader(language).getSelectPoem()) {
            map.put(poem.getId(), poem);
        }
        return map;
    }

    public EverydayPoem getPoem(Map<String, Poem> map, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Days counted in the local calendar, so the poem changes at local midnight.
        long day = (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86400000L;
        List<Poem> poems = new ArrayList<>(map.values());
        Poem poem = poems.get((int) (day % poems.size()));

        List<ShowData> lines = new ArrayList<>();
        for (String line : ExamUtils.sentences(poem)) {
            lines.add(new ShowData(line, Commons.everyday_poem_content_fontsize, Commons.everyday_poem_content_margin));
        }
        Lunar lunar = Lunar.fromDate(date);
        List<String> festivals = new ArrayList<>(lunar.getFestivals());
        festivals.addAll(lunar.getSolar().getFestivals());
        if (!lunar.getJieQi().isEmpty()) festivals.add(lunar.getJieQi());
        return new EverydayPoem(poem.getTitle(), poem.getChaodai() + "·" + poem.getAuthor(), lines,
                new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(date),
                lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(),
                festivals.isEmpty() ? null : String.join(" ", festivals),
                (int) (day % 86));
    }
}
