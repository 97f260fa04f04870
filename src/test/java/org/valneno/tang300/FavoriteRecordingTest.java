/*
 * Robolectric tests for recording a poem on its detail screens and for the favourites list that
 * shows, shares, exports and deletes those recordings. Test AMR files are the HEAD bytes followed
 * by plain frame text, so the result of a keep, replace or append can be compared byte for byte. A
 * poem's recording lives in the activity cache directory, named by the MD5 of author plus title
 * with ".amr". Before each test the static language is pinned to 0 and FileProvider's static cache
 * is emptied. The FailingRecorder shadow lets one test make a single MediaRecorder.start() throw.
 */
package org.valneno.tang300;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.valneno.business.AmrMergeTools;
import org.valneno.business.Commons;
import org.valneno.business.DataLoader;
import org.valneno.business.MD5Utils;
import org.valneno.vo.Poem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteRecordingTest {
    /**
     * AMR magic header written at the front of every test file; joined files are expected to carry
     * exactly one copy of it, before all the frames.
     */
    static final byte[] HEAD = "#!AMR\n".getBytes();

    @Before
    public void simplified() {
        // Commons.language is static and outlives a single test, so it is pinned to 0 to match the
        // DataLoader(0) lists these tests read.
        Commons.language = 0;
        freshFileProvider();
    }

    /**
     * FileProvider keeps the roots it found in a static cache, but every test has a cache
     * directory of its own.
     */
    static void freshFileProvider() {
        // An empty map means the next URI lookup builds its roots again from the current context.
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /**
     * Overwrites the file with HEAD plus the frame text's bytes and returns the same File for
     * chaining; frames "one" gives the nine bytes "#!AMR\none".
     */
    static File amr(File file, String frames) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(HEAD);
            out.write(frames.getBytes());
        }
        return file;
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Reaches the favourites screen the way a user does, by clicking tv_favorite on the main
     * screen and building FavoriteActivity from the Intent that click started. Rows are polled up
     * to 100 times, 20 ms apart, idling the main looper each time. If none appear the activity is
     * still returned, so the caller's row-count assertion is what fails.
     */
    static FavoriteActivity favourites() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_favorite).performClick();
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && rows(activity).getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Measuring and laying the list out at 720 by 2000 px makes the RecyclerView create child
     * views for its rows, so getChildCount and getChildAt reflect the adapter. Nulling the item
     * animator stops removed rows from lingering as animating children. Call it again after each
     * change to see the current rows.
     */
    static RecyclerView rows(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        rv.setItemAnimator(null);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        return rv;
    }

    /**
     * Text of view id inside the row's child view; throws if that row has no child or the view is
     * not a TextView.
     */
    static String cell(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * A recorder whose start() can be made to fail; like a real one, it then stays in the error
     * state until it is released.
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * One-shot and static: set by a test before a click and consumed by the next start() on
         * any recorder instance.
         */
        static boolean failNext;
        /**
         * Per instance and sticky: once a start has failed, every later start on the same recorder
         * throws too.
         */
        private boolean failed;

        @Implementation
        protected void start() {
            // OR-ing keeps failed true after the first failure, and clearing failNext makes only
            // one start call trigger it.
            failed |= failNext;
            failNext = false;
            if (failed) throw new IllegalStateException("start failed");
            super.start();
        }
    }

    /**
     * A detail screen as the catalogues open it: Tang poems in ContentActivity and
     * ContentMoreActivity, the other poems in ContentExtraActivity and ContentGradeActivity; each
     * screen has a poem of its own.
     */
    static Activity detail(Class<? extends Activity> type) {
        DataLoader loader = new DataLoader(0);
        boolean tang = type == ContentActivity.class || type == ContentMoreActivity.class;
        // ContentActivity and ContentExtraActivity get item 0 of their list and the other two get
        // item 1. ContentMoreActivity, for example, opens getList().get(1), and
        // ContentGradeActivity opens getExtraList().get(1).
        int index = type == ContentActivity.class || type == ContentExtraActivity.class ? 0 : 1;
        return ContentScreensTest.open(type, tang ? loader.getList().get(index) : loader.getExtraList().get(index));
    }

    /**
     * Resource id the play button's current drawable was created from, which tells ic_media_play
     * apart from ic_media_stop.
     */
    static int icon(Activity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.ib_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recordingAndPlaybackFailuresLeaveEveryDetailScreenUsable() throws Exception {
        // Granted up front so each record click starts a take instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (Class<? extends Activity> type : List.of(ContentActivity.class, ContentExtraActivity.class, ContentGradeActivity.class, ContentMoreActivity.class)) {
            Activity activity = detail(type);
            TextView record = activity.findViewById(R.id.btnRecord);
            String idle = activity.getString(R.string.record_start);

            // a start that fails leaves the button idle, and the next take gets a working recorder
            FailingRecorder.failNext = true;
            record.performClick();
            assertEquals(type.getSimpleName(), idle, record.getText().toString());
            // This second click only succeeds if the screen built a new recorder, because a
            // FailingRecorder that has failed keeps throwing.
            record.performClick();
            assertEquals(activity.getString(R.string.record_stop), record.getText().toString());

            // an error while recording ends the take and gives the buttons back
            MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
            // Calling the registered error listener directly mimics the recorder reporting an
            // error in the middle of a take.
            shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
            assertEquals(type.getSimpleName(), idle, record.getText().toString());
            assertTrue(activity.findViewById(R.id.ib_play).isEnabled() && activity.findViewById(R.id.btn_ai_read).isEnabled());

            // the play icon comes back when a recording ends; a recording that can't be read isn't played
            Poem poem = (Poem) activity.getIntent().getSerializableExtra("poem");
            String recording = amr(new File(activity.getCacheDir(), MD5Utils.toMd5(poem.getAuthor() + poem.getTitle()) + ".amr"), "take").getAbsolutePath();
            // A duration of 1000 ms and a preparation delay of 0 ms, so playback completes once
            // the looper is advanced past 1000 ms, as the 1100 ms idle below does.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1000, 0));
            activity.findViewById(R.id.ib_play).performClick();
            assertEquals(R.drawable.ic_media_stop, icon(activity));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(type.getSimpleName(), R.drawable.ic_media_play, icon(activity));
            // With an exception registered for the same data source, the next play attempt fails
            // while setting the source.
            ShadowMediaPlayer.addException(DataSource.toDataSource(recording), new IOException("unreadable"));
            activity.findViewById(R.id.ib_play).performClick();
            assertEquals("录音文件无法播放", ShadowToast.getTextOfLatestToast());
            assertEquals(type.getSimpleName(), R.drawable.ic_media_play, icon(activity));
        }
    }

    /**
     * Makes one take. It clicks record and checks the label is record_stop, then sleeps 2100 ms of
     * real time so the take passes the 2 s minimum. It writes the given frames into tmp.amr in the
     * cache directory and clicks again to stop.
     */
    private void take(ContentActivity activity, String frames) throws Exception {
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(activity.getString(R.string.record_stop), ((TextView) activity.findViewById(R.id.btnRecord)).getText().toString());
        Thread.sleep(2100);
        amr(new File(activity.getCacheDir(), "tmp.amr"), frames);
        activity.findViewById(R.id.btnRecord).performClick();
    }

    @Test
    public void recordingsAreKeptReplacedAppendedAndPlayed() throws Exception {
        Poem poem = new DataLoader(0).getList().get(0);
        ContentActivity activity = ContentScreensTest.open(ContentActivity.class, poem);
        File recording = new File(activity.getCacheDir(), MD5Utils.toMd5(poem.getAuthor() + poem.getTitle()) + ".amr");

        // without the permission the tap asks for it
        activity.findViewById(R.id.btnRecord).performClick();
        // The first click without RECORD_AUDIO requests it and records nothing.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // a take under 2 s is dropped
        activity.findViewById(R.id.btnRecord).performClick();
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(activity.getString(R.string.record_tip1), ShadowToast.getTextOfLatestToast());
        // The dropped take leaves no recording file behind.
        assertFalse(recording.exists());

        // With no recording yet, the take is saved without a dialog as HEAD plus "one".
        take(activity, "one");
        assertArrayEquals("#!AMR\none".getBytes(), bytes(recording));

        take(activity, "two");
        // With a recording already present, a dialog asks what to do; its neutral button appends,
        // keeping one header, so the file becomes HEAD plus "onetwo".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work the button posted before the bytes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("#!AMR\nonetwo".getBytes(), bytes(recording));

        // The positive button replaces the old recording, leaving HEAD plus "three".
        take(activity, "three");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("#!AMR\nthree".getBytes(), bytes(recording));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.ib_play).performClick();
        // Playing the kept recording switches the play button to its stop icon.
        assertEquals(R.drawable.ic_media_stop, shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.ib_play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouritesListOpenRemoveAndRecordingMenu() throws Exception {
        DataLoader loader = new DataLoader(0);
        // The first poem is favourited through the detail screen's button and the fifth through
        // the loader directly; only the fifth gets a recording file.
        Poem first = loader.getList().get(0), second = loader.getList().get(4);
        ContentActivity detail = ContentScreensTest.open(ContentActivity.class, first);
        detail.findViewById(R.id.tv_favorite).performClick();
        loader.addFavorite(detail, second);
        File recording = amr(new File(detail.getCacheDir(), MD5Utils.toMd5(second.getAuthor() + second.getTitle()) + ".amr"), "take");

        FavoriteActivity activity = favourites();
        RecyclerView rv = rows(activity);
        assertEquals(2, rv.getChildCount());
        // Rows follow the order in which poems were favourited, so row 0 is the first poem,
        // without a recording icon, and row 1 has one.
        assertEquals("《静夜思》", cell(rv, 0, R.id.tv_title));
        assertEquals("李白 五言绝句", cell(rv, 0, R.id.tv_type));
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.iv_record).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.iv_record).getVisibility());

        // leaving a poem that is still a favourite, by the toolbar arrow or by Back, keeps its row
        for (boolean arrow : new boolean[]{true, false}) {
            rv.getChildAt(0).performClick();
            // The list opens the detail screen for a result, and that request's Intent is replayed
            // below with the detail screen's result.
            Intent kept = shadowOf(activity).getNextStartedActivityForResult().intent;
            ContentActivity still = Robolectric.buildActivity(ContentActivity.class, kept).setup().get();
            if (arrow) {
                ((androidx.appcompat.widget.Toolbar) still.findViewById(R.id.toolbar)).getChildAt(0).performClick();
            } else {
                still.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
            }
            // Hands the detail screen's result back to the list as if it had just returned.
            shadowOf(activity).receiveResult(kept, Activity.RESULT_OK, shadowOf(still).getResultIntent());
            rv = rows(activity);
            assertEquals(2, rv.getChildCount());
        }

        // opening a poem, un-favouriting it there and going back removes its row
        rv.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
        content.findViewById(R.id.tv_favorite).performClick();
        content.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(content).getResultIntent());
        rv = rows(activity);
        // Only the fifth poem is left; it is renumbered "1".
        assertEquals(1, rv.getChildCount());
        assertEquals("1", cell(rv, 0, R.id.tv_sum));
        assertEquals("《春望》", cell(rv, 0, R.id.tv_title));

        // the recording menu: share, export, delete
        rv.getChildAt(0).performLongClick();
        // Menu item 4 shares the recording. It is expected to start a chooser that wraps a send
        // Intent whose stream URI comes from the app's FileProvider authority, with read
        // permission granted.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.valneno.tang300.fileprovider", shared.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        rows(activity).getChildAt(0).performLongClick();
        // Item 3 exports: the screen asks for a new document titled author-title, here "杜甫-春望".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("杜甫-春望", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/export.amr");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The registered stream captures what the activity writes to the chosen URI once the
        // result arrives; it must equal the recording's bytes.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, exported);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        assertArrayEquals(bytes(recording), exported.toByteArray());

        rows(activity).getChildAt(0).performLongClick();
        // Item 2 deletes the recording file and hides the row's recording icon, but keeps the
        // favourite.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertFalse(recording.exists());
        assertEquals(View.GONE, rows(activity).getChildAt(0).findViewById(R.id.iv_record).getVisibility());

        rows(activity).getChildAt(0).performLongClick();
        // Item 0 removes the favourite itself, emptying both the list and the stored favourites.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(0, rows(activity).getChildCount());
        assertTrue(loader.getFavoriteList(activity).isEmpty());
    }

    @Test
    public void amrFilesJoinWithOneHeader() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File a = amr(new File(dir, "a.amr"), "A"), b = amr(new File(dir, "b.amr"), "B"), c = amr(new File(dir, "c.amr"), "C");
        File joined = new File(dir, "all.amr");
        new AmrMergeTools().uniteAMRFile(new String[]{a.getPath(), b.getPath(), c.getPath()}, joined.getPath());
        assertArrayEquals("#!AMR\nABC".getBytes(), bytes(joined));
        new AmrMergeTools().merge(a, b);
        assertArrayEquals("#!AMR\nAB".getBytes(), bytes(a));
    }
}
