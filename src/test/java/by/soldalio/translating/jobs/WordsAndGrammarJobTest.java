package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.fragment.CorrectListenFragment;
import by.soldalio.translating.fragment.SpeechWordGrammarFragment;
import by.soldalio.translating.fragment.VariantSpeechFragment;
import by.soldalio.translating.fragment.WordsAndGrammarFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 13: EX3 builds each sentence from the grid's parts, then the user says it; misses cost stars. */
@RunWith(RobolectricTestRunner.class)
public class WordsAndGrammarJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void builtAndSpokenSentencesEndWithStarsForTheMisses() {
        MainActivity main = ExerciseJourney.openWeek(host, 0);
        ExerciseJourney.openLesson(host, main, 0);
        ExerciseJourney.learnPage(host, main);
        ExerciseJourney.passLearningWords(host, main);
        ExerciseJourney.passWritingWords(host, main);
        long valueId = ExerciseJourney.tile(main, LessonContentType.EX3).getModel().getValue().getId();
        ExerciseActivity exercise = ExerciseJourney.tapTile(host, main, LessonContentType.EX3);
        ExerciseJourney.passInstructions(host, exercise);
        assertTrue(AppHost.describe(exercise).contains("У меня есть кошка"));

        ExerciseValueDBService values = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        // A wrong article costs nothing; a wrong word costs a star; the article before a right word is put in itself.
        ExerciseJourney.tapParts(host, exercise, "a", "cat");
        assertTrue(ExerciseJourney.fragment(exercise) instanceof WordsAndGrammarFragment);
        ExerciseJourney.tapParts(host, exercise, "I", "have", "cat");
        assertTrue(AppHost.describe(exercise).contains("I have a cat"));
        speak(exercise, "I have a cat");
        // The sentence has two translations, which the variant screen shows.
        assertTrue(AppHost.describe(exercise).contains("I have got a cat"));
        ExerciseJourney.fragment(exercise).getView().findViewById(R.id.buttonOk).performClick();
        host.pump();
        assertEquals(ExerciseValue.Status.TWO_STARS, values.readById(valueId).getStatus());
        // A second wrong word shows the right sentence in CorrectListenFragment for three seconds.
        ExerciseJourney.tapParts(host, exercise, "dog", "dog");
        assertTrue(ExerciseJourney.fragment(exercise) instanceof CorrectListenFragment);
        host.advance(3000);
        String[][] sentences = {{"This", "is", "my", "dog"}, {"The", "house", "is", "big"}, {"today", "I", "read", "a", "book"}};
        for (String[] sentence : sentences) {
            ExerciseJourney.tapParts(host, exercise, sentence);
            speak(exercise, String.join(" ", sentence));
        }
        // The last sentence has two right orders: both are shown before the exercise ends.
        assertTrue(ExerciseJourney.fragment(exercise) instanceof VariantSpeechFragment);
        assertTrue(AppHost.describe(exercise).contains("I read a book today"));
        ExerciseJourney.fragment(exercise).getView().findViewById(R.id.buttonOk).performClick();
        host.pump();

        assertEquals(1, ExerciseJourney.closeStarDialog(host, main));
        assertEquals(ExerciseValue.Status.ONE_STARS, values.readById(valueId).getStatus());
        assertTrue(ExerciseJourney.tile(main, LessonContentType.EX4).getModel().getVisible());
    }

    /** Goes on from the built sentence to SpeechWordGrammarFragment and says it. */
    private void speak(ExerciseActivity exercise, String sentence) {
        ExerciseJourney.fragment(exercise).getView().findViewById(R.id.btnNext).performClick();
        host.pump();
        assertTrue(ExerciseJourney.fragment(exercise) instanceof SpeechWordGrammarFragment);
        ExerciseJourney.sayWords(host, exercise, sentence);
    }
}
