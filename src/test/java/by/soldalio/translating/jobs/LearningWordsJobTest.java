/*
 * Drives the first lesson's EX1 from the week screen through four words and checks what is stored
 * when it ends. Each word is first asserted on screen and then answered through the host's speech
 * stubs. "cat" misses once on a wrong word, "dog" misses on a recognizer error and then on three
 * wrong words, and "book" and "house" are said right the first time. Once the star dialog closes,
 * the test rereads the exercise value, the EX1 and EX2 tiles, and the rows kept for the first
 * lesson's EX8.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.view.View;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.fragment.LearningWordsFragment;
import by.soldalio.translating.fragment.SpeechWordFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 11: EX1 shows each word of the group and judges it spoken; a miss opens SpeechWordFragment. */
@RunWith(RobolectricTestRunner.class)
public class LearningWordsJobTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own host with its
     * own server.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        // Runs after the test whether it passes or fails.
        host.stop();
    }

    @Test
    public void sayingEachWordEndsWithThreeStarsAndUnlocksTheNextTile() {
        MainActivity main = ExerciseJourney.openWeek(host, 0);
        ExerciseJourney.openLesson(host, main, 0);
        ExerciseJourney.learnPage(host, main);
        // EX2 is still locked before EX1 is done, which the end of the test checks again.
        assertFalse(ExerciseJourney.tile(main, LessonContentType.EX2).getModel().getVisible());
        // The value's id is taken before the exercise starts so the stored ExerciseValue can be
        // read back by id once the activity has finished.
        long valueId = ExerciseJourney.tile(main, LessonContentType.EX1).getModel().getValue().getId();
        ExerciseActivity exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX1);
        ExerciseJourney.passInstructions(host, exercise);

        // The words are listed in the order the exercise is expected to show them, because each
        // pass asserts that the screen names its word.
        for (String word : new String[]{"cat", "dog", "book", "house"}) {
            Fragment shown = ExerciseJourney.fragment(exercise);
            assertTrue(shown instanceof LearningWordsFragment);
            assertTrue(AppHost.describe(exercise).contains(word));
            ExerciseJourney.press(host, shown.getView().findViewById(R.id.imgMic));
            if (word.equals("cat") || word.equals("dog")) {
                // A wrong word, or speech the recognizer cannot match, leads to SpeechWordFragment to try again.
                if (word.equals("cat")) {
                    host.say("hat");
                } else {
                    // The error is sent in place of a recognized phrase, and the clock then moves
                    // one second before the retry screen is checked.
                    host.sayError(SpeechRecognizer.ERROR_NO_MATCH);
                    host.advance(1000);
                }
                Fragment again = ExerciseJourney.fragment(exercise);
                assertTrue(again instanceof SpeechWordFragment);
                ExerciseJourney.press(host, again.getView().findViewById(R.id.imgMic));
            }
            // Missed three more times (four in all), "dog" is given up and left for the lesson's EX8 review.
            for (int miss = 1; word.equals("dog") && miss < 3; miss++) {
                host.say("hat");
                host.advance(1000);
                ExerciseJourney.press(host, ExerciseJourney.fragment(exercise).getView().findViewById(R.id.imgMic));
            }
            // For "dog" this is the fourth miss (error, hat, hat, hat), after which the next pass
            // expects "book". For every other word it is the correct answer.
            host.say(word.equals("dog") ? "hat" : word);
            host.advance(1000);
        }

        // Three stars are expected even though "dog" was given up.
        assertEquals(3, ExerciseJourney.closeStarDialog(host, main));
        ExerciseValue value = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class).readById(valueId);
        assertEquals(ExerciseValue.Status.THREE_STARS, value.getStatus());
        // The count is 4, so the given-up word counts as complete alongside the three words said
        // right.
        assertEquals(4, value.getCompleteWordCount().intValue());
        assertEquals(View.VISIBLE, ExerciseJourney.tile(main, LessonContentType.EX1).findViewById(R.id.btnContentGreen).getVisibility());
        assertTrue(ExerciseJourney.tile(main, LessonContentType.EX2).getModel().getVisible());
        // The review rows are filed under the value id of the first lesson's EX8, which
        // LaterExercises.ex8 reads from the database.
        List<NotCompleteExercise> review = DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class)
                .readByExerciseValueId(LaterExercises.ex8().getValue().getId());
        // Only the first stored row is checked, and it must be the given-up word.
        assertEquals("dog", review.get(0).getVocabWord().getEnglish());
    }
}
