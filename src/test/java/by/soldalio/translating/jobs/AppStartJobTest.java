/*
 * Drives a whole app start against the test server through AppHost. The splash is launched and the
 * main activity is pumped until it shows the first week's name. The test then checks the server's
 * command log, the stored weeks, the fragment in the container, the splash's request manager and
 * the Retrofit log. A second test seeds an exception word into the store before the start and
 * counts the stored words afterwards.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExceptionWord;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.fragment.WeekListFragment;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExceptionWordDbServices;
import by.soldalio.translating.service.db.WeekDBService;

import java.util.Arrays;
import java.util.List;

import com.octo.android.robospice.SpiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 1: the start fetches its chain from the server, stores the weeks and lists them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host and server, and
     * tearDown stops that host.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startFetchesTheChainStoresTheWeeksAndListsThem() {
        Activity splash = host.launch();
        // Waits up to 60000 ms, and MainActivity must exist before its description is read for the
        // first week's name.
        host.pumpUntil("the week list", 60000, () -> host.find(MainActivity.class) != null
                && AppHost.describe(host.find(MainActivity.class)).contains(host.server.weekName(0)));
        MainActivity main = host.find(MainActivity.class);

        // List equality fixes both the set of commands and their order: any extra, missing or
        // reordered request fails.
        assertEquals(Arrays.asList("get_token", "getLessons", "payment_status", "exceptionListRecognition",
                "get_clientCode"), host.server.commands());
        List<Week> weeks = DaoServiceFactory.getInstance().getService(WeekDBService.class).readAll();
        assertEquals(2, weeks.size());
        assertEquals(host.server.weekName(1), weeks.get(1).getName());
        // After the start, the first week is stored with status NOT_LOADED.
        assertEquals(Week.Status.NOT_LOADED, weeks.get(0).getStatus());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WeekListFragment);
        assertTrue(AppHost.describe(main).contains(host.server.weekName(1)));
        // The finished splash no longer holds the request service.
        assertFalse(((SpiceManager) ReflectionHelpers.getField(splash, "mSpiceManager")).isStarted());
        // No request or answer, with its token, goes to the device's log.
        assertTrue(ShadowLog.getLogsForTag("Retrofit").isEmpty());
    }

    @Test
    public void aNewerExceptionWordListReplacesTheStoredWords() {
        // A word that an earlier start stored from an older list of the server.
        ExceptionWordDbServices words = DaoServiceFactory.getInstance().getService(ExceptionWordDbServices.class);
        // Saved before the start runs, so the start's handling of the server's list meets a word
        // that is already stored.
        words.save(new ExceptionWord(null, 1L, "mr"));
        host.startToWeekList();

        // Only the count is checked: the start must leave exactly three words in the store.
        assertEquals(3, words.readAll().size());
    }
}
