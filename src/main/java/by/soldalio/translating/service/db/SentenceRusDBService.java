/*
 * Reads Russian sentences by group or server id and attaches to each the English sentences listed
 * in its engArrIds through SentenceEngDBService. Large server-id lookups are split into chunks of
 * MAX_SIZE ids, and saveAll replaces stored rows that have the same server ids.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.SentenceRusDao;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SentenceRusDBService extends BaseDBService<SentenceRus> {

    private SentenceEngDBService mSentenceEngDBService;
    /**
     * Chunk size for the IN-list lookups in readServerIds.
     */
    public static final int MAX_SIZE=500;

    protected SentenceRusDBService(DaoSession session) {
        super(session);
        mSentenceEngDBService = DaoServiceFactory.getInstance().getService(SentenceEngDBService.class);
    }

    @Override
    protected AbstractDao<SentenceRus, Long> getDaoObject(DaoSession session) {
        return session.getSentenceRusDao();
    }

    /**
     * An empty or null result is returned as the DAO gave it, without English sentences.
     */
    public List<SentenceRus> readByGroupId(Long groupId) {
        List<SentenceRus> list = getDaoObject(getSession()).queryBuilder().where(SentenceRusDao.Properties.GroupId.eq(groupId)).list();
        if (list == null || list.isEmpty()) {
            return list;
        }
        for (SentenceRus ru : list) {
            addFields(ru);
        }
        return list;
    }

    /**
     * Runs one English-sentence query per Russian sentence, matching its engArrIds against English
     * server ids.
     */
    private void addFields(SentenceRus ru) {
        List<SentenceEng> sentenceEng = mSentenceEngDBService.readByServerIds(ru.getEngArrIds());
        ru.setSentenceEngList(sentenceEng);
    }

    /**
     * Keyed by server id, so a later row with the same id replaces an earlier one; no match gives
     * an empty map.
     */
    public Map<Long, SentenceRus> readByServerIds(List<Long> serverId) {
        List<SentenceRus> list = getDaoObject(getSession()).queryBuilder().where(SentenceRusDao.Properties.ServerId.in(serverId)).list();
        Map<Long, SentenceRus> map = new HashMap<>();
        if (list == null || list.isEmpty()) {
            return map;
        }
        for (SentenceRus ru : list) {
            addFields(ru);
            map.put(ru.getServerId(), ru);
        }
        return map;
    }

    /**
     * For example, 1,234 ids give count 2, so chunks [0, 500) and [500, 1000) are queried, then
     * the remainder [1000, 1234). Lists of 500 or fewer ids use a single query.
     */
    public List<SentenceRus> readServerIds(List<Long> serverIds) {
        List<SentenceRus> list = new ArrayList<>();

        // query in chunks to stay under the SQL parameter limit
        if(serverIds.size()>MAX_SIZE){
            int count = serverIds.size()/MAX_SIZE;
            for(int i=0;i<count;i++){
                List<Long> ids =serverIds.subList(i*MAX_SIZE,(i+1)*MAX_SIZE);
                list.addAll(getDaoObject(getSession()).queryBuilder().where(SentenceRusDao.Properties.ServerId.in(ids)).list());
            }
            List<Long> ids =serverIds.subList(count*MAX_SIZE,serverIds.size());
            list.addAll(getDaoObject(getSession()).queryBuilder().where(SentenceRusDao.Properties.ServerId.in(ids)).list());
        }else{
            list = getDaoObject(getSession()).queryBuilder().where(SentenceRusDao.Properties.ServerId.in(serverIds)).list();
        }
        if (list == null || list.isEmpty()) {
            return list;
        }
        for (SentenceRus ru : list) {
            addFields(ru);
        }
        return list;
    }

    /**
     * Rows already stored under the incoming server ids are deleted before the save, so saving
     * again does not leave two rows per server id.
     */
    @Override
    public void saveAll(List<SentenceRus> entities) {
        List<Long> serverIds= new ArrayList<>();
        for(SentenceRus sentenceRus:entities){
            serverIds.add(sentenceRus.getServerId());
        }
        List<SentenceRus> list = readServerIds(serverIds);
        super.deleteAll(list);
        super.saveAll(entities);
    }
}
