/*
 * Stores course weeks locally through a greenDAO session and matches them to server data by server
 * id. generateWeekModels sends incoming WeekItems through removeOld, so only ids not yet stored
 * are inserted. The overridden readAll and the single-week reads then recompute each exercise
 * total through the lesson service. Progress checks compare the stored total and completed counts,
 * and deleteAll also clears lessons and vocabulary words.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.WeekDao;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.service.request.model.WeekItem;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class WeekDBService extends BaseDBService<Week> {

    public static final int WEEK_COUNT = 24;

    private LessonDBService mLessonDBService;
    private VocabWordDBService mVocabWordDBService;

    /**
     * Both helper services come from the factory singleton during construction, so the factory
     * must be able to build them at that point.
     */
    protected WeekDBService(DaoSession daoSession) {
        super(daoSession);
        mLessonDBService = DaoServiceFactory.getInstance().getService(LessonDBService.class);
        mVocabWordDBService = DaoServiceFactory.getInstance().getService(VocabWordDBService.class);
    }

    @Override
    protected AbstractDao<Week, Long> getDaoObject(DaoSession daoSession) {
        return daoSession.getWeekDao();
    }

    /**
     * Keeps only incoming items whose id has no stored row. Example: incoming ids 1, 2 and 3 with
     * week 2 stored returns items 1 and 3. With nothing stored, the input list itself is returned.
     */
    public List<WeekItem> removeOld(List<WeekItem> models) {
        List<Integer> ids = new ArrayList<>();
        for (WeekItem model : models) {
            ids.add(model.getId());
        }
        List<Week> weeks = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.in(ids))
                .orderAsc(WeekDao.Properties.WeekNumber)
                .list();

        if (null == weeks || weeks.isEmpty()) {
            return models;
        } else {
            for (Week week : weeks) {
                if (ids.contains(week.getServerId())) {
                    // remove gets an Integer here, so it deletes one matching element, not an
                    // index. An id sent twice with one stored row keeps one copy in the list, and
                    // both duplicate items pass the filter.
                    ids.remove(week.getServerId());
                }
            }
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }else {
                List<WeekItem> list = new ArrayList<>();
                for (WeekItem item : models){
                    if (!ids.contains(item.getId())){
                        continue;
                    }
                    list.add(item);
                }
                return list;
            }
        }


    }

    /**
     * The format receives the position, so "Week %d" with position 3 gives "Week 3". New rows
     * start NOT_LOADED with zero counts and time, and are bought only when freeTry is 1. If every
     * item is already stored, nothing is written.
     */
    public List<Week> generateWeekModels(String formatString, List<WeekItem> newModels) {
        List<WeekItem> models = removeOld(newModels);
        if (models.isEmpty()){
            return readAll();
        }
        List<Week> weeks = new ArrayList<>();
        for (WeekItem model : models) {
            Week week = new Week();
            week.setServerId(model.getId());
            week.setWeekNumber(model.getPos());
            week.setName(model.getName());
            week.setStatus(Week.Status.NOT_LOADED);
            week.setBuy(model.getFreeTry() == 1);
            week.setCompleteExerciseCount(0L);
            week.setAllExerciseCount(0L);
            week.setTime(0L);
            week.setStatusDescription(String.format(formatString, model.getPos()));
            weeks.add(week);
        }
        saveAll(weeks);
        return readAll();

    }

    /**
     * Unlike super.readAll, rows are ordered by week number and each gets its exercise total
     * recomputed. A null or empty query result becomes a new empty list.
     */
    @Override
    public List<Week> readAll() {
        List<Week> list = getDaoObject(getSession()).queryBuilder()
                .orderAsc(WeekDao.Properties.WeekNumber)
                .list();
        if (null == list || list.isEmpty()) {
            return new ArrayList<>();
        } else {
            for (Week week : list) {
                setFields(week);
            }
            return list;
        }
    }

    /**
     * Rewrites the bought flag on every row: a week is bought only if its server id, as a string,
     * is in the list. Weeks missing from the list, including ones bought through a free try,
     * become unbought. Example: ["3","5"] marks only weeks 3 and 5.
     */
    public void updatePaidWeeks(List<String> payedlist) {
        List<Week> weeks = super.readAll();
        for (Week week : weeks) {
            week.setBuy(payedlist.contains(String.valueOf(week.getServerId())) && !payedlist.isEmpty());
        }
        super.saveAll(weeks);
    }

    /**
     * Only the total is refreshed; the completed count stays as stored.
     */
    private void setFields(Week week) {
        week.setAllExerciseCount(mLessonDBService.getExerciseCount((week.getServerId().intValue())));
    }

    /**
     * Uses the base readAll, so rows get lessons but not the week-number ordering or the
     * recomputed totals of the overridden readAll.
     */
    public List<Week> readAllWithLessons() {
        List<Week> weeks = super.readAll();
        loadLessons(weeks);
        return weeks;
    }

    private void loadLessons(List<Week> weeks) {
        for (Week week : weeks) {
            week.setLessons(mLessonDBService.readByWeekNumber(week.getServerId()));
        }
    }


    /**
     * Deletes every row whose server id equals the argument. Lessons and words stay.
     */
    public void removeWeek(int weekNumber) {
        List<Week> list = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.eq(weekNumber))
                .list();
        if (null == list || list.isEmpty()) {

        } else {
            super.deleteAll(list);
        }
    }

    @Override
    public void deleteAll() {
        super.deleteAll();
        mLessonDBService.deleteAll();
        mVocabWordDBService.deleteAll();
    }

    /**
     * Collects lower server ids whose stored counts show every exercise done. A zero total is
     * skipped, so 10 of 10 counts but 0 of 0 does not.
     */
    public List<Integer> loadPrevWeeks(int weekNumber) {
        List<Week> list = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.lt(weekNumber))
                .list();
        if (null == list || list.isEmpty()) {
            return new ArrayList<>();
        } else {
            List<Integer> newList = new ArrayList<>();
            for (Week week : list) {
                if (week.getAllExerciseCount().equals(week.getCompleteExerciseCount())
                        && week.getAllExerciseCount() != 0) {
                    newList.add(week.getServerId());
                }
            }
            return newList;
        }
    }

    /**
     * Unlike loadPrevWeeks, a zero total counts here, so a week reset by remevoWeek to 0 of 0
     * reports complete.
     */
    public boolean isCompleteWeek(int currentWeek) {
        List<Week> list = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.eq(currentWeek))
                .list();
        if (null == list || list.isEmpty()) {
            return false;
        } else {
            for (Week week : list) {
                if (week.getAllExerciseCount().equals(week.getCompleteExerciseCount())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True as soon as one lower server id is complete, not only when all of them are.
     */
    public boolean isCompletePrevWeeks(int currentWeek) {
        List<Integer> prevWeeks = loadPrevWeeks(currentWeek);
        return null != prevWeeks && !prevWeeks.isEmpty();
    }

    /**
     * Steps the matched row's local primary key down by one and loads that row. If no row has that
     * key, for example after a delete, the result is null.
     */
    public Week readPrevWeekNumber(int currentWeek) {
        List<Week> currentWeeks = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.eq(currentWeek))
                .list();
        if (null == currentWeeks || currentWeeks.isEmpty()) {
            return null;
        } else {
            // the previous week is the row stored right before the current one
            List<Week> list = getDaoObject(getSession()).queryBuilder()
                    .where(WeekDao.Properties.Id.eq(currentWeeks.get(currentWeeks.size() - 1).getId() - 1L))
                    .list();
            if (null == list || list.isEmpty()) {
                return null;
            } else {
                Week week = list.get(list.size() - 1);
                week.setLessons(mLessonDBService.readByWeekNumber(week.getServerId()));
                setFields(week);
                return week;
            }
        }
    }

    /**
     * Ordering by local id and taking the last element picks the newest row when a server id is
     * stored more than once.
     */
    public Week readByWeekNumber(int weekNumber) {
        List<Week> list = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.eq(weekNumber))
                .orderAsc(WeekDao.Properties.Id)
                .list();
        if (null == list || list.isEmpty()) {
            return null;
        } else {
            Week week = list.get(list.size() - 1);
            week.setLessons(mLessonDBService.readByWeekNumber(week.getServerId()));
            setFields(week);
            return week;
        }

    }

    /**
     * Compares with the oldest stored row for this server id and keeps the larger time, so a
     * stored 120 and an incoming 90 save 120.
     */
    public void saveCheck(Week week) {
        List<Week> list = getDaoObject(getSession()).queryBuilder()
                .where(WeekDao.Properties.ServerId.eq(week.getServerId()))
                .orderAsc(WeekDao.Properties.Id)
                .list();

        if (null == list || list.isEmpty()) {
            super.save(week);
        } else {
            Week week1 = list.get(0);
            week.setTime(Math.max(week.getTime(), week1.getTime()));
            super.save(week);
        }
    }

    /**
     * Resets progress but keeps the row, unlike removeWeek.
     */
    public void remevoWeek(Week week) {
        week.setStatus(Week.Status.NOT_LOADED);
        week.setTime(0L);
        week.setCompleteExerciseCount(0L);
        week.setAllExerciseCount(0L);
        super.save(week);


    }
}
