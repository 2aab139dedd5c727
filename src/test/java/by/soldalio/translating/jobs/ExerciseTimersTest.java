package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.model.LessonContentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** The clocks of EX5 and EX6: the parts that show by themselves, and time running out. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTimersTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void timeRunningOutLosesTheExerciseWithoutStars() {
        ExerciseActivity ex = LaterExercises.open(host, 0, LessonContentType.EX6);
        MainActivity main = host.find(MainActivity.class);
        // EX6 waits five seconds (six with a synthesized voice) for a choice, then shows the answer.
        host.advance(6000);
        Dialog lose = ShadowDialog.getLatestDialog();
        assertEquals(LaterExercises.RUSSIAN[0], text(lose, R.id.txtRus));
        assertEquals(ExerciseValue.Status.COMPLETE, LaterExercises.stored(0, LessonContentType.EX6).getValue().getStatus());
        lose.findViewById(R.id.btnOk).performClick();
        host.waitFor(MainActivity.class, 10000);

        // EX5, passed before, runs again: its parts show after five seconds of reading.
        ex = ExerciseJourney.tapTile(host, main, LessonContentType.EX5);
        ExerciseJourney.passInstructions(host, ex);
        GridView grid = LaterExercises.view(ex, R.id.content);
        host.advance(4900);
        assertEquals(0, grid.getAdapter().getCount());
        host.advance(100);
        assertEquals(4, grid.getAdapter().getCount());
        // Four parts get 1.5 s each, cut to whole seconds, and one second more.
        host.advance(6900);
        assertEquals("осталось 00 сек", LaterExercises.text(ex, R.id.wordTime));
        host.advance(100);
        assertEquals("Неверный ответ", text(ShadowDialog.getLatestDialog(), R.id.txtTitle));
        ExerciseValue ex5 = LaterExercises.stored(0, LessonContentType.EX5).getValue();
        assertEquals(ExerciseValue.Status.COMPLETE, ex5.getStatus());
        assertEquals(ExerciseValue.Status.THREE_STARS.name(), ex5.getStatusOld());
    }
}
