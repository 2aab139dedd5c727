/*
 * Starts the app online once, then relaunches it with the network off. The stored weeks are
 * expected to show behind a warning and a toast. Connectivity broadcasts then check three cases:
 * while still offline the server gets no new commands, the network's return runs the chain again
 * from get_token and opens a new MainActivity, and a later broadcast starts no new get_token.
 * Server commands are compared by list size and index against the counts taken before each step.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.fragment.WarningFragment;
import by.soldalio.translating.fragment.WeekListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.AppHost;

/** Job 3: offline, the stored weeks open behind a warning; the network's return restarts the chain. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartJobTest {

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
    public void offlineStartShowsStoredWeeksAndTheNetworkReturnReloads() {
        Journey.start(host);
        // This is the number of commands from the online start, and every later check counts from
        // this index.
        int asked = host.server.commands().size();
        WeekJourney.network(host, false);
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 10000);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_loading_first_week)));
        assertTrue(WeekJourney.top(main) instanceof WarningFragment);
        // OK on the warning shows the week list, which still names the first week from what was
        // stored.
        main.findViewById(R.id.okTextView).performClick();
        host.pump();
        assertTrue(WeekJourney.top(main) instanceof WeekListFragment);
        assertTrue(AppHost.describe(main).contains(host.server.weekName(1)));

        // A change that leaves the phone offline restarts nothing.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        // Equal sizes mean the broadcast sent while offline reached the server with no command.
        assertEquals(asked, host.server.commands().size());
        WeekJourney.network(host, true);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test waits for a get_clientCode after the earlier commands, and then checks that the
        // first new command was get_token.
        host.pumpUntil("the chain", 20000, () -> host.server.commands().lastIndexOf("get_clientCode") > asked);
        assertEquals("get_token", host.server.commands().get(asked));
        assertNotSame(main, host.waitFor(MainActivity.class, 10000));

        // Once the chain has run online, a later network change restarts nothing.
        int restarted = host.server.commands().lastIndexOf("get_token");
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With nothing to wait for, the loop pumps for two real seconds before checking that no
        // new get_token arrived.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            host.pump();
        }
        assertEquals(restarted, host.server.commands().lastIndexOf("get_token"));
    }
}
