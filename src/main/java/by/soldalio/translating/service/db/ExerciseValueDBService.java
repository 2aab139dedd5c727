/*
 * Reads and deletes exercise values tied to lesson content rows. Deletion works in chunks of at
 * most MAX_SIZ ids, and it removes the vocabulary words a value refers to before removing the
 * value rows themselves. Reads attach the last stored value to each lesson content; for SIM
 * content they also load its vocabulary words through the VocabWordDBService taken from the
 * factory.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.ExerciseValueDao;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.model.LessonContentType;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class ExerciseValueDBService extends BaseDBService<ExerciseValue> {

    public static final int MAX_SIZ = 500;

    private VocabWordDBService mVocabWordDBService;

    protected ExerciseValueDBService(DaoSession session) {
        super(session);
        // The factory must already be initialised. This call runs inside the factory's own
        // getService call that is building this service.
        mVocabWordDBService = DaoServiceFactory.getInstance().getService(VocabWordDBService.class);
    }

    @Override
    protected AbstractDao<ExerciseValue, Long> getDaoObject(DaoSession dao) {
        return dao.getExerciseValueDao();
    }


    public void deleteByLessonContentIds(List<Long> ids) {

        // Example with 1200 ids: size is 2, so the loop removes slices 0–500 and 500–1000, and the
        // call after it removes 1000–1200. Each IN query holds at most 500 ids.
        if (ids.size() > MAX_SIZ) {
            int size = ids.size() / MAX_SIZ;

            for (int i = 0; i < size; i++) {
                removePart(ids.subList(i * MAX_SIZ, ((i + 1) * MAX_SIZ)));
            }
            removePart(ids.subList(size * MAX_SIZ, ids.size()));

        } else removePart(ids);

    }

    private void removePart(List<Long> part) {

        List<ExerciseValue> l = getDaoObject(getSession()).queryBuilder().where(ExerciseValueDao.Properties.LessonContentId.in(part)).orderAsc(ExerciseValueDao.Properties.LessonContentId).list();

        List<Integer> workIds = new ArrayList<>();
        for (ExerciseValue value : l) {
            // Values whose IntArrayStr is null or empty are skipped before getSIMValue is called.
            if (value.getIntArrayStr() == null || value.getIntArrayStr().isEmpty()) continue;

            workIds.addAll(value.getSIMValue());
        }

        //удаляю слова
        mVocabWordDBService.removeIds(workIds);

        super.deleteAll(l);
    }



    public void removeWeek(List<LessonContent> list){
        List<Long> ids = new ArrayList<>();
        for(LessonContent item: list){
            // LessonContent ids are what deleteByLessonContentIds matches against LessonContentId.
            ids.add(item.getId());
        }
        deleteByLessonContentIds(ids);
    }

    /**
     * A single query loads the values for all given contents, sorted by LessonContentId. Each
     * content gets the last of its matches, and contents with no match are left unchanged. The
     * same list is returned, changed in place.
     */
    public List<LessonContent> readByContentId(int createType, List<LessonContent> list) {
        List<Long> ids = new ArrayList<>();
        for (LessonContent item : list) {
            ids.add(item.getId());
        }
        List<ExerciseValue> l = getDaoObject(getSession()).queryBuilder().where(ExerciseValueDao.Properties.LessonContentId.in(ids)).orderAsc(ExerciseValueDao.Properties.LessonContentId).list();
        if (l == null || l.isEmpty()) {
            return list;
        }
        for (LessonContent item : list) {
            List<ExerciseValue> newist = new ArrayList<>();
            for (ExerciseValue lv : l) {
                if (lv.getLessonContentId().equals(item.getId())) {
                    newist.add(lv);
                }
            }
            if(newist.isEmpty()){
                continue;
            }
            ExerciseValue lv = newist.get(newist.size()-1);
            updExvalue(createType, item.getLessonContentType(), lv);
            item.setValue(lv);
        }
        return list;
    }



    /**
     * Returns null when the content has no value; otherwise it uses the last row of an unordered
     * query.
     */
    public ExerciseValue readByContentId(int createType, LessonContentType contentType, long contentId) {
        List<ExerciseValue> l = getDaoObject(getSession()).queryBuilder().where(ExerciseValueDao.Properties.LessonContentId.eq(contentId)).list();
        if (l == null || l.isEmpty()) {
            return null;
        }

        ExerciseValue exersValue = l.get(l.size()-1);
        updExvalue(createType, contentType, exersValue);
        return exersValue;
    }

    /**
     * Only SIM content has its vocabulary words loaded, from the ids in getSIMValue; values of
     * other types are left untouched.
     */
    private void updExvalue(int createType, LessonContentType contentType, ExerciseValue exersValue) {
        switch (contentType) {
            case SIM:
                exersValue.setVocabWords(mVocabWordDBService.readByIds(createType, exersValue.getSIMValue()));
                break;
        }
    }
}
