/*
 * Robolectric tests of choosing a work mode when a lesson is tapped. openSecondWeek downloads both
 * weeks and taps the second week's first lesson, which brings up WorkModeActivity; chooseMode then
 * picks a mode and confirms it. In transport mode the second week first runs
 * CheckWordsPreviousWeekFragment, which pick answers from a fixed word-to-translation map. After
 * three right answers the lesson page opens with EX1 locked. The other tests leave the check with
 * the back button, and tap a lesson with no active network, in which case the mode comes back as
 * transport and the lesson page opens without the mode screen being driven.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.WorkModeActivity;
import by.soldalio.translating.fragment.CheckWordsPreviousWeekFragment;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.fragment.LessonListFragment;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.WorkMode;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.AppHost;

/** Job 19: a lesson's entry opens the work mode; the second week first checks words, then the lesson follows. */
@RunWith(RobolectricTestRunner.class)
public class WorkModeJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void transportModeChecksWordsThenOpensTheLessonWithTheMicrophoneLocked() {
        MainActivity main = openSecondWeek();
        WorkModeActivity mode = chooseMode(R.id.btnTransport);
        assertTrue(ExerciseJourney.fragment(mode) instanceof CheckWordsPreviousWeekFragment);

        // A wrong pick shows a dialog titled with the variant_incorrect string, which is closed
        // with OK before the next pick.
        pick(mode, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.txtTitle);
        assertEquals(main.getString(R.string.variant_incorrect), title.getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        // Three right answers end the check and hand control back to MainActivity.
        for (int i = 0; i < 3; i++) {
            pick(mode, true);
        }
        host.waitFor(MainActivity.class, 10000);
        // The label names what is being waited for in the failure message; the page being waited
        // for is the LessonListFragment.
        host.pumpUntil("the lesson page (2046)", 10000, () -> ExerciseJourney.fragment(main) instanceof LessonListFragment);
        ExerciseJourney.learnPage(host, main);
        // The chosen mode is read back through Cache's static getter.
        assertEquals(WorkMode.TRANSPORT, Cache.getWorkMode());
        // The microphone exercise is locked: a tap only tells why.
        ExerciseJourney.tile(main, LessonContentType.EX1).performClick();
        // Pumping runs the queued work, so the toast exists before its text is read.
        host.pump();
        assertEquals(main.getString(R.string.work_mode_error), ShadowToast.getTextOfLatestToast());
        // No exercise screen opened: the tap left MainActivity in front.
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void closingTheWordCheckKeepsTheLessonList() {
        MainActivity main = openSecondWeek();
        WorkModeActivity mode = chooseMode(R.id.btnNormal);
        // Leaves the mode screen through its toolbar back button while the check is still running.
        mode.findViewById(R.id.toolbarBackImageView).performClick();
        host.waitFor(MainActivity.class, 10000);
        // Back on MainActivity, the lesson fragment is still on top.
        assertTrue(ExerciseJourney.fragment(main) instanceof LessonFragment);
    }

    @Test
    public void withoutNetworkTransportIsForcedAndTheLessonOpens() {
        MainActivity main = ExerciseJourney.openWeek(host, 0);
        // A null active network means no connection; the network is cut only after the week opens,
        // so only the lesson tap sees it.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Journey.tapRow(host, ExerciseJourney.listOf(main), 0);
        // No mode screen is driven here; the test only waits for the lesson page to follow the
        // tap.
        host.pumpUntil("the lesson page (2046)", 10000, () -> ExerciseJourney.fragment(main) instanceof LessonListFragment);
        assertEquals(WorkMode.TRANSPORT, Cache.getWorkMode());
        // The result names the lesson that was tapped.
        WorkModeActivity mode = Robolectric.buildActivity(WorkModeActivity.class, new Intent().putExtra("lesson_id", 101L)).setup().get();
        // The result intent carries back the same lesson_id it was given; 0 is the default if the
        // extra is missing.
        assertEquals(101L, shadowOf(mode).getResultIntent().getLongExtra("lesson_id", 0));
    }

    /** Both weeks downloaded, the second week's lessons listed and its lesson tapped. */
    private MainActivity openSecondWeek() {
        MainActivity main = Journey.start(host);
        // Both weeks are downloaded so that the second week has a previous week whose words can be
        // checked.
        Journey.download(host, main, 0);
        Journey.download(host, main, 1);
        Journey.tapRow(host, (ListView) main.findViewById(R.id.weekListView), 1);
        // Waits until the lesson list is both on top and filled, since an empty list has no row 0
        // to tap.
        host.pumpUntil("the lessons", 10000, () -> ExerciseJourney.fragment(main) instanceof LessonFragment
                && ExerciseJourney.listOf(main).getCount() > 0);
        Journey.tapRow(host, ExerciseJourney.listOf(main), 0);
        return main;
    }

    /**
     * label is the id of a mode button; okTextView confirms the choice, and the pump lets the next
     * fragment appear.
     */
    private WorkModeActivity chooseMode(int label) {
        WorkModeActivity mode = host.waitFor(WorkModeActivity.class, 10000);
        mode.findViewById(label).performClick();
        mode.findViewById(R.id.okTextView).performClick();
        host.pump();
        return mode;
    }

    /** Taps the right or a wrong translation of the shown word of the second week. */
    private void pick(WorkModeActivity mode, boolean right) {
        // Maps each English word the second week shows to its right Russian translation.
        Map<String, String> words = new HashMap<>();
        words.put("apple", "яблоко");
        words.put("milk", "молоко");
        words.put("bread", "хлеб");
        String answer = words.get(((TextView) mode.findViewById(R.id.txtContainer)).getText().toString());
        for (int id : new int[]{R.id.txtAnswerFirst, R.id.txtAnswerSecond, R.id.txtAnswerThird}) {
            TextView view = mode.findViewById(id);
            // Clicks the first of the three answer views whose match with the answer equals right:
            // the right one for true, the first wrong one for false. If no view qualifies, nothing
            // is clicked.
            if (answer.contentEquals(view.getText()) == right) {
                view.performClick();
                host.pump();
                return;
            }
        }
    }
}
