/*
 * Checks that when the server reports a build version the app treats as newer, launch ends on
 * BlockActivity instead of MainActivity. There, the update button sends the user to the store
 * page.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import by.soldalio.translating.BlockActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 2: a server that asks for a newer build blocks the app. */
@RunWith(RobolectricTestRunner.class)
public class VersionBlockJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newerBuildOnTheServerOpensTheBlockScreen() {
        // This build number on the server is what triggers the block.
        host.server.setBuildVersion(19101811);
        host.launch();
        host.waitFor(BlockActivity.class, 20000).findViewById(R.id.btnUpdate).performClick();
        host.pump();

        // The block stops the app before the main screen or the client-code request.
        assertNull(host.find(MainActivity.class));
        assertFalse(host.server.commands().contains("get_clientCode"));
        // The update button opens the market URI of the app's own package.
        assertEquals("market://details?id=by.soldalio.translating", host.outside.get(host.outside.size() - 1).getDataString());
    }
}
