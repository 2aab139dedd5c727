/*
 * Robolectric tests that inflate the real row layouts and drive the adapter and holders directly,
 * checking what the rows show after each call. The three cases are a week's lesson count after the
 * list is swapped, a hidden theory row bound after a shown one, and an exercise tile that follows
 * a finished one. Every LessonContent comes from content(), so cases differ only in type, status,
 * done count and visibility.
 */
package by.soldalio.translating.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.holder.ExHolder;
import by.soldalio.translating.adapter.holder.HtmlHolder;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.model.LessonModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows of the lesson lists: the lessons of a week, and a lesson page's theory and exercise rows. */
@RunWith(RobolectricTestRunner.class)
public class LessonRowsTest {

    /**
     * setup() takes the activity through create, start and resume, so views inflated from it get a
     * themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Only handed to getView as the parent; the test never attaches it to the activity.
     */
    private final FrameLayout parent = new FrameLayout(activity);

    @Test
    public void lessonListCountsTheListGivenLast() {
        LessonAdapter adapter = new LessonAdapter(activity, new ArrayList<>(Arrays.asList(lesson("Lesson 1"), lesson("Lesson 2"))));
        // The test expects setObjects to replace the first list rather than append to it: the
        // count is three, not five, and row 2 is the lesson added last.
        adapter.setObjects(new ArrayList<>(Arrays.asList(lesson("Lesson 1"), lesson("Lesson 2"), lesson("Total recall"))));

        assertEquals(3, adapter.getCount());
        assertEquals("Total recall", ((TextView) adapter.getView(2, null, parent).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theoryAfterShownTheoryShowsItsWholeText() {
        LessonContent above = content("HTML", ExerciseValue.Status.NOT_STARTED, 0, true);
        LessonContent theory = content("HTML", ExerciseValue.Status.NOT_STARTED, 0, false);
        theory.getValue().setText("<b>to have</b>");
        View row = View.inflate(activity, R.layout.list_item_content_html, null);
        HtmlHolder holder = new HtmlHolder(row);
        // The holder is first bound to the shown theory above. updateView then binds the hidden
        // one at position 1. The test expects that to mark it visible and to render its HTML as
        // plain text, so <b>to have</b> reads as to have.
        holder.setModel(above, null);
        holder.updateView(theory, 1);

        assertTrue(theory.getVisible());
        assertEquals("to have", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void exerciseAfterCompleteTranslationOnTheFlyOpens() {
        LessonContent group = content("EX1", ExerciseValue.Status.NOT_STARTED, 0, true);
        // The second child follows a COMPLETE child with all four words done, so the tile at index
        // 1 is expected to have its shadowWar view GONE.
        group.getExercises().add(content("EX7", ExerciseValue.Status.COMPLETE, 4, true));
        group.getExercises().add(content("EX4", ExerciseValue.Status.NOT_STARTED, 0, true));
        View row = View.inflate(activity, R.layout.list_item_content_ex, null);
        new ExHolder(row).updateView(null, group, 0, 1, 480, false);

        ViewGroup tiles = row.findViewById(R.id.edtContent);
        assertEquals(View.GONE, tiles.getChildAt(1).findViewById(R.id.shadowWar).getVisibility());
    }

    private static LessonModel lesson(String name) {
        // visible stays at its default false, since only the name is set.
        LessonModel lesson = new LessonModel();
        lesson.setName(name);
        return lesson;
    }

    /** Content of four words, this many done, shown or not. */
    private static LessonContent content(String type, ExerciseValue.Status status, int done, boolean visible) {
        LessonContent content = new LessonContent(null, type, 1, 1L, visible, false, 0, 4);
        // The status goes in by its enum name next to the done count; the <p>Text</p> body stays
        // unless a test replaces it, as the theory test does.
        content.setValue(new ExerciseValue(null, "", 1L, "", "<p>Text</p>", "", null, done, status.name(), null));
        return content;
    }
}
