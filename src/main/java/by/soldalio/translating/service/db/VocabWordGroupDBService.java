/*
 * Reads vocabulary word groups by server id and attaches their words through VocabWordDBService.
 * Word counts per group come either from the group's example id list or from the words actually
 * found for those ids.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.VocabWordGroupDao;
import by.soldalio.translating.dao.model.VocabWordGroup;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VocabWordGroupDBService extends BaseDBService<VocabWordGroup> {

    private VocabWordDBService mVocabWordDBService;

    protected VocabWordGroupDBService(DaoSession session) {
        super(session);
        mVocabWordDBService = DaoServiceFactory.getInstance().getService(VocabWordDBService.class);
    }

    @Override
    protected AbstractDao<VocabWordGroup, Long> getDaoObject(DaoSession session) {
        return session.getVocabWordGroupDao();
    }

    /**
     * The last matching row is used. Its words come from readByIds, so they pass through that
     * service's cache and get image sources; type is only passed on.
     */
    public VocabWordGroup readByServerId(int type, Long serverId) {
        List<VocabWordGroup> list = getDaoObject(getSession()).queryBuilder().where(VocabWordGroupDao.Properties.ServerId.eq(serverId)).list();
        if (list == null || list.isEmpty()) {
            return null;
        }
        VocabWordGroup vocabWordGroup = list.get(list.size() - 1);
        vocabWordGroup.setVocabWords(mVocabWordDBService.readByIds(type, vocabWordGroup.getExampleIds()));
        return vocabWordGroup;
    }
    /**
     * Returns every group stored under this server id, without words attached.
     */
    public List<VocabWordGroup> getListVocabWords(Long serverId) {
        List<VocabWordGroup> list = getDaoObject(getSession()).queryBuilder().where(VocabWordGroupDao.Properties.ServerId.eq(serverId)).list();
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        return list;

    }

    /**
     * Counts the example ids of the last matching group without checking that those words are
     * stored.
     */
    public long getVocabWordsCount(Long id) {
        List<VocabWordGroup> list = getDaoObject(getSession()).queryBuilder().where(VocabWordGroupDao.Properties.ServerId.eq(id)).list();
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return list.get(list.size()-1).getExampleIds().size();

    }
    /**
     * Null ids are dropped before the query. Each count is the number of stored words found for a
     * group's example ids. For example, example ids [1, 2, 3] with only words 1 and 3 stored give
     * 2 here, while getVocabWordsCount gives 3.
     */
    public Map<Long,Integer> getVocabWordsListCount(List<Long> id) {
        List<Long> ids = new ArrayList<>();
        for(Long l:id){
            if(l!=null){
                ids.add(l);
            }
        }
        List<VocabWordGroup> list = getDaoObject(getSession()).queryBuilder().where(VocabWordGroupDao.Properties.ServerId.in(ids)).list();
        if(list==null||list.isEmpty()){
            return new HashMap<>();
        }
        VocabWordDBService service = DaoServiceFactory.getInstance().getService(VocabWordDBService.class);
        HashMap<Long,Integer> map= new HashMap<>();
        for(VocabWordGroup vG:list){
            map.put(vG.getServerId(),service.readByServerIds(vG.getExampleIds()).size());
        }
        return map;

    }
}
