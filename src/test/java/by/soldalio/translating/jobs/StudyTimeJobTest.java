/*
 * A Russian-locale Robolectric test of the request-exercise button on the main screen. Before any
 * week is downloaded, the button only shows an error toast. After a download and recorded study,
 * it opens TimeActivity. The test then checks the figures that screen shows, the share the VK
 * button sends outside the app, and the status line the read button leaves on the week list.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.TimeActivity;

import com.octo.android.robospice.SpiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 6: the time button shows the time studied, its worth and the themes done, and shares them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class StudyTimeJobTest {

    /**
     * Each test gets its own host with a server, which tearDown stops.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        // Stopping here keeps the server and app state of one test out of the next.
        host.stop();
    }

    @Test
    public void timeScreenShowsTheStudyAndSharesIt() {
        MainActivity main = Journey.start(host);
        // Before any download there is nothing to show.
        main.findViewById(R.id.requestExerciseButton).performClick();
        // The toast is the only result here; no time screen is awaited before the download.
        assertEquals(main.getString(R.string.week_time_error), ShadowToast.getTextOfLatestToast());
        Journey.download(host, main, 0);
        WeekJourney.studied(5, 90);
        main.findViewById(R.id.requestExerciseButton).performClick();
        TimeActivity time = host.waitFor(TimeActivity.class, 10000);
        ViewGroup themes = time.findViewById(R.id.llMain);
        // The themes fill in after the screen opens, so the test pumps until children appear, for
        // at most ten seconds.
        host.pumpUntil("the themes", 10000, () -> themes.getChildCount() > 0);

        // The Russian qualifier in @Config chooses these strings.
        assertEquals("Вы занимались 1 час 30 минут", text(time, R.id.txtTitle));
        assertTrue(text(time, R.id.txtRus).startsWith("1050 рублей (700 руб./час)"));
        assertTrue(text(time, R.id.txtEn).startsWith("1800 рублей (1200 руб./час)"));
        assertEquals("120", text(time, R.id.txtCount));
        assertEquals(3, themes.getChildCount());

        time.findViewById(R.id.btnVk).performClick();
        // The VK button first fetches the user's code from the server, and the share follows it.
        host.pumpUntil("the user's code", 10000, () -> "100001".equals(text(time, R.id.txtCode)));
        // A second of clock lets the delayed share start; the last outside intent wraps the
        // ACTION_SEND in EXTRA_INTENT.
        host.advance(1000);
        Intent send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        time.findViewById(R.id.btnRead).performClick();
        host.waitFor(MainActivity.class, 10000);
        View row = Journey.row(main.findViewById(R.id.weekListView), 0);
        // The week's row now reports full completion together with the same studied time.
        assertEquals("Выполнено 100% за 1 час 30 минут", ((TextView) row.findViewById(R.id.statusTextView)).getText().toString());
        // The closed screen no longer holds the request service.
        assertFalse(((SpiceManager) ReflectionHelpers.getField(time, "mSpiceManager")).isStarted());
    }

    /**
     * Reads the text of a TextView on the time screen by its id.
     */
    private static String text(TimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
