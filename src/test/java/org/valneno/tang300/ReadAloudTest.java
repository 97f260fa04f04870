/*
 * Tests that a poem is read aloud paragraph by paragraph, with the paragraph being read
 * highlighted, its speech cached and failures giving the buttons back on every detail screen.
 * Before the tests run, a local speech service is started from stubs/tts/start.sh on a free port,
 * and system properties are set from the options it prints. Each paragraph's speech is cached in
 * the activity cache directory under the MD5 of the paragraph text, so pre-written files let
 * reading run without the service. Each file is registered with ShadowMediaPlayer with a 1000 ms
 * duration, so idling the looper for 1100 ms moves reading to the next paragraph.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.valneno.business.AISoundUtils;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.business.MD5Utils;
import org.valneno.vo.Poem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Read-aloud against the speech service stand-in (stubs/tts), which the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * The speech service process shared by every test in the class; stopStandIn destroys it, and
     * the first test stops it early to check failure.
     */
    static Process standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is read and released before being
        // passed to the script.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standIn = new ProcessBuilder("bash", "stubs/tts/start.sh", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // The first output line holds space-separated options; each loses its first two characters
        // and is split at the first '=' into a system property name and value.
        for (String option : out.readLine().split(" ")) {
            String[] kv = option.substring(2).split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
        // Reading and discarding the second line blocks until the process prints it, before any
        // test runs.
        out.readLine();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper until the read
     * button shows the label. The final assertEquals reports the two labels if it never does.
     */
    private static void waitFor(Activity activity, int label) throws Exception {
        for (int i = 0; i < 300 && !text(activity, R.id.btn_ai_read).equals(activity.getString(label)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(label), text(activity, R.id.btn_ai_read));
    }

    /**
     * Text under the first ForegroundColorSpan on the content view; throws if no span is set, that
     * is, when nothing is highlighted.
     */
    private static String highlighted(Activity activity) {
        Spanned shown = (Spanned) ((TextView) activity.findViewById(R.id.tv_content_hide_py)).getText();
        ForegroundColorSpan red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        return shown.subSequence(shown.getSpanStart(red), shown.getSpanEnd(red)).toString();
    }

    @Test
    public void readsEachParagraphInTurnThenFailsWithoutTheService() throws Exception {
        Commons.language = 0;
        Poem poem = new DataLoader(0).getList("李白").get(4);
        assertEquals("将进酒", poem.getTitle());
        // With four sentences to a paragraph, this poem splits into three paragraphs, each read as
        // its own file.
        List<String> paragraphs = new AISoundUtils().getParagraphs(poem, 4);
        assertEquals(3, paragraphs.size());
        ContentActivity activity = ContentScreensTest.open(ContentActivity.class, poem);
        // Media info is registered before the click so that each downloaded file plays for 1000
        // ms.
        for (String p : paragraphs) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(activity.getCacheDir(), MD5Utils.toMd5(p)).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        activity.findViewById(R.id.btn_ai_read).performClick();
        waitFor(activity, R.string.ai_sound_reading);
        for (String p : paragraphs) {
            // Each paragraph's file was fetched from the service: more than 500 bytes, starting
            // with "RIFF".
            byte[] wav = Files.readAllBytes(new File(activity.getCacheDir(), MD5Utils.toMd5(p)).toPath());
            assertTrue(wav.length > 500);
            assertEquals("RIFF", new String(wav, 0, 4));
        }
        // the paragraph being read is highlighted, each in turn; the last one ends the reading
        for (String start : new String[]{"君不见", "烹羊宰牛", "古来圣贤"}) {
            assertTrue(highlighted(activity).startsWith(start));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        waitFor(activity, R.string.ai_read);
        assertTrue(((Button) activity.findViewById(R.id.btnRecord)).isEnabled());

        // Stops the service and waits for it to exit, so the rest of this test runs without it.
        standIn.destroy();
        standIn.waitFor();
        // the cached files serve the same poem again
        activity.findViewById(R.id.btn_ai_read).performClick();
        waitFor(activity, R.string.ai_sound_reading);
        activity.findViewById(R.id.btn_ai_read).performClick();

        // This poem has no cached speech, so with the service gone reading fails, shows
        // ai_sound_failure and restores the read label.
        ContentActivity other = ContentScreensTest.open(ContentActivity.class, new DataLoader(0).getList("李白").get(1));
        other.findViewById(R.id.btn_ai_read).performClick();
        waitFor(other, R.string.ai_read);
        assertEquals(other.getString(R.string.ai_sound_failure), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Speech for each paragraph of the poem as if downloaded before, so reading needs no service.
     */
    private static List<File> cachedSpeech(Activity activity, Poem poem) throws Exception {
        List<File> files = new java.util.ArrayList<>();
        for (String p : new AISoundUtils().getParagraphs(poem, 4)) {
            File file = new File(activity.getCacheDir(), MD5Utils.toMd5(p));
            // 600 zero bytes; ShadowMediaPlayer plays them from the media info registered next,
            // not from their content.
            Files.write(file.toPath(), new byte[600]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            files.add(file);
        }
        return files;
    }

    @Test
    public void withoutNetworkOrWithAnUnplayableFileTheButtonsComeBack() throws Exception {
        for (Class<? extends Activity> type : List.of(ContentActivity.class, ContentExtraActivity.class, ContentGradeActivity.class, ContentMoreActivity.class)) {
            Activity activity = FavoriteRecordingTest.detail(type);
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // A null active network makes the read click stop at the no_network toast, with the
            // label unchanged and both other buttons enabled.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            activity.findViewById(R.id.btn_ai_read).performClick();
            assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
            assertEquals(type.getSimpleName(), activity.getString(R.string.ai_read), text(activity, R.id.btn_ai_read));
            assertTrue(activity.findViewById(R.id.btnRecord).isEnabled() && activity.findViewById(R.id.ib_play).isEnabled());
            // The saved network is restored so the next steps and screens see a connection again.
            shadowOf(connectivity).setActiveNetworkInfo(network);

            File first = cachedSpeech(activity, (Poem) activity.getIntent().getSerializableExtra("poem")).get(0);
            // Making the first paragraph unplayable ends reading at once with ai_sound_failure and
            // gives the buttons back.
            ShadowMediaPlayer.addException(DataSource.toDataSource(first.getAbsolutePath()), new IOException("unplayable"));
            activity.findViewById(R.id.btn_ai_read).performClick();
            waitFor(activity, R.string.ai_read);
            assertEquals(activity.getString(R.string.ai_sound_failure), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.btnRecord).isEnabled() && activity.findViewById(R.id.ib_play).isEnabled());
        }
    }

    @Test
    public void aLineRepeatedFromAnEarlierParagraphIsHighlightedWhereItIsRead() throws Exception {
        // The last paragraph repeats a line from the first one, so the highlight must be found
        // inside the paragraph being read and not at the line's first appearance.
        String content = "君不见黄河之水天上来，奔流到海不复回。君不见高堂明镜悲白发，朝如青丝暮成雪。人生得意须尽欢，莫使金樽空对月。天生我材必有用，千金散尽还复来。"
                + "钟鼓馔玉不足贵，但愿长醉不复醒。黄河之水天上来，奔流到海不复回。";
        Poem tang = new Poem("r1", "将进酒", "李白", "唐", "乐府", content, null, "", "bg1");
        Poem extra = new Poem("r2", "将进酒", "李白", "唐", content, "", "bg1", "");
        for (Class<? extends Activity> type : List.of(ContentActivity.class, ContentExtraActivity.class, ContentGradeActivity.class, ContentMoreActivity.class)) {
            boolean isTang = type == ContentActivity.class || type == ContentMoreActivity.class;
            Activity activity = ContentScreensTest.open(type, isTang ? tang : extra);
            cachedSpeech(activity, isTang ? tang : extra);
            activity.findViewById(R.id.btn_ai_read).performClick();
            waitFor(activity, R.string.ai_sound_reading);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // Line breaks are removed before comparing, since the displayed text can have "\n"
            // inserted after commas.
            String second = highlighted(activity).replace("\n", "");
            assertEquals(type.getSimpleName(), "钟鼓馔玉不足贵，但愿长醉不复醒。黄河之水天上来，奔流到海不复回。", second);
        }
    }

    @Test
    public void paragraphsGroupSentencesAfterTheHeading() {
        Poem poem = new DataLoader(0).getList("杜甫").get(3);
        List<String> two = new AISoundUtils().getParagraphs(poem, 2);
        // With two sentences to a paragraph, the heading of title, dynasty and author is prefixed
        // to the first group, so this four-sentence poem splits into two paragraphs; with four it
        // stays one.
        assertEquals(List.of("登高。唐。杜甫。风急天高猿啸哀，渚清沙白鸟飞回。无边落木萧萧下，不尽长江滚滚来。",
                "万里悲秋常作客，百年多病独登台。艰难苦恨繁霜鬓，潦倒新停浊酒杯。"), two);
        assertEquals(1, new AISoundUtils().getParagraphs(poem, 4).size());
    }

    @Test
    public void settingsTestButtonPlaysAtTheChosenSpeed() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView fast = settings.findViewById(R.id.rb_ai_sound_fast);
        // Marked pressed like SettingsTest.press, since the screen stores a choice only when the
        // view is pressed.
        fast.setPressed(true);
        fast.performClick();
        // The fast choice appears as spd=4 in the request URL.
        String url = "https://fanyi.baidu.com/gettts?lan=zh&text=%E7%99%BD%E6%97%A5%E4%BE%9D%E5%B1%B1%E5%B0%BD%EF%BC%8C%E9%BB%84%E6%B2%B3%E5%85%A5%E6%B5%B7%E6%B5%81%E3%80%82&spd=4&source=web";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        settings.findViewById(R.id.btn_ai_test).performClick();
        assertEquals(DataSource.toDataSource(url), shadowOf(settings.mediaPlayer).getDataSource());
        // the stream is prepared off the UI thread, and plays once it is ready
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(settings.mediaPlayer).getState());
        // Idling runs the prepared callback, after which the player is playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.mediaPlayer.isPlaying());
    }
}
