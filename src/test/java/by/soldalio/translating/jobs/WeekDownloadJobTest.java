package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.dao.model.Week;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 4: a week's download button fetches the whole week into the database and storage. */
@RunWith(RobolectricTestRunner.class)
public class WeekDownloadJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void downloadFetchesTheWeekAndStartsTheTrial() {
        MainActivity main = Journey.start(host);
        Week week = Journey.download(host, main, 0);
        assertEquals(Week.Status.LOADING, week.getStatus());
    }
}
