/*
 * Checks a week's lesson list from a fresh start. A row that is not downloaded does not open,
 * while the downloaded row at position 0 lists three rows, shows a toast about the free period and
 * warns on locked lessons. Its menu then deletes the week. The checks on the stored data use week
 * number 5 for that row. The second test removes the week's lessons after download and expects an
 * empty list.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.fragment.WeekListFragment;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.WeekDBService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.AppHost;

/** Job 9: a downloaded week lists its lessons, later ones locked, and a total-recall row; the menu deletes it. */
@RunWith(RobolectricTestRunner.class)
public class LessonsOfWeekJobTest {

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
    public void weekListsItsLessonsLockedInOrderAndTheMenuDeletesIt() {
        MainActivity main = Journey.start(host);
        ListView weeks = main.findViewById(R.id.weekListView);
        // A week not downloaded does not open.
        Journey.tapRow(host, weeks, 1);
        assertTrue(WeekJourney.top(main) instanceof WeekListFragment);
        Journey.download(host, main, 0);
        Journey.tapRow(host, weeks, 0);
        ListView lessons = WeekJourney.top(main).getView().findViewById(R.id.listView);
        // Three rows are expected, and one of them names "Lesson 2" with the total-recall string.
        host.pumpUntil("the lessons", 10000, () -> lessons.getCount() == 3);
        assertTrue(AppHost.describe(main).contains("Lesson 2, " + main.getString(R.string.total_recal)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("бесплатного периода"));

        // Each locked row shows a warning toast that names the lesson before it, "Lesson 1" for
        // row 1 and "Lesson 2" for row 2, and the page stays on LessonFragment.
        Journey.tapRow(host, lessons, 1);
        assertEquals(main.getString(R.string.warning_lesson, "Lesson 1"), ShadowToast.getTextOfLatestToast());
        Journey.tapRow(host, lessons, 2);
        assertEquals(main.getString(R.string.warning_lesson, "Lesson 2"), ShadowToast.getTextOfLatestToast());
        assertTrue(WeekJourney.top(main) instanceof LessonFragment);

        // Here the menu deletes the week and goes back to the week list.
        WeekJourney.menu(host, main);
        host.pumpUntil("the week list", 10000, () -> WeekJourney.top(main) instanceof WeekListFragment);
        DaoServiceFactory db = DaoServiceFactory.getInstance();
        // After the delete, week 5 reads as NOT_LOADED and has no lessons stored.
        assertEquals(Week.Status.NOT_LOADED, db.getService(WeekDBService.class).readByWeekNumber(5).getStatus());
        assertTrue(db.getService(LessonDBService.class).readByWeekNumber(5).isEmpty());
    }

    @Test
    public void aWeekWithNoLessonsStoredListsNone() {
        MainActivity main = Journey.start(host);
        Journey.download(host, main, 0);
        // Only the lessons are removed, so the week row still opens as downloaded but has nothing
        // to list.
        DaoServiceFactory.getInstance().getService(LessonDBService.class).removeWeek(5);
        Journey.tapRow(host, main.findViewById(R.id.weekListView), 0);
        View page = WeekJourney.top(main).getView();
        // The test waits for loading to finish rather than for a count, because the count is 0
        // both before and after the load.
        host.pumpUntil("the list loaded", 10000, () -> page.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) page.findViewById(R.id.listView)).getCount());
    }
}
