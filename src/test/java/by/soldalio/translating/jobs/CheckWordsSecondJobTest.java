/*
 * Runs EX6 on the first lesson twice. A wrong first choice loses the run and leaves EX7 hidden. A
 * full second run goes through each sentence's choice, build and speech screens and ends with
 * three stars and EX7 shown. The fragment in the container is checked at each step, so the order
 * of the screens is part of what the test covers.
 */
package by.soldalio.translating.jobs;

import static by.soldalio.translating.jobs.LaterExercises.ENGLISH;
import static by.soldalio.translating.jobs.LaterExercises.RUSSIAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.fragment.CheckWordsSecondFragment;
import by.soldalio.translating.fragment.SpeechWordGrammarFragment;
import by.soldalio.translating.fragment.VariantSpeechFragment;
import by.soldalio.translating.fragment.WordsAndGrammarSecondSixFragment;
import by.soldalio.translating.model.LessonContentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** Job 16: EX6 plays each sentence, the user picks its Russian, builds it (SecondSix) and says it. */
@RunWith(RobolectricTestRunner.class)
public class CheckWordsSecondJobTest {

    /**
     * The three answer views, searched in this order, so the first one that matches is the one
     * tapped.
     */
    private static final int[] ANSWERS = {R.id.txtAnswerFirst, R.id.txtAnswerSecond, R.id.txtAnswerThird};

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the right or a wrong one of the three Russian answers. */
    private void answer(ExerciseActivity ex, String russian, boolean right) {
        // With right true, taps the first answer whose text equals the Russian; with right false,
        // taps the first one that differs. If no view matches, nothing is tapped.
        for (int id : ANSWERS) {
            TextView answer = LaterExercises.view(ex, id);
            if (russian.contentEquals(answer.getText()) == right) {
                answer.performClick();
                host.pump();
                return;
            }
        }
    }

    @Test
    public void sentencesHeardChosenBuiltAndSaidEndWithThreeStarsAndUnlockEx7() {
        ExerciseActivity ex = LaterExercises.open(host, 0, LessonContentType.EX6);
        MainActivity main = host.find(MainActivity.class);
        // A wrong choice ends the exercise with the right sentence shown.
        answer(ex, RUSSIAN[0], false);
        // The lose dialog shows the first sentence in both languages.
        Dialog lose = ShadowDialog.getLatestDialog();
        assertEquals(RUSSIAN[0], ((TextView) lose.findViewById(R.id.txtRus)).getText().toString());
        assertEquals(ENGLISH[0], ((TextView) lose.findViewById(R.id.txtEng)).getText().toString());
        lose.findViewById(R.id.btnOk).performClick();
        host.waitFor(MainActivity.class, 10000);
        // A lost run does not unlock EX7.
        assertFalse(ExerciseJourney.tile(main, LessonContentType.EX7).getModel().getVisible());

        ex = ExerciseJourney.tapTile(host, main, LessonContentType.EX6);
        ExerciseJourney.passInstructions(host, ex);
        // Each sentence passes through the choice, build and speech fragments in that order.
        for (int n = 0; n < ENGLISH.length; n++) {
            assertTrue(ExerciseJourney.fragment(ex) instanceof CheckWordsSecondFragment);
            answer(ex, RUSSIAN[n], true);
            assertTrue(ExerciseJourney.fragment(ex) instanceof WordsAndGrammarSecondSixFragment);
            LaterExercises.build(host, ex, ENGLISH[n]);
            assertTrue(ExerciseJourney.fragment(ex) instanceof SpeechWordGrammarFragment);
            if (n == 0) {
                LaterExercises.giveUp(host, ex, "I have a");
                assertEquals(RUSSIAN[0], LaterExercises.ex8().getValue().getNotCompleteExerciseList().get(0).getSentenceRus().getValue());
            } else {
                LaterExercises.say(host, ex, ENGLISH[n]);
            }
            // The first and the last sentence have two translations, which the variant screen shows.
            if (n == 0 || n == 3) {
                assertTrue(ExerciseJourney.fragment(ex) instanceof VariantSpeechFragment);
                LaterExercises.view(ex, R.id.buttonOk).performClick();
                host.pump();
            }
        }
        // Three stars, even though an earlier run of the same exercise was lost.
        assertEquals(3, ExerciseJourney.closeStarDialog(host, main));

        LessonContent ex6 = LaterExercises.stored(0, LessonContentType.EX6);
        assertEquals(ExerciseValue.Status.THREE_STARS, ex6.getValue().getStatus());
        // Four complete, one for each sentence of the loop, the given-up first one included.
        assertEquals(4, (int) ex6.getValue().getCompleteWordCount());
        // Passing EX6 makes EX7's tile visible on the reloaded page.
        assertTrue(ExerciseJourney.tile(main, LessonContentType.EX7).getModel().getVisible());
    }
}
