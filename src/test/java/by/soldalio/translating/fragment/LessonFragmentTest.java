/*
 * Checks LessonFragment.initVisible case by case on hand-built items, varying the exercise type,
 * status, done count and the item's own flag, plus the two booleans passed with each call. An item
 * that is already set hidden is checked last. Each call builds a new item, so no case leaks state
 * into the next.
 */
package by.soldalio.translating.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.ExerciseValue.Status;
import by.soldalio.translating.dao.model.LessonContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When a lesson's last item unlocks the next lesson of the week. */
@RunWith(RobolectricTestRunner.class)
public class LessonFragmentTest {

    /**
     * Built with new and never attached to an activity, because only initVisible is called on it.
     */
    private final LessonFragment fragment = new LessonFragment();

    @Test
    public void exercisesUnlockOnceDoneOrStartedAndShownWordsOnceAllSeen() {
        // EX4 complete with all five words done shows only when the second argument is true, as
        // the next line confirms.
        assertTrue(fragment.initVisible(item("EX4", Status.COMPLETE, 5, false), true, false));
        assertFalse(fragment.initVisible(item("EX4", Status.COMPLETE, 5, false), false, false));
        // EX8 not started also needs the third argument.
        assertFalse(fragment.initVisible(item("EX8", Status.NOT_STARTED, 0, false), true, false));
        assertTrue(fragment.initVisible(item("EX8", Status.NOT_STARTED, 0, false), true, true));
        // EX7 with its inTheEnd flag set shows on the second argument alone, even though it is not
        // started.
        assertTrue(fragment.initVisible(item("EX7", Status.NOT_STARTED, 0, true), true, false));
        // A complete SIM shows with both booleans false, while a SIM that is not started stays
        // hidden even with the second one true.
        assertTrue(fragment.initVisible(item("SIM", Status.COMPLETE, 0, false), false, false));
        assertFalse(fragment.initVisible(item("SIM", Status.NOT_STARTED, 0, false), true, false));
        LessonContent hidden = item("HTML", Status.COMPLETE, 0, false);
        hidden.setVisible(false);
        // An item set hidden stays hidden even when both booleans are true.
        assertFalse(fragment.initVisible(hidden, true, true));
    }

    /** A shown item of five words with this many done. */
    private static LessonContent item(String type, Status status, int done, boolean inTheEnd) {
        LessonContent content = new LessonContent(1L, type, 1, 1L, true, inTheEnd, 0, 5);
        // The status goes in as its enum name, and the done count is the only other field that
        // varies between cases.
        content.setValue(new ExerciseValue(1L, "", 1L, "", "", "", 1L, done, status.name(), null));
        return content;
    }
}
