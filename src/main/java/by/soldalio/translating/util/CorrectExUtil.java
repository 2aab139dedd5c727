/*
 * Decides whether an exercise counts as done, and computes a week's progress percentage from
 * counts read through services obtained from DaoServiceFactory. getPersentEx8 also writes
 * refreshed exercise totals back to the week when they have changed.
 */
package by.soldalio.translating.util;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.WeekDBService;

import java.util.List;

public class CorrectExUtil {

    private CorrectExUtil() {

    }

    /**
     * Returns true when isSize holds, when the exercise is one of the types in isExerciseMic while
     * Cache reports transport mode, or when isValueCorrect is false. getValue() must be non-null.
     */
    public static boolean isCompliteEx(LessonContent lessonContent) {
        // isValueCorrect is false only for a visible exercise whose stored old status is set,
        // differs from NOT_STARTED's name, and whose completed word count has reached
        // getMaxCount().
        boolean isValueCorrect = lessonContent.getValue().getStatusOld() == null
                || lessonContent.getValue().getStatusOld().equals(ExerciseValue.Status.NOT_STARTED.name())
                || !lessonContent.getVisible()
                || lessonContent.getMaxCount() > lessonContent.getValue().getCompleteWordCount();

        return isSize(lessonContent)
                || (isExerciseMic(lessonContent) && Cache.isTransportMode())
                || !isValueCorrect;
    }

    private static boolean isSize(LessonContent lessonContent) {
        // For example, maxCount 10 and completeWordCount 10 give true at once. Otherwise, a
        // current status other than NOT_STARTED together with any non-null old status also counts,
        // and getStatus() must then be non-null.
        return lessonContent.getMaxCount() <= lessonContent.getValue().getCompleteWordCount()
                || (!lessonContent.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED)
                && lessonContent.getValue().getStatusOld() != null);

    }

    private static boolean isExerciseMic(LessonContent lessonContent) {
        switch (lessonContent.getLessonContentType()) {
            case EX1:
            case EX8:
            case EX7:
                return true;
            default:
                return false;
        }
    }

    public static int getPersentEx8(Week week) {
        LessonDBService lessonDBService = DaoServiceFactory.getInstance().getService(LessonDBService.class);
        LessonContentDBService lessonContentService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
        WeekDBService weekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        int id = week.getServerId();

        final List<Long> list = lessonDBService.getLessonListId(id);

        int result = 0;
        if (!list.isEmpty()) {
            result = lessonContentService.readListLessonEX8(id, list).size();
        }

        final long allCount = lessonDBService.getExerciseCount(id);
        final long completeCount = lessonDBService.getExerciseCountComplite(id);

        // Stored totals are saved only when they differ from the fresh counts, so repeated calls
        // with no change write nothing.
        if (allCount != week.getAllExerciseCount() || completeCount != week.getCompleteExerciseCount()) {
            week.setCompleteExerciseCount(completeCount);
            week.setAllExerciseCount(allCount);
            weekDBService.saveCheck(week);
        }


        int minValue = 0;

        if (result > 0) {
            minValue = (int) ((double) result / (double) allCount * 100.00d);
        }

        int maxValue = (int) ((double) completeCount / (double) allCount * 100.00d);

        if (maxValue > 100) {
            maxValue = 100;
        }

        // For example, allCount 20, completeCount 15 and result 4 give minValue 20 and maxValue
        // 75, so the result is 55. With result 0 it returns 75, and once minValue reaches maxValue
        // it returns 0.
        int persentage = maxValue - minValue;
        if (persentage > 0 && minValue > 0) {
            return persentage;
        } else if (persentage > 0 && minValue == 0) {
            return maxValue;
        } else {
            return 0;
        }
    }
}
