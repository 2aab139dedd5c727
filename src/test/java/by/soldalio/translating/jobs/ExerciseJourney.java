package by.soldalio.translating.jobs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.WorkModeActivity;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.fragment.LessonListFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.view.ExerciseItemView;

import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** The user's way from a downloaded week to an exercise: the week, the lesson, a tile, the instructions. */
final class ExerciseJourney {

    private ExerciseJourney() {
    }

    /** Starts the app, downloads the week at this list position and taps it: LessonFragment lists its lessons. */
    static MainActivity openWeek(AppHost host, int position) {
        MainActivity main = Journey.start(host);
        Journey.download(host, main, position);
        Journey.tapRow(host, (ListView) main.findViewById(R.id.weekListView), position);
        host.pumpUntil("the lessons", 10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof LessonFragment && listOf(main).getAdapter() != null && listOf(main).getCount() > 0);
        return main;
    }

    /** Taps the lesson at this position and keeps the normal work mode: LessonListFragment shows the lesson page. */
    static void openLesson(AppHost host, MainActivity main, int position) {
        openLesson(host, main, position, false);
    }

    /** Taps the lesson at this position and picks the normal or the transport work mode. */
    static void openLesson(AppHost host, MainActivity main, int position, boolean transport) {
        Journey.tapRow(host, listOf(main), position);
        WorkModeActivity mode = host.waitFor(WorkModeActivity.class, 10000);
        mode.findViewById(transport ? R.id.btnTransport : R.id.btnNormal).performClick();
        mode.findViewById(R.id.okTextView).performClick();
        host.waitFor(MainActivity.class, 10000);
        host.pumpUntil("the lesson page", 10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof LessonListFragment && listOf(main).getAdapter() != null && listOf(main).getCount() > 0);
    }

