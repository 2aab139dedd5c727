/*
 * Reads vocabulary words by server id, fills each word's source from its Image row, and keeps a
 * cache of earlier lookups keyed by the id list's string form. Words are removed in batches
 * together with their media and image rows. removeIds clears the cache before it deletes anything,
 * so readByIds queries again afterwards.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.VocabWordDao;
import by.soldalio.translating.dao.model.Image;
import by.soldalio.translating.dao.model.VocabWord;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VocabWordDBService extends BaseDBService<VocabWord>{

    // cache of loaded words keyed by the id list's string form
    private Map<String,List<VocabWord>> listVocab = new HashMap<>();

    private MediaDBService mediaDBService;
    private ImageDBService imageDBService;

    protected VocabWordDBService(DaoSession session) {
        super(session);
        mediaDBService = DaoServiceFactory.getInstance().getService(MediaDBService.class);
        imageDBService = DaoServiceFactory.getInstance().getService(ImageDBService.class);
    }


    @Override
    protected AbstractDao<VocabWord, Long> getDaoObject(DaoSession session) {
        return session.getVocabWordDao();
    }

    /**
     * Batches are not equal in size. Indices 0 to 200 are gathered, and at index 201 the id is
     * added and 202 ids are queried; countWhere then becomes 400, so the next batch holds indices
     * 202 to 401, 200 ids. The words found lose their media and images before the words are
     * deleted.
     */
    public void removeIds(List<Integer> ids) {
        listVocab = new HashMap<>();
        List removeId = new ArrayList();
        int countWhere = 200;
        for(int i=0;i<ids.size();i++){
            if(countWhere<i){
                removeId.add(ids.get(i));
                List<VocabWord> vocabWords = getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(removeId)).list();
                if(!vocabWords.isEmpty()){
                    removeMedia(vocabWords);
                    super.deleteAll(vocabWords);
                }
                removeId.clear();
                countWhere+=200;
            }
            else{
                removeId.add(ids.get(i));
            }
        }
        // Deletes whatever ids remain after the last full batch.
        List<VocabWord> vocabWords = getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(removeId)).list();
        if(!vocabWords.isEmpty()){
            removeMedia(vocabWords);
            super.deleteAll(vocabWords);
        }
    }

    /**
     * Gathers one media id and one image id per word, then deletes those media and image rows by
     * server id.
     */
    private void removeMedia(List<VocabWord> vocabWords) {
        List<Long> mediaIds = new ArrayList<>();
        List<Long> imageIds = new ArrayList<>();
        for (VocabWord vocabWord:vocabWords){
            mediaIds.add(vocabWord.getMediaId());
            imageIds.add(vocabWord.getImageId());
        }
        if(mediaIds.isEmpty()){
            return;
        }
        mediaDBService.deleteByServerIds(mediaIds);
        if(imageIds.isEmpty()){
            return;
        }
        imageDBService.deleteByServerIds(imageIds);
    }

    /**
     * Without any cache entries the database is queried. Otherwise the key is serverId.toString(),
     * so [3, 9] and [9, 3] are different entries. A cached list whose size differs from the number
     * of requested ids is queried again.
     */
    public List<VocabWord> readByIds(int typeId,List<Integer> serverId){
        List<VocabWord> list=null;
        if(listVocab.isEmpty()){
            list= getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(serverId)).list();
            if(list==null){
                return new ArrayList<>();
            }
        }
        else {
            list = listVocab.get(serverId.toString());
            if(list!=null){
                if(list.size()!=serverId.size()){
                    list= getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(serverId)).list();
                }
            }
            else{
                list= getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(serverId)).list();
                if(list==null){
                    return new ArrayList<>();
                }
            }
        }
        for (VocabWord vocabWord:list){
            // Words with image id 0 keep their source unchanged, and so does a word whose image
            // row is not found.
            if(vocabWord.getImageId()==0){
                continue;
            }
            Image image = imageDBService.readByServerId(vocabWord.getImageId());
            if(image==null){
                continue;
            }
             vocabWord.setSource(image.getFile());
        }
        // The enriched list is cached under the id list's string form, replacing any earlier entry
        // for the same key.
        listVocab.put(serverId.toString(),list);
        return list;
    }
    /**
     * Unlike readByIds, neither this nor the Integer variant below uses the cache or sets image
     * sources; no match gives an empty map.
     */
    public Map<Long,VocabWord> readByServerIdsLong(List<Long> serverId){
        List<VocabWord> list= getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(serverId)).list();
        Map<Long,VocabWord> map = new HashMap<>();
        if(list==null||list.isEmpty()){
            return map;
        }
        for(VocabWord vocabWord:list){
            map.put(vocabWord.getServerId(),vocabWord);
        }
        return map;
    }
    public Map<Long,VocabWord> readByServerIds(List<Integer> serverId){
        List<VocabWord> list= getDaoObject(getSession()).queryBuilder().where(VocabWordDao.Properties.ServerId.in(serverId)).list();
        Map<Long,VocabWord> map = new HashMap<>();
        if(list==null||list.isEmpty()){
            return map;
        }
        for(VocabWord vocabWord:list){
            map.put(vocabWord.getServerId(),vocabWord);
        }
        return map;
    }
}
