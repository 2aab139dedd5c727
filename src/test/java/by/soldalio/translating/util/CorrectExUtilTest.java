/*
 * Each test builds one exercise tile through the helper below and asks CorrectExUtil.isCompliteEx
 * whether it counts as done. The helper varies only the tile's type, its completed-word count and
 * its current and old status. The transport test switches the static work mode in Cache, so
 * tearDown puts it back after every test.
 */
package by.soldalio.translating.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.WorkMode;

import org.junit.After;
import org.junit.Test;

/** When an exercise tile counts as done: the rule that unlocks the rows after an exercise group. */
public class CorrectExUtilTest {

    @After
    public void tearDown() {
        // Cache keeps the mode across tests, so without this reset TRANSPORT would leak from the
        // transport test into later ones.
        Cache.setWorkMode(WorkMode.NORMAL);
    }

    private static LessonContent exercise(LessonContentType type, int words, ExerciseValue.Status status, String statusOld) {
        LessonContent content = new LessonContent(1L, type.name(), 3, 101L, true, false, 0, 4);
        ExerciseValue value = new ExerciseValue();
        value.setCompleteWordCount(words);
        value.setStatus(status);
        // The old status is a status name held as a string, as the restart test's "TWO_STARS"
        // shows.
        value.setStatusOld(statusOld);
        content.setValue(value);
        return content;
    }

    @Test
    public void anExerciseIsDoneOnceAllItsWordsAreDone() {
        assertFalse(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX2, 3, ExerciseValue.Status.NOT_STARTED, null)));
        assertTrue(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX2, 4, ExerciseValue.Status.THREE_STARS, null)));
    }

    @Test
    public void aRestartedExerciseStaysDoneWhileItKeepsItsStars() {
        // With no words done, a tile whose current status is TWO_STARS still counts as done; once
        // the current status drops to NOT_STARTED, the old TWO_STARS alone does not keep it done.
        assertTrue(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX2, 0, ExerciseValue.Status.TWO_STARS, "TWO_STARS")));
        assertFalse(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX2, 0, ExerciseValue.Status.NOT_STARTED, "TWO_STARS")));
    }

    @Test
    public void inTransportModeOnlyTheMicrophoneExercisesCountAsDone() {
        Cache.setWorkMode(WorkMode.TRANSPORT);
        // EX1 and EX7 count as done with no words and no stars, while EX2 in the same state does
        // not.
        assertTrue(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX1, 0, ExerciseValue.Status.NOT_STARTED, null)));
        assertTrue(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX7, 0, ExerciseValue.Status.NOT_STARTED, null)));
        assertFalse(CorrectExUtil.isCompliteEx(exercise(LessonContentType.EX2, 0, ExerciseValue.Status.NOT_STARTED, null)));
    }
}
