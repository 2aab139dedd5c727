package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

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
        MainActivity main = ExerciseJourney.openWeek(host, 1);
        ExerciseJourney.openLesson(host, main, 0);
        ExerciseJourney.learnPage(host, main);
        ExerciseJourney.passLearningWords(host, main);
        long valueId = ExerciseJourney.tile(main, LessonContentType.EX4).getModel().getValue().getId();
        ExerciseActivity exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX4);
        ExerciseJourney.passInstructions(host, exercise);
        String screen = AppHost.describe(exercise);
        assertTrue(screen, screen.contains("apple") && screen.contains("яблоко") && screen.contains("молоко")
                && screen.contains("хлеб"));

        ExerciseJourney.pickAnswer(host, exercise, "хлеб");
        closeLoseDialog();
        host.advance(1000);
        ExerciseJourney.pickAnswer(host, exercise, "яблоко");
        ExerciseJourney.sayWords(host, exercise, "apple");
        assertTrue(AppHost.describe(exercise).contains("milk"));
        host.advance(4000);
        closeLoseDialog();
        host.advance(1000);
        ExerciseJourney.pickAnswer(host, exercise, "молоко");
        ExerciseJourney.sayWords(host, exercise, "milk");
        ExerciseJourney.pickAnswer(host, exercise, "хлеб");
        ExerciseJourney.sayWords(host, exercise, "bread");

        assertEquals(0, ExerciseJourney.closeStarDialog(host, main));
        ExerciseValue value = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class).readById(valueId);
        assertEquals(ExerciseValue.Status.COMPLETE, value.getStatus());
        assertEquals(4, value.getCompleteWordCount().intValue());
    }

    /** The red dialog that tells of a wrong pick: the user reads it and taps OK. */
    private void closeLoseDialog() {
        Dialog lose = ShadowDialog.getLatestDialog();
        assertTrue(lose.isShowing());
        assertTrue(lose.findViewById(R.id.txtTitle).isShown());
        lose.findViewById(R.id.btnOk).performClick();
        host.pump();
    }
}
