/*
 * Loads the not-complete exercise entries of one exercise value, deleting repeated entries from
 * the database as it goes, and links each entry to its VocabWord or SentenceRus. Entries are split
 * by source type: EXAMPLE entries are checked against one list of seen server ids and SENTENCE
 * entries against another. The two lists then drive the batch lookups in updListCor.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.NotCompleteExerciseDao;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.VocabWord;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotCompleteExerciseDBService extends BaseDBService<NotCompleteExercise> {

    private SentenceRusDBService mSentenceRusDBService = DaoServiceFactory.getInstance().getService(SentenceRusDBService.class);
    private VocabWordDBService mVocabWordDBService = DaoServiceFactory.getInstance().getService(VocabWordDBService.class);

    protected NotCompleteExerciseDBService(DaoSession daoSession) {
        super(daoSession);
    }

    @Override
    protected AbstractDao<NotCompleteExercise, Long> getDaoObject(DaoSession session) {
        return session.getNotCompleteExerciseDao();
    }

    /**
     * Keeps the first EXAMPLE entry seen for a server id and deletes later ones from the database;
     * the empty-list branch simply lets the first entry in.
     */
    private void initEx(List<Long> exampleIds, List<NotCompleteExercise> result, NotCompleteExercise notCompleteExercise) {
        if (!exampleIds.isEmpty()){
            if (!exampleIds.contains(notCompleteExercise.getServerId())){
                exampleIds.add(notCompleteExercise.getServerId());
                result.add(notCompleteExercise);
            }else {
                delete(notCompleteExercise);
            }
        }else {
            exampleIds.add(notCompleteExercise.getServerId());
            result.add(notCompleteExercise);
        }
    }

    /**
     * Same rule as initEx, but for SENTENCE entries with their own id list, so an example and a
     * sentence may share a server id.
     */
    private void initSent(List<Long> sentenceIds, List<NotCompleteExercise> result, NotCompleteExercise notCompleteExercise) {
        if (!sentenceIds.isEmpty()){
            if (!sentenceIds.contains(notCompleteExercise.getServerId())){
                sentenceIds.add(notCompleteExercise.getServerId());
                result.add(notCompleteExercise);
            }else {
                delete(notCompleteExercise);
            }
        }else {
            sentenceIds.add(notCompleteExercise.getServerId());
            result.add(notCompleteExercise);
        }
    }

    /**
     * Entries whose source type is neither EXAMPLE nor SENTENCE are left out of the result. For
     * EXAMPLE server ids 5, 5 and 7, the result keeps the first 5 and the 7, and the second 5 row
     * is deleted. With no rows, the query's own empty list is returned.
     */
    public List<NotCompleteExercise> readByExerciseValueId(long exerciseValueId) {
        List<NotCompleteExercise> notCompleteExerciseList = getDaoObject(getSession()).queryBuilder().where(NotCompleteExerciseDao.Properties.ExerciseValueId.eq(exerciseValueId)).list();
        if (notCompleteExerciseList != null && !notCompleteExerciseList.isEmpty()) {
            List<Long> exampleIds = new ArrayList<>();
            List<Long> sentenceIds = new ArrayList<>();
            List<NotCompleteExercise> result = new ArrayList<>();
            for (NotCompleteExercise notCompleteExercise : notCompleteExerciseList) {
                switch (notCompleteExercise.getValueTypeSource()) {
                    case EXAMPLE:
                        initEx(exampleIds, result, notCompleteExercise);
                        break;
                    case SENTENCE:
                        initSent(sentenceIds, result, notCompleteExercise);
                        break;
                }
            }
            updListCor(exampleIds, sentenceIds, result);
            return result;
        }
        return notCompleteExerciseList;
    }

    /**
     * Looks up words and sentences with one call each, using the collected ids; an entry whose id
     * is not found keeps its link unset.
     */
    private void updListCor(List<Long> exampleIds, List<Long> sentenceIds, List<NotCompleteExercise> notCompleteExerciseList) {
        Map<Long, VocabWord> vocabWordList = mVocabWordDBService.readByServerIdsLong(exampleIds);
        Map<Long, SentenceRus> sentenceRusList = mSentenceRusDBService.readByServerIds(sentenceIds);
        for (NotCompleteExercise notCompleteExercise : notCompleteExerciseList) {
            switch (notCompleteExercise.getValueTypeSource()) {
                case EXAMPLE:
                    // continue here moves on to the next entry of the for loop, not just out of
                    // the switch.
                    if (!vocabWordList.containsKey(notCompleteExercise.getServerId())) continue;
                    notCompleteExercise.setVocabWord(vocabWordList.get(notCompleteExercise.getServerId()));
                    break;
                case SENTENCE:
                    if (!sentenceRusList.containsKey(notCompleteExercise.getServerId())) continue;
                    notCompleteExercise.setSentenceRus(sentenceRusList.get(notCompleteExercise.getServerId()));
                    break;
            }
        }
    }

}
