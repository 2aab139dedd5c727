/*
 * Checks that EX8 asks again for a stored sentence and a stored word and clears them once both are
 * said. Through LaterExercises, every exercise before EX8 in lessons 0 and 1 is stored as done.
 * Two NotCompleteExercise rows are then saved under the first lesson's EX8 value, the sentence
 * first and then the word. Next the test opens lesson 1's EX8 through its tile, misses once on the
 * sentence, and says the rest. At the end the rows are expected to be gone and the EX8 tile to be
 * absent.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.fragment.NotCompliteFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.service.db.SentenceRusDBService;
import by.soldalio.translating.service.db.VocabWordDBService;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 18: EX8, on the week's last lesson, asks again for what earlier exercises left not complete. */
@RunWith(RobolectricTestRunner.class)
public class NotCompleteReviewJobTest {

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
    public void missedSentenceAndWordAreSaidAgainAndLeaveTheReview() {
        // Both calls to passBefore stop before EX8, so lessons 0 and 1 are stored done up to it
        // while EX8 itself is left untouched.
        MainActivity main = LaterExercises.openWeek(host, 1, LessonContentType.EX8);
        // The first lesson's speech screens gave up on a sentence and a word, and stored them as
        // SpeechBaseFragment.saveNotComplite does.
        DaoServiceFactory db = DaoServiceFactory.getInstance();
        LessonContent ex8 = LaterExercises.ex8();
        NotCompleteExerciseDBService notComplete = db.getService(NotCompleteExerciseDBService.class);
        NotCompleteExercise sentence = new NotCompleteExercise();
        sentence.setSentenceRus(db.getService(SentenceRusDBService.class).readByGroupId(31L).get(0));
        sentence.setExerciseValueId(ex8.getValue().getId());
        notComplete.save(sentence);
        NotCompleteExercise word = new NotCompleteExercise();
        // A word written with its article marker, as the words' English may be: the marker is not said.
        VocabWord dog = db.getService(VocabWordDBService.class).readByServerIdsLong(Collections.singletonList(12L)).get(12L);
        dog.setEnglish("(a) dog");
        db.getService(VocabWordDBService.class).save(dog);
        word.setVocabWord(dog);
        word.setExerciseValueId(ex8.getValue().getId());
        notComplete.save(word);

        // Lesson 1 is opened and its EX8 tile tapped, even though the rows above were filed under
        // the EX8 value of lesson 0.
        ExerciseActivity ex = LaterExercises.open(host, main, 1, LessonContentType.EX8);
        assertTrue(ExerciseJourney.fragment(ex) instanceof NotCompliteFragment);
        // There are two items, and the sentence comes first, in the order the rows were saved.
        assertEquals("1 из 2", LaterExercises.text(ex, R.id.wordPosition));
        assertEquals("I have a cat", LaterExercises.text(ex, R.id.wordToSay));
        // A miss keeps the sentence, showing only the word still to say.
        LaterExercises.say(host, ex, "I have a dog");
        assertEquals("cat", LaterExercises.text(ex, R.id.wordToSay));
        LaterExercises.say(host, ex, "cat");
        assertEquals("2 из 2", LaterExercises.text(ex, R.id.wordPosition));
        assertEquals("dog", LaterExercises.text(ex, R.id.wordToSay));
        // The word is said without "(a)", and it still counts as right.
        LaterExercises.say(host, ex, "dog");

        assertEquals(3, ExerciseJourney.closeStarDialog(host, main));
        // Both rows are gone once each has been said right.
        assertTrue(notComplete.readByExerciseValueId(ex8.getValue().getId()).isEmpty());
        // tile returns null, so no EX8 tile is shown after the review.
        assertNull(ExerciseJourney.tile(main, LessonContentType.EX8));
    }
}
