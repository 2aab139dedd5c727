/*
 * Robolectric tests of the EX5 exercise, driven through the LaterExercises and ExerciseJourney
 * helpers against the AppHost test server. The first test walks every sentence in ENGLISH: it
 * starts the sentence, builds it from parts and says it, and on sentences 0 and 3 it confirms the
 * variant screen. It then checks the star dialog, the stored EX5 value and which tiles are
 * unlocked. The second test stores a resumed progress count of 3, calls longerSecondOrder, and
 * checks that the longer sentence can still be built.
 */
package by.soldalio.translating.jobs;

import static by.soldalio.translating.jobs.LaterExercises.ENGLISH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.fragment.SpeechWordGrammarFragment;
import by.soldalio.translating.fragment.VariantSpeechFragment;
import by.soldalio.translating.fragment.WordsAndGrammarSecondFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 15: EX5 builds each sentence of the group from its parts against the clock, then says it. */
@RunWith(RobolectricTestRunner.class)
public class WordsAndGrammarTimedJobTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own host with a server.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        // The host is stopped after each test so the next test starts from a fresh one.
        host.stop();
    }

    @Test
    public void sentencesBuiltInTimeAndSaidEndWithThreeStarsAndUnlockEx6() {
        // Opens the EX5 exercise of week 0; ex is the screen that every step of the loop acts on.
        ExerciseActivity ex = LaterExercises.open(host, 0, LessonContentType.EX5);
        // Runs one round per expected sentence; after the last round the exercise closes back to
        // MainActivity.
        for (int n = 0; n < ENGLISH.length; n++) {
            assertTrue(ExerciseJourney.fragment(ex) instanceof WordsAndGrammarSecondFragment);
            // "Start" shows the parts before the five seconds of reading are over.
            LaterExercises.view(ex, R.id.btnNext).performClick();
            host.pump();
            // Only the first sentence tries a wrong part, so this check runs once.
            if (n == 0) {
                // A wrong part, once, only sounds: the answer stays empty.
                LaterExercises.build(host, ex, "cat");
                // The empty text shows that the wrong part was not added to the answer.
                assertEquals("", LaterExercises.text(ex, R.id.edtContent));
            }
            LaterExercises.build(host, ex, ENGLISH[n]);
            assertTrue(ExerciseJourney.fragment(ex) instanceof SpeechWordGrammarFragment);
            LaterExercises.say(host, ex, ENGLISH[n]);
            // Sentences 0 and 3 have a second translation, so only they stop on
            // VariantSpeechFragment and need OK before the next sentence.
            if (n == 0 || n == 3) {
                // The sentence has a second translation, which the variant screen shows.
                assertTrue(ExerciseJourney.fragment(ex) instanceof VariantSpeechFragment);
                assertTrue(AppHost.describe(ex).contains(n == 0 ? "I have got a cat" : "Today I read a book"));
                LaterExercises.view(ex, R.id.buttonOk).performClick();
                host.pump();
            }
        }
        MainActivity main = host.find(MainActivity.class);
        // The only miss is the harmless wrong part on sentence 0, so the dialog reports three
        // stars.
        assertEquals(3, ExerciseJourney.closeStarDialog(host, main));

        LessonContent ex5 = LaterExercises.stored(0, LessonContentType.EX5);
        assertEquals(ExerciseValue.Status.THREE_STARS, ex5.getValue().getStatus());
        // completeWordCount holds the number of finished sentences, 4 here.
        assertEquals(4, (int) ex5.getValue().getCompleteWordCount());
        assertTrue(ExerciseJourney.tile(main, LessonContentType.EX6).getModel().getVisible());
        // Only the next exercise unlocks: EX6 is visible and EX7 stays hidden.
        assertFalse(ExerciseJourney.tile(main, LessonContentType.EX7).getModel().getVisible());
    }

    @Test
    public void aSecondOrderLongerThanTheFirstIsBuiltFromItsOwnParts() {
        // Opens week 0 at the lesson holding EX5 without entering the exercise, so its progress
        // can be edited first.
        MainActivity main = LaterExercises.openWeek(host, 0, LessonContentType.EX5);
        LessonContent ex5 = LaterExercises.stored(0, LessonContentType.EX5);
        // The exercise resumes at the last sentence.
        ex5.getValue().setCompleteWordCount(3);
        // Saved before the exercise opens, so the exercise reads the edited count.
        DaoServiceFactory.getInstance().getService(LessonContentDBService.class).save(ex5);
        // Changes the stored data so that the second order of the last sentence is longer than the
        // first.
        LaterExercises.longerSecondOrder();
        ExerciseActivity ex = LaterExercises.open(host, main, 0, LessonContentType.EX5);
        LaterExercises.view(ex, R.id.btnNext).performClick();
        host.pump();
        LaterExercises.build(host, ex, "Today I read a good book");
        // Reaching the speech screen shows that the longer order was accepted.
        assertTrue(ExerciseJourney.fragment(ex) instanceof SpeechWordGrammarFragment);
    }
}
