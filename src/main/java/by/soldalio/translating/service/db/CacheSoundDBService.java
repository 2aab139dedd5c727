/*
 * Stores and looks up cached sound paths keyed by server id, topic id and number, using the
 * generic greenDAO save and query methods of its base class.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.CacheSoundDao;
import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.model.CacheSound;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

public class CacheSoundDBService extends BaseDBService<CacheSound> {


    /**
     * This constructor is protected; DaoServiceFactory reaches it through reflection with
     * setAccessible.
     */
    protected CacheSoundDBService(DaoSession session) {
        super(session);
    }

    @Override
    protected AbstractDao<CacheSound, Long> getDaoObject(DaoSession dao) {
        return dao.getCacheSoundDao();
    }

    /**
     * All three conditions must match together. It returns the first matching row, or null when
     * there is none; when there are duplicates, the query's own order decides which one comes
     * first.
     */
    public CacheSound getItem(long serverID, long exerId, int num) {

        List<CacheSound> list = getDaoObject(getSession()).queryBuilder().where(CacheSoundDao.Properties.ServerId.in(serverID), CacheSoundDao.Properties.NumberId.in(num), CacheSoundDao.Properties.TopicId.in(exerId)).list();
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }


    public void saveItem(String path, long serverId, long topciId, int numerId) {
        CacheSound item = new CacheSound();
        item.setPath(path);
        item.setServerId(serverId);
        item.setNumberId(numerId);
        item.setTopicId(topciId);
        super.save(item);
    }


}
