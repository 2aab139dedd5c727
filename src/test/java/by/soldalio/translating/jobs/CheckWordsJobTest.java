/*
 * Runs EX4 end to end on the second week of the list. It learns the lesson page and passes EX1
 * until the EX4 tile shows, then picks answers against the timer, with two losses along the way.
 * It reads the stored value back by an id taken from the tile before the run. Two restarts through
 * the toolbar then check which status is kept: the one from before the run, or NOT_STARTED once
 * the old status is cleared.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** Job 14: EX4 offers three translations against a timer; a wrong pick or the time running out costs the stars. */
@RunWith(RobolectricTestRunner.class)
public class CheckWordsJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void picksAgainstTheTimerAreCountedAndSaved() {
        // Position 1 opens the second week, which openWeek first downloads.
        MainActivity main = ExerciseJourney.openWeek(host, 1);
        ExerciseJourney.openLesson(host, main, 0);
        // learnPage taps rows until a tile shows, and passLearningWords plays EX1 through to its
        // closed star dialog.
        ExerciseJourney.learnPage(host, main);
        ExerciseJourney.passLearningWords(host, main);
        // The id is read from the tile while the lesson page shows, so the row can be reread after
        // the run.
        long valueId = ExerciseJourney.tile(main, LessonContentType.EX4).getModel().getValue().getId();
        ExerciseActivity exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX4);
        ExerciseJourney.passInstructions(host, exercise);
        String screen = AppHost.describe(exercise);
        // The screen text is the failure message, so a mismatch prints what was shown.
        assertTrue(screen, screen.contains("apple") && screen.contains("яблоко") && screen.contains("молоко")
                && screen.contains("хлеб"));

        // A wrong pick for "apple" brings up the lose dialog, which must be closed before the run
        // goes on.
        ExerciseJourney.pickAnswer(host, exercise, "хлеб");
        closeLoseDialog();
        host.advance(1000);
        // The right pick followed by saying the word moves the run on to "milk".
        ExerciseJourney.pickAnswer(host, exercise, "яблоко");
        ExerciseJourney.sayWords(host, exercise, "apple");
        assertTrue(AppHost.describe(exercise).contains("milk"));
        // 4000 ms with no pick is enough for the timer to run out and show the lose dialog again.
        host.advance(4000);
        closeLoseDialog();
        host.advance(1000);
        ExerciseJourney.pickAnswer(host, exercise, "молоко");
        ExerciseJourney.sayWords(host, exercise, "milk");
        ExerciseJourney.pickAnswer(host, exercise, "хлеб");
        ExerciseJourney.sayWords(host, exercise, "bread");

        // Zero stars after the losses, yet the value is stored COMPLETE with four complete words.
        assertEquals(0, ExerciseJourney.closeStarDialog(host, main));
        ExerciseValueDBService values = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        ExerciseValue value = values.readById(valueId);
        assertEquals(ExerciseValue.Status.COMPLETE, value.getStatus());
        assertEquals(4, value.getCompleteWordCount().intValue());

        // Run again and restarted, the exercise goes back to the status it had before this run.
        exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX4);
        ExerciseJourney.passInstructions(host, exercise);
        // Restarting mid-run puts the status back to COMPLETE, the one it had before this run.
        restart(main, exercise);
        assertEquals(ExerciseValue.Status.COMPLETE, values.readById(valueId).getStatus());
        // After the lesson page's restart, which keeps no old status, a restart starts it afresh.
        value = values.readById(valueId);
        // Clearing statusOld and setting NOT_STARTED stands in for what the lesson page's restart
        // leaves behind.
        value.setStatusOld(null);
        value.setStatus(ExerciseValue.Status.NOT_STARTED);
        values.save(value);
        exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX4);
        ExerciseJourney.passInstructions(host, exercise);
        ExerciseJourney.pickAnswer(host, exercise, "яблоко");
        ExerciseJourney.sayWords(host, exercise, "apple");
        restart(main, exercise);
        // With no old status kept, the restart leaves NOT_STARTED even though one word was already
        // answered.
        assertEquals(ExerciseValue.Status.NOT_STARTED, values.readById(valueId).getStatus());
    }

    /** The toolbar's close asks whether to start the exercise again: the user says yes, and the lesson page shows. */
    private void restart(MainActivity main, ExerciseActivity exercise) {
        // The toolbar close opens a confirm dialog, which is read as the latest dialog after a
        // pump.
        exercise.findViewById(R.id.toolbarCloseImageView).performClick();
        host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The lesson page counts as reloaded only once its loadingView is GONE.
        host.waitFor(MainActivity.class, 10000);
        host.pumpUntil("the lesson page reloaded", 10000,
                () -> ExerciseJourney.fragment(main).getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    /** The red dialog that tells of a wrong pick: the user reads it and taps OK. */
    private void closeLoseDialog() {
        // Assumes the latest dialog is the lose dialog, and checks both that it shows and that its
        // title is visible.
        Dialog lose = ShadowDialog.getLatestDialog();
        assertTrue(lose.isShowing());
        assertTrue(lose.findViewById(R.id.txtTitle).isShown());
        lose.findViewById(R.id.btnOk).performClick();
        host.pump();
    }
}