    /** Taps the page's rows (theory and words) top to bottom, as a user learns them, until an exercise tile shows. */
    static void learnPage(AppHost host, MainActivity main) {
        for (int round = 0; round < 20 && tiles(main).isEmpty(); round++) {
            ListView list = listOf(main);
            for (int i = 0; i < list.getCount(); i++) {
                View row = Journey.row(list, i);
                View title = row == null ? null : row.findViewById(R.id.title);
                if (title != null && title.isShown()) {
                    title.performClick();
                    host.pumpUntil("the lesson page reloaded", 10000,
                            () -> listOf(main).getAdapter() != null && !loading(main));
                    // The first tap warns of a low volume: the user taps OK.
                    Dialog warning = ShadowDialog.getLatestDialog();
                    View ok = warning instanceof AlertDialog && warning.isShowing()
                            ? ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE) : null;
                    if (ok != null && ok.isShown()) {
                        ok.performClick();
                        host.pump();
                    }
                }
            }
        }
    }

    private static boolean loading(MainActivity main) {
        View v = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.loadingView);
        return v.getVisibility() == View.VISIBLE;
    }

    /** The exercise tiles the lesson page shows, in order. */
    static List<ExerciseItemView> tiles(MainActivity main) {
        ListView list = listOf(main);
        List<ExerciseItemView> tiles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = Journey.row(list, i);
            FlowLayout flow = row == null ? null : (FlowLayout) row.findViewById(R.id.edtContent);
            for (int k = 0; flow != null && k < flow.getChildCount(); k++) {
                tiles.add((ExerciseItemView) flow.getChildAt(k));
            }
        }
        return tiles;
    }

    /** The tile of the first exercise of this type on the lesson page, or null. */
    static ExerciseItemView tile(MainActivity main, LessonContentType type) {
        for (ExerciseItemView tile : tiles(main)) {
            if (tile.getModel().getLessonContentType() == type) {
                return tile;
            }
        }
        return null;
    }

    /** Taps the tile of the first exercise of this type: ExerciseActivity opens with its instructions. */
    static ExerciseActivity tapTile(AppHost host, MainActivity main, LessonContentType type) {
        return tap(host, tile(main, type));
    }

    /** Taps the tile at this order (0 = the page's first tile): ExerciseActivity opens with its instructions. */
    static ExerciseActivity tapTile(AppHost host, MainActivity main, int order) {
        return tap(host, tiles(main).get(order));
    }

    private static ExerciseActivity tap(AppHost host, ExerciseItemView tile) {
        tile.performClick();
        return host.waitFor(ExerciseActivity.class, 10000);
    }

    /** Taps OK on the instructions and returns the exercise's fragment. */
    static Fragment passInstructions(AppHost host, ExerciseActivity exercise) {
        exercise.findViewById(R.id.buttonOk).performClick();
        host.pump();
        return fragment(exercise);
    }

    /** From the start: week 1, its first lesson in normal mode, the page learnt, the tile of this type, its instructions. */
    static Fragment openExercise(AppHost host, LessonContentType type) {
        MainActivity main = openWeek(host, 0);
        openLesson(host, main, 0);
        learnPage(host, main);
        return passInstructions(host, tapTile(host, main, type));
    }

    /** Says these words one after another on the shown exercise's microphone (imgMic), as EX1 asks. */
    static void sayWords(AppHost host, ExerciseActivity exercise, String... words) {
        for (String word : words) {
            press(host, fragment(exercise).getView().findViewById(R.id.imgMic));
            host.say(word);
            host.advance(1000);
        }
    }

    /** Types these words one after another into EX2's field, letter by letter, and says each when asked to. */
    static void writeWords(AppHost host, ExerciseActivity exercise, String... words) {
        for (String word : words) {
            EditText field = fragment(exercise).getView().findViewById(R.id.word);
            for (char letter : word.toCharArray()) {
                field.append(String.valueOf(letter));
            }
            host.advance(200);
            sayWords(host, exercise, word);
        }
    }

    /** Runs the page's EX1, saying each word it shows, through to its star dialog, closed. */
    static void passLearningWords(AppHost host, MainActivity main) {
        ExerciseActivity exercise = tapTile(host, main, LessonContentType.EX1);
        passInstructions(host, exercise);
        while (starDialog() == null) {
            sayWords(host, exercise, ((TextView) fragment(exercise).getView().findViewById(R.id.word)).getText().toString());
        }
        closeStarDialog(host, main);
    }

    /** Runs the first lesson's EX2 (words of group 21) through to its star dialog, closed; EX1 must be done. */
    static void passWritingWords(AppHost host, MainActivity main) {
        ExerciseActivity exercise = tapTile(host, main, LessonContentType.EX2);
        passInstructions(host, exercise);
        writeWords(host, exercise, "cat", "dog", "book", "house");
        closeStarDialog(host, main);
    }

    /** Taps the parts of the sentence grid (R.id.content) that show these words, in this order. */
    static void tapParts(AppHost host, FragmentActivity exercise, String... words) {
        for (String word : words) {
            GridView grid = fragment(exercise).getView().findViewById(R.id.content);
            int position = -1;
            for (int i = 0; i < grid.getAdapter().getCount() && position < 0; i++) {
                SentenceComment part = (SentenceComment) grid.getAdapter().getItem(i);
                position = part != null && part.isShowPart() && part.getWord().equalsIgnoreCase(word) ? i : -1;
            }
            grid.performItemClick(null, position, position);
            host.pump();
        }
    }

    /** Taps the answer (R.id.txtAnswerFirst, Second or Third) that shows this text. */
    static void pickAnswer(AppHost host, ExerciseActivity exercise, String text) {
        View page = fragment(exercise).getView();
        for (int id : new int[]{R.id.txtAnswerFirst, R.id.txtAnswerSecond, R.id.txtAnswerThird}) {
            TextView answer = page.findViewById(id);
            if (answer.getText().toString().equals(text)) {
                answer.performClick();
                host.pump();
                return;
            }
        }
        throw new AssertionError("no answer " + text + " on " + AppHost.describe(exercise));
    }

    /** Presses and releases a view as a finger does (the microphone buttons listen to touches). */
    static void press(AppHost host, View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump();
    }

    /**
     * Reads the stars (0 to 3) of the dialog that ends an exercise and taps its OK: the exercise closes and the
     * lesson page shows again, reloaded.
     */
    static int closeStarDialog(AppHost host, MainActivity main) {
        Dialog dialog = starDialog();
        List<Integer> stars = Arrays.asList(R.drawable.star_zero, R.drawable.star_one, R.drawable.star_two, R.drawable.star_three);
        int shown = Shadows.shadowOf(((ImageView) dialog.findViewById(R.id.imgTitle)).getDrawable()).getCreatedFromResId();
        dialog.findViewById(R.id.btnOk).performClick();
        host.waitFor(MainActivity.class, 10000);
        host.pumpUntil("the lesson page reloaded", 10000, () -> !loading(main));
        return stars.indexOf(shown);
    }

    /** The dialog that ends an exercise (DialogUtil's, with its stars) if it shows, else null. */
    static Dialog starDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View stars = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.imgTitle) : null;
        return stars != null && stars.isShown() ? dialog : null;
    }

    /** The fragment an activity of the app shows. */
    static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView listOf(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
    }
}
