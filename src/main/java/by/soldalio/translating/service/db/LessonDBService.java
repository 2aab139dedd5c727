/*
 * Handles lesson persistence by week number and leaves the per-lesson content work to
 * LessonContentDBService. Reads fetch the lessons of a week sorted by Pos, then let the content
 * service fill in each lesson's contents and values. Saves write lessons before contents so the
 * lesson ids can be stamped on them. Deletes go from dependents down to the lessons.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.LessonDao;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class LessonDBService extends BaseDBService<Lesson> {

    private LessonContentDBService mLessonContentDBService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
    private SentenceGroupDBService sentenceGroupDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);

    protected LessonDBService(DaoSession daoSession) {
        super(daoSession);
    }

    @Override
    protected AbstractDao<Lesson, Long> getDaoObject(DaoSession session) {
        return session.getLessonDao();
    }

    @Override
    public void deleteAll() {
        // Deleting all lessons also empties contents, which in turn empties exercise values.
        super.deleteAll();
        mLessonContentDBService.deleteAll();
    }

    public List<Lesson> readByWeekNumber(int weekNumber) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.eq(weekNumber))
                .orderAsc(LessonDao.Properties.Pos).list();
        // The week number is passed to the content service as its exercise number.
        lessons = mLessonContentDBService.readByLessonId(weekNumber, lessons);
        return lessons;
    }

    /**
     * Reads the lessons of any week in the list; if there are none, it falls back to the single
     * weekNumber. Contents are loaded with weekNumber as the exercise number either way.
     */
    public List<Lesson> readByWeekPrevNumber(List<Integer> pExerciseNumber,int weekNumber) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.in(pExerciseNumber))
                .orderAsc(LessonDao.Properties.Pos).list();
        if (lessons != null && !lessons.isEmpty()){
            return mLessonContentDBService.readByLessonId(weekNumber, lessons);
        }
        return readByWeekPrevNumber(weekNumber);
    }


    public List<Lesson> readByWeekPrevNumber(int weekNumber) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.eq(weekNumber))
                .orderAsc(LessonDao.Properties.Pos).list();
        lessons = mLessonContentDBService.readByLessonId(weekNumber, lessons);
        return lessons;
    }

    /**
     * Deletes in this order: the sentence groups of these lessons, then their non-EX8 contents
     * with values, then the lesson rows themselves.
     */
    public void removeWeek(int weekNumber) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.eq(weekNumber))
                .orderAsc(LessonDao.Properties.Pos).list();
        sentenceGroupDBService.removeByServerId(lessons);
        mLessonContentDBService.removeWeek(lessons);
        super.deleteAll(lessons);
    }

    /**
     * Goes through readByWeekNumber, so contents and values are loaded too, although only the ids
     * are returned.
     */
    public List<Long> getLessonListId(int weekNumber) {
        List<Lesson> lessons = readByWeekNumber(weekNumber);
        List<Long> ids = new ArrayList<>();
        for (Lesson lesson : lessons){
            ids.add(lesson.getId());
        }
        return ids;
    }

    /**
     * Collects contents of one type from every lesson of this week and of all earlier weeks,
     * ordered by week, with values for weekNumber attached.
     */
    public List<LessonContent> readByWeekType(int weekNumber, String type) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.le(weekNumber))
                .orderAsc(LessonDao.Properties.WeekNumber).list();
        List<String> types = new ArrayList<>();
        types.add(type);
        List<LessonContent> result = new ArrayList<>();
        for (Lesson lesson : lessons) {
            result.addAll(mLessonContentDBService.readByLessonIdAndType(weekNumber,lesson.getId(),types));
        }
        return result;
    }


    /**
     * Counted from the database through getExerciseCountDef, so an EX8 row adds one only when it
     * has pending items.
     */
    public long getExerciseCount(long weekNumber) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.eq(weekNumber))
                .orderAsc(LessonDao.Properties.Pos).list();
        return mLessonContentDBService.getExerciseCountDef(lessons);
    }

    public long getExerciseCountComplite(long weekNumber) {
        List<Lesson> lessons = getDaoObject(getSession()).queryBuilder().where(LessonDao.Properties.WeekNumber.eq(weekNumber))
                .orderAsc(LessonDao.Properties.Pos).list();
        return mLessonContentDBService.getExerciseCountComplite(lessons);
    }

    // SAVING
    @Override
    public void saveAll(List<Lesson> list) {
        // Lessons are saved first so their ids exist before being copied into the contents; each
        // lesson's content list is iterated and so must be non-null.
        super.saveAll(list);
        List<LessonContent> contents = new ArrayList<>();
        for (Lesson lesson : list) {
            prepareLessonContentToSave(lesson);
            contents.addAll(lesson.getLessonContents());
        }
        mLessonContentDBService.saveAll(contents);
    }

    @Override
    public void save(Lesson obj) {
        super.save(obj);
        prepareLessonContentToSave(obj);
        // Contents go through the content service's saveAll, which in turn saves their exercise
        // values.
        mLessonContentDBService.saveAll(obj.getLessonContents());
    }

    /**
     * Stamps the lesson id on every content; call this after the lesson has been saved.
     */
    protected void prepareLessonContentToSave(Lesson lesson) {
        for (LessonContent content : lesson.getLessonContents()) {
            content.setLessonId(lesson.getId());
        }
    }
}
