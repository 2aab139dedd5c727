/*
 * Reads, counts, saves and deletes lesson content rows through greenDAO, and keeps each row's
 * ExerciseValue in step through ExerciseValueDBService. Readers query contents by lesson id and
 * type, then ask the value service for the value that matches an exercise number and attach it to
 * each row. The EX8 type is handled apart: the general readers and week removal leave it out, it
 * is created on demand per lesson, and its value is filled with the not-complete exercise list
 * from NotCompleteExerciseDBService. Saving writes content rows first, so their generated ids can
 * be copied into the values before those are written.
 */
package by.soldalio.translating.service.db;

import android.util.Log;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.LessonContentDao;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.model.LessonContentType;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LessonContentDBService extends BaseDBService<LessonContent> {

    /**
     * Type names counted as exercises by getExerciseCount and getExerciseCountDef, EX1 through
     * EX8.
     */
    private final List<String> mTypeList = new ArrayList<>(Arrays.asList(
            LessonContentType.EX1.name(),
            LessonContentType.EX2.name(),
            LessonContentType.EX3.name(),
            LessonContentType.EX4.name(),
            LessonContentType.EX5.name(),
            LessonContentType.EX6.name(),
            LessonContentType.EX7.name(),
            LessonContentType.EX8.name()
    ));

    /**
     * The same names without EX8, used by getExerciseCountComplite, so an EX8 row is never counted
     * as completed.
     */
    private final List<String> mTypeListNo8 = new ArrayList<>(Arrays.asList(
            LessonContentType.EX1.name(),
            LessonContentType.EX2.name(),
            LessonContentType.EX3.name(),
            LessonContentType.EX4.name(),
            LessonContentType.EX5.name(),
            LessonContentType.EX6.name(),
            LessonContentType.EX7.name()
    ));
    /**
     * Both services are fetched from the factory singleton while this instance is being built, so
     * the factory must be able to supply them at that point.
     */
    private ExerciseValueDBService mExerciseValueDBService = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
    private NotCompleteExerciseDBService mNotCompleteExerciseDBService = DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class);

    protected LessonContentDBService(DaoSession daoSession) {
        super(daoSession);
    }

    @Override
    protected AbstractDao<LessonContent, Long> getDaoObject(DaoSession session) {
        return session.getLessonContentDao();
    }

    @Override
    public void deleteAll() {
        // Clears the content rows, then every exercise value through the value service.
        super.deleteAll();
        mExerciseValueDBService.deleteAll();
    }

    /**
     * Deletes the contents of the given lessons except EX8 ones, removing their exercise values
     * before the rows; EX8 rows and their values stay in the table.
     */
    public void removeWeek(List<Lesson> lessons) {
        List<Long> ids = new ArrayList<>();
        for (Lesson lesson : lessons) {
            ids.add(lesson.getId());
        }
        List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.in(ids),
                LessonContentDao.Properties.TypeStr.notEq(LessonContentType.EX8.name()))
                .orderAsc(LessonContentDao.Properties.Order).list();
        mExerciseValueDBService.removeWeek(lessonContents);
        super.deleteAll(lessonContents);
    }

    /**
     * Loads the non-EX8 contents of all the lessons with one IN query, sorted by Order ascending,
     * then hands each lesson its own share with values for pExerciseNumber attached. The lessons
     * are changed in place, and the same list is returned.
     */
    public List<Lesson> readByLessonId(int pExerciseNumber, List<Lesson> list) {
        List<Long> ids = new ArrayList<>();
        for (Lesson lesson : list) {
            ids.add(lesson.getId());
        }
        List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.in(ids),
                LessonContentDao.Properties.TypeStr.notEq(LessonContentType.EX8.name()))
                .orderAsc(LessonContentDao.Properties.Order).list();
        // Groups in memory by scanning every fetched content once per lesson, so the cost grows
        // with lessons times contents; the Order sort carries over into each group.
        for (Lesson lesson : list) {
            List<LessonContent> contentList = new ArrayList<>();
            for (LessonContent content : lessonContents) {
                if (content.getLessonId().equals(lesson.getId())) {
                    contentList.add(content);
                }
            }
            lesson.setLessonContents(mExerciseValueDBService.readByContentId(pExerciseNumber, contentList));
        }
        return list;
    }

    /**
     * Single-lesson form of the reader above: non-EX8 contents in Order sequence, with the value
     * service attaching values for pExerciseNumber.
     */
    public List<LessonContent> readByLessonId(int pExerciseNumber, long lessonId) {
        List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.eq(lessonId),
                LessonContentDao.Properties.TypeStr.notEq(LessonContentType.EX8.name()))
                .orderAsc(LessonContentDao.Properties.Order).list();
        lessonContents = mExerciseValueDBService.readByContentId(pExerciseNumber, lessonContents);
        return lessonContents;
    }

    /**
     * Counts EX1–EX8 contents over the lessons. A lesson whose contents are already loaded is
     * counted in memory; otherwise a COUNT query runs. Lists loaded by readByLessonId hold no EX8
     * rows, so those lessons add nothing for EX8, while the query path does count EX8 rows.
     */
    public long getExerciseCount(List<Lesson> lessons) {
        long count = 0;
        for (Lesson lesson : lessons) {
            if (lesson.getLessonContents() != null) {
                for (LessonContent lessonContent : lesson.getLessonContents()) {
                    count += mTypeList.contains(lessonContent.getTypeStr()) ? 1 : 0;
                }
            } else {
                count += getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.eq(lesson.getId()),
                        LessonContentDao.Properties.TypeStr.in(mTypeList)).count();
            }
        }
        return count;
    }

    /**
     * Counts exercises for each lesson from the database and ignores any contents already loaded;
     * a lesson with no matching rows adds nothing, and updCount decides how much each row adds.
     */
    public long getExerciseCountDef(List<Lesson> lessons) {
        long count = 0;
        for (Lesson lesson : lessons) {
            List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.eq(lesson.getId()),
                    LessonContentDao.Properties.TypeStr.in(mTypeList)).list();
            if (lessonContents != null && !lessonContents.isEmpty()) {
                count = updCount(lessonContents, count);
            }
        }
        return count;
    }

    /**
     * Adds one for each non-EX8 row; an EX8 row adds one only when its value holds a non-empty
     * not-complete list. So 3 ordinary rows plus an EX8 row with an empty list add 3. If a row
     * throws, the exception is logged and that row adds nothing.
     */
    private long updCount(List<LessonContent> lessonContents, long count) {
        for (LessonContent lessonContent : lessonContents) {
            if (lessonContent.getLessonContentType().equals(LessonContentType.EX8)) {
                try {
                    count += lessonContent.getValue() == null ? 0 : (lessonContent.getValue().getNotCompleteExerciseList().isEmpty() ? 0 : 1);
                }catch (Exception e){
                    Log.e(LessonContentDBService.class.getSimpleName(), e.getMessage(),e);
                }
            } else {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Counts finished EX1–EX7 contents of the lessons. A row is finished when its completed words
     * reach MaxCount, or when its old status is set to something other than NOT_STARTED; a null
     * old status counts as NOT_STARTED. For example, MaxCount 10 with 10 completed words counts,
     * while 3 completed words with a null old status does not.
     */
    public long getExerciseCountComplite(List<Lesson> lessons) {
        long count = 0;
        for (Lesson lesson : lessons) {
            List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder()
                    .where(LessonContentDao.Properties.LessonId.eq(lesson.getId()),
                            LessonContentDao.Properties.TypeStr.in(mTypeListNo8)).list();
            for (LessonContent lessonContent : lessonContents) {
                boolean res = false;
                try {
                    res = lessonContent.getMaxCount() <= lessonContent.getValue().getCompleteWordCount()
                            || !(lessonContent.getValue().getStatusOld() != null ? lessonContent.getValue().getStatusOld() :
                            ExerciseValue.Status.NOT_STARTED.name()).equals(ExerciseValue.Status.NOT_STARTED.name());
                }catch (Exception e){
                    // Any exception, such as a null value reached through getValue(), is logged,
                    // and the row then counts as not finished.
                    Log.e(LessonContentDBService.class.getSimpleName(), e.getMessage(),e);
                }
                if (!res) {
                    Log.e(getClass().getSimpleName(), "");
                }
                count += res ? 1 : 0;
            }

        }
        return count;
    }

    /**
     * Reads the content by primary key and attaches the value the value service returns for its
     * type, its id and pExerciseNumber. The row must exist, because its fields are read without a
     * check.
     */
    public LessonContent readByIdAndWeekId(int pExerciseNumber, long id) {
        LessonContent obj = super.readById(id);
        ExerciseValue exerciseValue = mExerciseValueDBService.readByContentId(pExerciseNumber, obj.getLessonContentType(), obj.getId() );
        obj.setValue(exerciseValue);
        return obj;
    }

    /**
     * Returns the last matching row in query order, or null when the lesson has no content of that
     * type; no value is attached.
     */
    public LessonContent readByLessonIdAndType(long lessonId, LessonContentType type) {
        List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.eq(lessonId)
                , LessonContentDao.Properties.TypeStr.eq(type.name())).list();
        if (lessonContents != null && !lessonContents.isEmpty()) {
            return lessonContents.get(lessonContents.size() - 1);
        }
        return null;
    }

    /**
     * Plain lookup across lessons and types, with no values attached; it returns a new empty list
     * rather than null when nothing matches.
     */
    public List<LessonContent> readListLessonType(List<Long> ids, List<String> types) {
        List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.TypeStr.in(types)
                , LessonContentDao.Properties.LessonId.in(ids)).list();
        if (lessonContents != null && !lessonContents.isEmpty()) {
            return lessonContents;
        }
        return new ArrayList<>();
    }

    /**
     * Like readListLessonType but for one lesson, and each row also gets its value for
     * pExerciseNumber from the value service.
     */
    public List<LessonContent> readByLessonIdAndType(int pExerciseNumber, long lessonId, List<String> types) {
        List<LessonContent> lessonContents = getDaoObject(getSession()).queryBuilder().where(LessonContentDao.Properties.LessonId.eq(lessonId),
                LessonContentDao.Properties.TypeStr.in(types)).list();
        if (lessonContents != null && !lessonContents.isEmpty()) {
            for (LessonContent lessonContent : lessonContents) {
                ExerciseValue exerciseValue = mExerciseValueDBService.readByContentId(pExerciseNumber, lessonContent.getLessonContentType(), lessonContent.getId());
                lessonContent.setValue(exerciseValue);
            }
            return lessonContents;
        }
        return new ArrayList<>();
    }

    /**
     * Finds the EX1 and EX7 contents of the lessons that are flagged InTheEnd; values are not
     * attached.
     */
    public List<LessonContent> readEndList(List<Long> ids) {
        List<LessonContent> lessonContents;
        List<String> types = new ArrayList<>(Arrays.asList(LessonContentType.EX1.name(), LessonContentType.EX7.name()));
        lessonContents = getDaoObject(getSession()).queryBuilder()
                .where(LessonContentDao.Properties.TypeStr.in(types), LessonContentDao.Properties.InTheEnd.eq(true)
                        , LessonContentDao.Properties.LessonId.in(ids)).list();
        if (lessonContents != null && !lessonContents.isEmpty()) {
            return lessonContents;
        }
        return new ArrayList<>();
    }

    /**
     * Builds the repeat list of EX8 contents: for each lesson it gets or creates the EX8 row and
     * keeps it only if its value has pending not-complete items.
     */
    public List<LessonContent> readListLessonEX8(int pExerciseNumber, List<Long> lessonIds) {
        List<LessonContent> result = new ArrayList<>();
        for (Long lessonId : lessonIds) {
            LessonContent lessonContentEx8 = getLessonContentEx8(pExerciseNumber, lessonId);
            if (!lessonContentEx8.getValue().getNotCompleteExerciseList().isEmpty()) {
                // Resets the in-memory copy so it starts as a new exercise sized to its pending
                // items; with 4 pending items MaxCount becomes 4 and both counts become 0. Nothing
                // is saved here.
                lessonContentEx8.setMaxCount(lessonContentEx8.getValue().getNotCompleteExerciseList().size());
                lessonContentEx8.setCompleteCount(0);
                lessonContentEx8.setInTheEnd(false);
                lessonContentEx8.getValue().setCompleteWordCount(0);
                lessonContentEx8.getValue().setStatus(ExerciseValue.Status.NOT_STARTED);
                result.add(lessonContentEx8);
            }
        }
        return result;
    }

    /**
     * Returns the lesson's EX8 content, creating it when absent. Its value is read back from the
     * value service, and when there is one, its not-complete list is read from
     * NotCompleteExerciseDBService.
     */
    public LessonContent getLessonContentEx8(int pExerciseNumber, long lessonId) {
        LessonContent lessonContent = readByLessonIdAndType(lessonId, LessonContentType.EX8);
        if (lessonContent == null) {
            lessonContent = createLessonContentEx8(lessonId);
        }
        // The value set by createLessonContentEx8 is replaced by the one read back, so a new row
        // and an existing row come back in the same shape.
        ExerciseValue exerciseValue = mExerciseValueDBService.readByContentId(pExerciseNumber, lessonContent.getLessonContentType(), lessonContent.getId());
        lessonContent.setValue(exerciseValue);
        if (exerciseValue != null){
            exerciseValue.setNotCompleteExerciseList(mNotCompleteExerciseDBService.readByExerciseValueId(exerciseValue.getId()));
        }
        return lessonContent;
    }

    /**
     * Stores a hidden EX8 row for the lesson with Order set to Integer.MAX_VALUE, so
     * Order-ascending sorts put it last, plus an empty ExerciseValue linked to it.
     */
    public LessonContent createLessonContentEx8(long lessonId) {
        LessonContent lessonContent = new LessonContent();
        lessonContent.setLessonContentType(LessonContentType.EX8);
        lessonContent.setVisible(false);
        lessonContent.setLessonId(lessonId);
        lessonContent.setOrder(Integer.MAX_VALUE);
        // super.save stores only the row and fills in its id, and the value can be linked only
        // after that; this class's own save would also pass the still-unset value to the value
        // service.
        super.save(lessonContent);
        ExerciseValue value = new ExerciseValue();
        value.setLessonContentId(lessonContent.getId());
        mExerciseValueDBService.save(value);
        lessonContent.setValue(value);
        return lessonContent;
    }

    // SAVING
    @Override
    public void saveAll(List<LessonContent> list) {
        // Rows are written first so each one has an id to copy into its value; contents without a
        // value are skipped when values are collected.
        super.saveAll(list);
        List<ExerciseValue> values = new ArrayList<>();
        for (LessonContent lessonContent : list) {
            prepareExerciseValueToSave(lessonContent);
            if (lessonContent.getValue() != null) {
                values.add(lessonContent.getValue());
            }
        }
        mExerciseValueDBService.saveAll(values);
    }

    @Override
    public void save(LessonContent obj) {
        // Same order as saveAll, but the value is passed on to the value service even when it is
        // null.
        super.save(obj);
        prepareExerciseValueToSave(obj);
        mExerciseValueDBService.save(obj.getValue());
    }

    /**
     * Copies the content's id into its value's foreign key, so the content must have been saved
     * first.
     */
    protected void prepareExerciseValueToSave(LessonContent lessonContent) {
        if (lessonContent.getValue() != null) {
            lessonContent.getValue().setLessonContentId(lessonContent.getId());
        }
    }

}
