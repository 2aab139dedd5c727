package by.soldalio.translating.jobs;

import static by.soldalio.translating.jobs.LaterExercises.ENGLISH;
import static by.soldalio.translating.jobs.LaterExercises.RUSSIAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.speech.SpeechRecognizer;
import android.view.View;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.WorkModeActivity;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.fragment.SpeechWordGrammarFragment;
import by.soldalio.translating.fragment.TranslationOnTheFlyFragment;
import by.soldalio.translating.fragment.VariantSpeechFragment;
import by.soldalio.translating.model.LessonContentType;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** Job 17: EX7 shows each Russian sentence; the user says its translation, and repeats what was missed. */
@RunWith(RobolectricTestRunner.class)
public class TranslationOnTheFlyJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void sentencesTranslatedAloudEndTheLessonAndOpenTheNext() {
        ExerciseActivity ex = LaterExercises.open(host, 0, LessonContentType.EX7);
        for (int n = 0; n < ENGLISH.length; n++) {
            assertTrue(ExerciseJourney.fragment(ex) instanceof TranslationOnTheFlyFragment);
            assertEquals(RUSSIAN[n], LaterExercises.text(ex, R.id.wordToSay));
            // The first sentence, said as the shorter of its translations, is accepted; the last is said
            // with "a" and "today" missed: they are asked for again.
            LaterExercises.say(host, ex, n == 3 ? "I read the book" : ENGLISH[n]);
            LaterExercises.view(ex, R.id.buttonOk).performClick();
            host.pump();
        }
        assertTrue(ExerciseJourney.fragment(ex) instanceof SpeechWordGrammarFragment);
        assertEquals("a today", LaterExercises.text(ex, R.id.wordToSay));
        // A recognizer error there is that screen's own: the words it was given stay as they were.
        ExerciseJourney.press(host, LaterExercises.view(ex, R.id.imgMic));
        host.sayError(SpeechRecognizer.ERROR_NO_MATCH);
        host.advance(1000);
        assertEquals(Arrays.asList("a", "today"), ExerciseJourney.fragment(ex).getArguments().getStringArrayList("phraseNotCorrectList"));
        // Said with one word left out, four times after that error: the screen gives up and keeps the sentence for EX8.
        for (int i = 0; i < 4; i++) {
            LaterExercises.say(host, ex, "a");
        }
        // The sentence has two translations, which the variant screen shows.
        assertTrue(ExerciseJourney.fragment(ex) instanceof VariantSpeechFragment);
        LaterExercises.view(ex, R.id.buttonOk).performClick();
        host.pump();

        // A miss leaves the exercise complete without stars.
        MainActivity main = host.find(MainActivity.class);
        assertEquals(0, ExerciseJourney.closeStarDialog(host, main));
        LessonContent ex7 = LaterExercises.stored(0, LessonContentType.EX7);
        assertEquals(ExerciseValue.Status.COMPLETE, ex7.getValue().getStatus());
        assertEquals(4, (int) ex7.getValue().getCompleteWordCount());
        assertEquals(RUSSIAN[3], LaterExercises.ex8().getValue().getNotCompleteExerciseList().get(0).getSentenceRus().getValue());
        // The lesson is done: its week opens the second lesson.
        host.back();
        host.pumpUntil("the lessons", 10000, () -> ExerciseJourney.fragment(main) instanceof LessonFragment
                && ExerciseJourney.fragment(main).getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        Journey.tapRow(host, ExerciseJourney.listOf(main), 1);
        host.waitFor(WorkModeActivity.class, 10000);
    }
}
