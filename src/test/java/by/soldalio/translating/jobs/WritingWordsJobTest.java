/*
 * A Robolectric test of EX2, the writing exercise, reached after the learning page and EX1 are
 * passed through ExerciseJourney. It types into the word field and reads the field's background
 * color after each letter. It uses the next-character button as a hint and checks that giving the
 * last letter opens exactly one SpeechWordFragment. The remaining words are written through
 * writeWords, and then the test checks the star dialog, the stored status read by id, and the EX3
 * tile.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.fragment.SpeechWordFragment;
import by.soldalio.translating.fragment.WritingWordsFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 12: EX2 checks each typed letter of the English word, the hint gives the next one, then the word is said. */
@RunWith(RobolectricTestRunner.class)
public class WritingWordsJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void typedWordsAreCheckedLetterByLetterAndEndWithStars() {
        MainActivity main = ExerciseJourney.openWeek(host, 0);
        ExerciseJourney.openLesson(host, main, 0);
        ExerciseJourney.learnPage(host, main);
        ExerciseJourney.passLearningWords(host, main);
        // The value's id is taken before the exercise opens, so the stored status can be read
        // fresh at the end.
        long valueId = ExerciseJourney.tile(main, LessonContentType.EX2).getModel().getValue().getId();
        ExerciseActivity exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX2);
        WritingWordsFragment writing = (WritingWordsFragment) ExerciseJourney.passInstructions(host, exercise);
        assertTrue(AppHost.describe(exercise).contains("кошка"));

        EditText field = writing.getView().findViewById(R.id.word);
        field.append("k");
        // The first letter of "cat" is c, so typing k turns the field's background to the
        // wrong-letter color.
        assertEquals(exercise.getColor(R.color.word_part_wrong), ((ColorDrawable) field.getBackground()).getColor());
        // Advancing the clock a second lets timed work queued by the wrong letter run before the
        // field is cleared.
        host.advance(1000);
        field.setText("");
        field.append("c");
        // c is right, so the background switches to the correct-letter color.
        assertEquals(exercise.getColor(R.color.word_part_correct), ((ColorDrawable) field.getBackground()).getColor());
        // The hint appends the next letter, so "c" becomes "ca".
        writing.getView().findViewById(R.id.buttonNextCharacter).performClick();
        assertEquals("ca", field.getText().toString());
        // The hint that gives the last letter opens the speech step once.
        writing.getView().findViewById(R.id.buttonNextCharacter).performClick();
        // Advancing 200 ms lets the delayed switch to the speech step run.
        host.advance(200);
        assertTrue(ExerciseJourney.fragment(exercise) instanceof SpeechWordFragment);
        // Counting the SpeechWordFragment instances in the manager and finding one shows that the
        // last hint did not add the step twice.
        assertEquals(1, exercise.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SpeechWordFragment).count());
        ExerciseJourney.sayWords(host, exercise, "cat");
        // Once "cat" is said, the next word's translation is shown.
        assertTrue(AppHost.describe(exercise).contains("собака"));
        ExerciseJourney.writeWords(host, exercise, "dog", "book", "house");

        // The wrong k and the hints still leave three stars.
        assertEquals(3, ExerciseJourney.closeStarDialog(host, main));
        ExerciseValue value = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class).readById(valueId);
        assertEquals(ExerciseValue.Status.THREE_STARS, value.getStatus());
        assertTrue(ExerciseJourney.tile(main, LessonContentType.EX3).getModel().getVisible());
    }
}
