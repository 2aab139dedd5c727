/*
 * Tests the week download button. Offline, it only toasts. Online, DownloadFullService fills the
 * database and external storage, starts the trial and reports each step through one broadcast
 * receiver. A second test drives the main looper task by task to cut the network mid-download,
 * then checks that the retry stores the sentences only once.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.fragment.WeekListFragment;
import by.soldalio.translating.service.DownloadFullService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ImageDBService;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.MediaDBService;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.service.db.SentenceRusDBService;
import by.soldalio.translating.service.db.VocabWordDBService;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.util.Settings;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import start.AppHost;

/** Job 4: a week's download button fetches the whole week into the database and storage. */
@RunWith(RobolectricTestRunner.class)
public class WeekDownloadJobTest {

    /**
     * Each test gets its own host with a server, which tearDown stops.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void downloadFetchesTheWeekAndStartsTheTrial() {
        MainActivity main = Journey.start(host);
        ListView list = main.findViewById(R.id.weekListView);
        // Without a network the button only says so.
        WeekJourney.network(host, false);
        Journey.row(list, 0).findViewById(R.id.downloadButton).performClick();
        // Offline, the tap only raises the network toast.
        assertEquals(main.getString(R.string.error_net), ShadowToast.getTextOfLatestToast());
        WeekJourney.network(host, true);
        // Journey.download returns the stored week, and the test expects LOADING there.
        assertEquals(Week.Status.LOADING, Journey.download(host, main, 0).getStatus());

        DaoServiceFactory db = DaoServiceFactory.getInstance();
        // Week 5 yields two lessons, seven words with seven images and the media with server id
        // 5700.
        assertEquals(2, db.getService(LessonDBService.class).readByWeekNumber(5).size());
        assertEquals(7, db.getService(VocabWordDBService.class).readAll().size());
        assertEquals(7, db.getService(ImageDBService.class).readAll().size());
        assertTrue(db.getService(MediaDBService.class).readByServerId(5700) != null);
        // Each file must exist under TotalClass on external storage and hold data.
        for (String name : new String[]{"img/cat.png", "img/water.png", "audio/word", "audio/phrase"}) {
            assertTrue(name, new File(Environment.getExternalStorageDirectory(), "TotalClass/" + name).length() > 0);
        }
        // The first download starts the trial; the dialog told each step until the end.
        assertEquals(5, host.server.commands().indexOf("set_timeStarted"));
        assertTrue(Settings.getInstance(main).getTimeStart() > System.currentTimeMillis());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is closed but keeps its last message.
        assertFalse(dialog.isShowing());
        assertEquals("The download is complete.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(Journey.row(list, 0).findViewById(R.id.statusTextView).isShown());
        // The service stops itself once the week is in.
        assertFalse(host.isRunning(DownloadFullService.class));

        // A week without sentence exercises has no sentence group: its download ends all the same.
        assertEquals(Week.Status.LOADING, Journey.download(host, main, 1).getStatus());
        assertEquals(1, db.getService(LessonDBService.class).readByWeekNumber(6).size());
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertEquals("The download is complete.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(host.isRunning(DownloadFullService.class));
        // One receiver hears the downloads' progress, however many were started.
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent(WeekListFragment.BROADCAST_ACTION)).size());
    }

    @Test
    public void aNetworkLostBetweenStepsEndsTheDownloadAndItsRetryStoresTheWeekOnce() throws InterruptedException {
        MainActivity main = Journey.start(host);
        Journey.row((ListView) main.findViewById(R.id.weekListView), 0).findViewById(R.id.downloadButton).performClick();
        host.pump();
        // The app's tasks run one by one up to the step that asks for the sentence groups; the
        // network goes once the server has that request, before the app handles its answer.
        DaoServiceFactory db = DaoServiceFactory.getInstance();
        // The looper shadow lets the test run main-thread tasks one at a time.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // When the looper is idle, background work may still post tasks, so the loop sleeps
        // briefly instead of ending.
        while (db.getService(VocabWordGroupDBService.class).readAll().isEmpty()) {
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
        }
        // The request must reach the server before the network goes, so that only the handling of
        // its answer meets the outage.
        while (!host.server.commands().contains("getSentencesGroup")) {
            Thread.sleep(1);
        }
        WeekJourney.network(host, false);
        // The service ends on the lost network, and the week returns to NOT_LOADED.
        host.pumpUntil("the download's end", 10000, () -> !host.isRunning(DownloadFullService.class));
        assertEquals(Week.Status.NOT_LOADED, db.getService(WeekDBService.class).readByWeekNumber(5).getStatus());

        // The error dialog's retry downloads the week again; its sentences are stored once.
        WeekJourney.network(host, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A full retry can take a while, so the wait allows sixty seconds.
        host.pumpUntil("the week downloaded", 60000,
                () -> db.getService(WeekDBService.class).readByWeekNumber(5).getStatus() == Week.Status.LOADING);
        // One group and four Russian sentences mean nothing from the first attempt is stored
        // twice.
        assertEquals(1, db.getService(SentenceGroupDBService.class).readAll().size());
        assertEquals(4, db.getService(SentenceRusDBService.class).readAll().size());
    }
}
