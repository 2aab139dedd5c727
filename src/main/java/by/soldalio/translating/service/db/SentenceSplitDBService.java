/*
 * Reads sentence splits by the server id of the English sentence they belong to, and deletes
 * splits. Lists longer than MAX_SIZE are handled in chunks of MAX_SIZE followed by one remainder
 * chunk, for both reads and deletes.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.SentenceSplitDao;
import by.soldalio.translating.dao.model.SentenceSplit;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class SentenceSplitDBService extends BaseDBService<SentenceSplit> {

    protected SentenceSplitDBService(DaoSession session) {
        super(session);
    }


    @Override
    protected AbstractDao<SentenceSplit, Long> getDaoObject(DaoSession session) {
        return session.getSentenceSplitDao();
    }

    /**
     * Returns all splits of a single English sentence.
     */
    public List<SentenceSplit> readBySentenceEngServerId(Long serverId) {
        return getDaoObject(getSession()).queryBuilder().where(SentenceSplitDao.Properties.EngServerId.eq(serverId)).list();
    }

    /**
     * Chunk size shared by the list read and deleteAll.
     */
    public static final int MAX_SIZE = 500;

    /**
     * For example, 1,100 ids run queries of 500, 500 and 100 ids, with the results appended in
     * chunk order. The chunks are subList views of the caller's list, which must not change while
     * this runs.
     */
    public List<SentenceSplit> readBySentenceEngServerId(List<Long> serverIds) {
        List<SentenceSplit> list = new ArrayList<>();
        if (serverIds.size() > MAX_SIZE) {
            int count = serverIds.size() / MAX_SIZE;
            for (int i = 0; i < count; i++) {
                List<Long> ids = serverIds.subList(i * MAX_SIZE, (i + 1) * MAX_SIZE);
                list.addAll(getDaoObject(getSession()).queryBuilder().where(SentenceSplitDao.Properties.EngServerId.in(ids)).list());
            }
            List<Long> ids = serverIds.subList(count * MAX_SIZE, serverIds.size());
            list.addAll(getDaoObject(getSession()).queryBuilder().where(SentenceSplitDao.Properties.EngServerId.in(ids)).list());
        } else {
            list = getDaoObject(getSession()).queryBuilder().where(SentenceSplitDao.Properties.EngServerId.in(serverIds)).list();
        }

        return list;
    }

    /**
     * Each chunk is a subList view passed to the base deleteAll, so at most 500 entities go to one
     * base delete.
     */
    @Override
    public void deleteAll(List<SentenceSplit> entities) {
        if (entities.size() > MAX_SIZE) {
            int count = entities.size() / MAX_SIZE;
            for (int i = 0; i < count; i++) {
                List<SentenceSplit> list = entities.subList(i * MAX_SIZE, (i + 1) * MAX_SIZE);
                super.deleteAll(list);
            }
            List<SentenceSplit> list = entities.subList(count * MAX_SIZE, entities.size());
            super.deleteAll(list);
        } else {
            super.deleteAll(entities);
        }



    }
}
