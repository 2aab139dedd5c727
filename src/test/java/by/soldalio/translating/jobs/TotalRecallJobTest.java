package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.TotalRecallActivity;
import by.soldalio.translating.dao.model.CacheSound;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.fragment.TotalRecallCheckWordsFragment;
import by.soldalio.translating.fragment.TotalRecallCheckWordsSecondFragment;
import by.soldalio.translating.fragment.TotalRecallWordsAndGrammarFragment;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.service.db.CacheSoundDBService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.util.Settings;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 20: the total-recall row of a finished week runs its words, listening and words-and-grammar parts in turn. */
@RunWith(RobolectricTestRunner.class)
public class TotalRecallJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void totalRecallRunsItsPartsInTurn() {
        MainActivity main = doneWeek();
        TotalRecallActivity total = open(main);
        assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsFragment);
        // Each start of the words part draws one of the week's two word exercises, until one is kept: a wrong
        // pick closes the review, which resumes there. The second lesson's words come up in turn.
        for (int round = 0; round < 20 && !Arrays.asList("sun", "tree", "water").contains(shown(total)); round++) {
            answer(total, false);
            closeLoss(main, R.string.variant_incorrect);
            total = open(main);
        }
        assertTrue(Arrays.asList("sun", "tree", "water").contains(shown(total)));
        answer(total, true);
        assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsSecondFragment);

        // The sentence is heard as a recording or as speech synthesized once and cached. A wrong pick closes the
        // review, which then resumes at the listening part, until the speech path has been taken.
        CacheSoundDBService sounds = DaoServiceFactory.getInstance().getService(CacheSoundDBService.class);
        for (int round = 0; round < 20 && sounds.readAll().isEmpty(); round++) {
            answer(total, false);
            closeLoss(main, R.string.speech_perception_incorrect);
            total = open(main);
            assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsSecondFragment);
        }
        List<CacheSound> cached = sounds.readAll();
        assertEquals(1, cached.size());
        assertTrue(new File(cached.get(0).getPath()).length() > 0);
        answer(total, true);

        Fragment grammar = ExerciseJourney.fragment(total);
        assertTrue(grammar instanceof TotalRecallWordsAndGrammarFragment);
        host.advance(5000);
        GridView grid = grammar.getView().findViewById(R.id.content);
        for (String word : ReflectionHelpers.getField(grammar, "textModelEnEqual").toString().trim().split(" ")) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                SentenceComment part = (SentenceComment) grid.getAdapter().getItem(i);
                if (part.isShowPart() && part.getWord().equals(word)) {
                    grid.performItemClick(null, i, i);
                    break;
                }
            }
        }
        host.advance(1000);
        assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsFragment);
    }

    @Test
    public void theListeningPartIsTimedWhenItsSpeechCannotBeSaved() {
        MainActivity main = doneWeek();
        TotalRecallActivity total = open(main);
        // The speech engine fails to write the sentence; a wrong pick still ends the round, on either audio path.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        answer(total, true);
        for (int round = 0; round < 12; round++) {
            assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsSecondFragment);
            answer(total, false);
            closeLoss(main, R.string.speech_perception_incorrect);
            total = open(main);
        }
        assertTrue(DaoServiceFactory.getInstance().getService(CacheSoundDBService.class).readAll().isEmpty());
    }

    @Test
    public void theMainOrderIsNotTakenForTheSecondOrdersArticle() {
        TotalRecallActivity total = grammarOnTheLastSentence(doneWeek());
        ExerciseJourney.tapParts(host, total, "I", "read", "a", "book", "today");
        host.advance(1000);
        assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsFragment);
    }

    @Test
    public void aSecondOrderLongerThanTheFirstIsBuiltWithItsOwnPartsAndCommas() {
        MainActivity main = doneWeek();
        LaterExercises.longerSecondOrder();
        TotalRecallActivity total = grammarOnTheLastSentence(main);
        ExerciseJourney.tapParts(host, total, "Today", "I", "read", "a", "good", "book");
        assertTrue(AppHost.describe(total).contains("Today, I read a good book"));
        host.advance(1000);
        assertTrue(ExerciseJourney.fragment(total) instanceof TotalRecallCheckWordsFragment);
    }

    /** Starts the app with the first week downloaded and all its exercises done, and taps that week. */
    private MainActivity doneWeek() {
        MainActivity main = Journey.start(host);
        Journey.download(host, main, 0);
        WeekJourney.allDone();
        Journey.tapRow(host, (ListView) main.findViewById(R.id.weekListView), 0);
        return main;
    }

    /** Opens the review where it was left at its words-and-grammar part, on the last sentence, and shows the parts. */
    private TotalRecallActivity grammarOnTheLastSentence(MainActivity main) {
        Settings settings = Settings.getInstance(main);
        settings.setLastFragment(2);
        settings.setLastPosition(3);
        settings.save();
        TotalRecallActivity total = open(main);
        host.advance(5000);
        return total;
    }

    /** The loss dialog says this; its OK closes the review and the lesson list shows again. */
    private void closeLoss(MainActivity main, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(message), text(dialog));
        dialog.findViewById(R.id.btnOk).performClick();
        host.waitFor(MainActivity.class, 10000);
    }

    private static String shown(TotalRecallActivity total) {
        return ((TextView) ExerciseJourney.fragment(total).getView().findViewById(R.id.txtContainer)).getText().toString();
    }

    /** Taps the last row of the lesson list and chooses the transport mode: the review opens at its saved part. */
    private TotalRecallActivity open(MainActivity main) {
        host.pumpUntil("the lessons", 10000, () -> ExerciseJourney.fragment(main) instanceof LessonFragment
                && ExerciseJourney.listOf(main).getCount() > 0);
        ListView lessons = ExerciseJourney.listOf(main);
        Journey.tapRow(host, lessons, lessons.getCount() - 1);
        TotalRecallActivity total = host.waitFor(TotalRecallActivity.class, 10000);
        total.findViewById(R.id.btnTransport).performClick();
        total.findViewById(R.id.okTextView).performClick();
        host.pump();
        return total;
    }

    /** Taps the answer the part holds as right, or the next one. */
    private void answer(TotalRecallActivity total, boolean right) {
        Fragment part = ExerciseJourney.fragment(total);
        int correct = ReflectionHelpers.getField(part, "correctVariant");
        int[] ids = {R.id.txtAnswerFirst, R.id.txtAnswerSecond, R.id.txtAnswerThird};
        part.getView().findViewById(ids[right ? correct - 1 : correct % 3]).performClick();
        host.pump();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString();
    }
}
