package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 21: TimerService adds the time spent on a week's exercises to Week.time until the week is complete. */
@RunWith(RobolectricTestRunner.class)
public class StudyTimerJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void timeSpentOnAnExerciseIsAddedUntilTheUserIsIdle() throws InterruptedException {
        ExerciseJourney.openExercise(host, LessonContentType.EX1);
        long before = time();
        Thread.sleep(500);
        // A touch starts the running timer again: it goes on counting from its first start.
        touch(host.current());
        host.pump();
        Thread.sleep(500);
        // Twenty idle seconds stop the timer, which stores the time spent.
        host.advance(21000);
        assertNull(timer(host.current()));
        long after = time();
        assertTrue(after - before >= 1000);
        // Past the timer's ten-second tick, nothing counts on.
        Thread.sleep(10500);
        host.pump();
        assertEquals(after, time());
    }

    @Test
    public void aTouchRestartsTheIdleCountdown() {
        MainActivity main = ExerciseJourney.openWeek(host, 0);
        host.advance(15000);
        assertNotNull(timer(main));
        touch(main);
        host.advance(15000);
        assertNotNull(timer(main));
        host.advance(6000);
        assertNull(timer(main));
    }

    @Test
    public void aCompleteWeekGetsNoMoreTime() throws InterruptedException {
        MainActivity main = Journey.start(host);
        Journey.download(host, main, 0);
        WeekJourney.allDone();
        // The lesson list counts the week complete; the lesson page then starts the timer again.
        Journey.tapRow(host, (ListView) main.findViewById(R.id.weekListView), 0);
        host.pumpUntil("the lessons", 10000, () -> ExerciseJourney.listOf(main).getCount() > 0);
        ExerciseJourney.openLesson(host, main, 0);
        assertNotNull(timer(main));
        long before = time();
        // Past the timer's ten-second tick, and when it stops, the time stays.
        Thread.sleep(10500);
        host.advance(21000);
        assertNull(timer(main));
        assertEquals(before, time());
    }

    /** A finger on the screen's content. */
    private static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.container).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The running TimerService's intent as the activity keeps it, or null when none runs. */
    private static Object timer(Activity activity) {
        return ReflectionHelpers.getField(activity, "serviceTime");
    }

    private static long time() {
        return DaoServiceFactory.getInstance().getService(WeekDBService.class).readByWeekNumber(5).getTime();
    }
}
