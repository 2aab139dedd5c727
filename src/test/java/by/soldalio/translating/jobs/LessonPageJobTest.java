/*
 * Walks the first lesson's page from a fresh start: the week is downloaded and opened, the first
 * lesson is tapped, and the work-mode screen is confirmed. The page has six rows: theory at 0,
 * four words at 1 to 4, and the exercise tiles at 5. The test taps the words in order to unlock
 * each next row, opens a word picture whose title plays audio through VoiceService, and forces a
 * short layout to tap a scrolled row. It then restarts the page from the menu and backs out to the
 * lesson list.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.WorkModeActivity;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.fragment.LessonListFragment;
import by.soldalio.translating.service.VoiceService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 10: a lesson's page shows theory, words with pictures and exercise tiles, unlocked in order. */
@RunWith(RobolectricTestRunner.class)
public class LessonPageJobTest {

    /**
     * Each test method gets a new host with its own server.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        // Runs after the test, pass or fail.
        host.stop();
    }

    @Test
    public void lessonPageUnlocksInOrderShowsPicturesAndRestarts() {
        MainActivity main = Journey.start(host);
        Journey.download(host, main, 0);
        Journey.tapRow(host, main.findViewById(R.id.weekListView), 0);
        ListView lessons = WeekJourney.top(main).getView().findViewById(R.id.listView);
        host.pumpUntil("the lessons", 10000, () -> lessons.getCount() > 0);
        Journey.tapRow(host, lessons, 0);
        // Tapping a lesson first shows the work-mode screen, and its OK has to be tapped before
        // the lesson page opens.
        host.waitFor(WorkModeActivity.class, 10000).findViewById(R.id.okTextView).performClick();
        host.pumpUntil("the lesson page", 10000, () -> WeekJourney.top(main) instanceof LessonListFragment);
        ListView page = WeekJourney.top(main).getView().findViewById(R.id.listView);
        // Six rows are expected: theory at 0, the four words at 1 to 4, and the tile row at 5.
        host.pumpUntil("the rows", 10000, () -> page.getCount() == 6);

        assertEquals("В этом уроке: to have и артикль a.", text(Journey.row(page, 0), R.id.title));
        // Row 2, the second word, stays locked until row 1 has been tapped.
        assertTrue(locked(Journey.row(page, 2)));
        // A tap on a locked word unlocks nothing.
        Journey.row(page, 2).findViewById(R.id.title).performClick();
        host.pump();
        assertTrue(locked(Journey.row(page, 2)));
        // Tapping word row n unlocks row n + 1, so word 4 unlocks row 5, the tiles. The lambda
        // reads next, not word, because it can only capture an effectively final local.
        for (int word = 1; word <= 4; word++) {
            Journey.row(page, word).findViewById(R.id.title).performClick();
            int next = word + 1;
            host.pumpUntil("the next row", 10000, () -> !locked(Journey.row(page, next)));
        }
        ViewGroup tiles = Journey.row(page, 5).findViewById(R.id.edtContent);
        // After all four words are read there are seven tiles, and only the first is unlocked.
        assertEquals(7, tiles.getChildCount());
        assertFalse(locked(tiles.getChildAt(0)));
        assertTrue(locked(tiles.getChildAt(1)));

        // The word's picture opens the overlay, whose title plays the word.
        Journey.row(page, 1).findViewById(R.id.imgMain).performClick();
        host.pump();
        View overlay = main.findViewById(R.id.rlImage);
        assertEquals("cat [kæt] - кошка", text(overlay, R.id.txtTitle));
        overlay.findViewById(R.id.txtTitle).performClick();
        // VoiceService's player is a private field, so it is read by reflection to check its data
        // source and that it is playing.
        MediaPlayer player = ReflectionHelpers.getField(VoiceService.getInstance(), "mediaPlayer");
        File word = new File(Environment.getExternalStorageDirectory(), "TotalClass/audio/word");
        assertEquals(DataSource.toDataSource(word.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Back closes the overlay instead of leaving the page.
        host.back();
        assertEquals(View.GONE, overlay.getVisibility());

        // On a short screen the user scrolls to the third word and taps it: the page keeps that place.
        page.setSelection(3);
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 480, 200);
        page.getChildAt(0).findViewById(R.id.title).performClick();
        View loading = WeekJourney.top(main).getView().findViewById(R.id.loadingView);
        // Completion is judged by the loading view becoming GONE again.
        host.pumpUntil("the page reloaded", 10000, () -> loading.getVisibility() == View.GONE);

        // The menu restarts the page; the user leaves it at once.
        WeekJourney.menu(host, main);
        // The menu opens a confirm dialog, and its OK starts the restart.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // A restart locks the words again, so row 2 showing locked marks the restart as done.
        host.pumpUntil("the page restarted", 10000, () -> locked(Journey.row(page, 2)));
        host.back();
        // The clock is moved 200 ms after back, before the top fragment is checked.
        host.advance(200);
        assertTrue(WeekJourney.top(main) instanceof LessonFragment);
    }

    /**
     * A row counts as locked while its shadowWar cover is VISIBLE.
     */
    private static boolean locked(View row) {
        return row.findViewById(R.id.shadowWar).getVisibility() == View.VISIBLE;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
