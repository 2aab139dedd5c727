/*
 * Reads SentenceEng rows by server id in chunks and attaches each sentence's splits, keeping one
 * split per position. Saving replaces any stored rows that have the same server ids.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.SentenceEngDao;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceSplit;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SentenceEngDBService extends BaseDBService<SentenceEng> {

    private SentenceSplitDBService mSentenceSplitDBService = DaoServiceFactory.getInstance().getService(SentenceSplitDBService.class);

    protected SentenceEngDBService(DaoSession daoSession) {
        super(daoSession);
    }

    @Override
    protected AbstractDao<SentenceEng, Long> getDaoObject(DaoSession session) {
        return session.getSentenceEngDao();
    }

    /**
     * Largest number of ids sent in one IN query.
     */
    public static final int MAX_SIZE = 500;

    /**
     * Queries in chunks of MAX_SIZE when the list is larger; 750 ids give chunk 0–500 and
     * remainder 500–750. It then loads the splits for every sentence found.
     */
    public List<SentenceEng> readByServerIds(List<Long> ids) {
        List<SentenceEng> rez = new ArrayList<>();
        if (ids.size() > MAX_SIZE) {
            int partCount = ids.size() / MAX_SIZE;
            int i = 0;
            for (; i < partCount; i++) {
                List<Long> part = ids.subList(i * MAX_SIZE, (i + 1) * MAX_SIZE);
                List<SentenceEng> sentenceEngList = getDaoObject(getSession()).queryBuilder().where(SentenceEngDao.Properties.ServerId.in(part)).list();
                rez.addAll(sentenceEngList);
            }
            List<Long> part = ids.subList(i * MAX_SIZE, ids.size());
            List<SentenceEng> sentenceEngList = getDaoObject(getSession()).queryBuilder().where(SentenceEngDao.Properties.ServerId.in(part)).list();
            rez.addAll(sentenceEngList);
        } else {
            rez = getDaoObject(getSession()).queryBuilder().where(SentenceEngDao.Properties.ServerId.in(ids)).list();
        }

        if (rez != null && !rez.isEmpty()) {
            for (SentenceEng sentenceEng : rez) {
               addFields(sentenceEng);
            }
            return rez;
        }
        return rez;
    }

    /**
     * Keeps one split per NumberPosition, with the last one read winning, and reuses the fetched
     * list to hold them; their order then follows the HashMap's iteration, not the query.
     */
    private void addFields(SentenceEng sentenceEng) {
        List<SentenceSplit> splits = mSentenceSplitDBService.readBySentenceEngServerId(sentenceEng.getServerId());
        Map<Integer, SentenceSplit> result = new HashMap<>();
        for (SentenceSplit sentenceSplit : splits){
            result.put(sentenceSplit.getNumberPosition(),sentenceSplit);
        }
        splits.clear();
        splits.addAll(result.values());
        sentenceEng.setSplits(splits);
    }

    /**
     * Deletes stored rows that share the incoming server ids before saving, so each server id ends
     * up holding the new row; the lookup also loads splits, which the delete does not need.
     */
    @Override
    public void saveAll(List<SentenceEng> sentenceEngs) {
        List<Long> ids = new ArrayList<>();
        for (SentenceEng sentenceEng : sentenceEngs) {
            ids.add(sentenceEng.getServerId());
        }
        super.deleteAll(readByServerIds(ids));
        super.saveAll(sentenceEngs);
    }

}
