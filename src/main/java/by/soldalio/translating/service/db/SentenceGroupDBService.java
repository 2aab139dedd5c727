/*
 * Loads sentence groups by server id and fills each with its Russian sentences, which in turn
 * carry their English sentences. It also counts sentences per group and removes the groups that
 * lessons refer to, together with everything under them. Removal collects group ids from lesson
 * contents and reloads the full groups through getSentenceRemove. It then gathers split, English,
 * Russian, audio and image ids from that tree, reads the matching stored rows and deletes them,
 * removing the groups last.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.SentenceGroupDao;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SentenceGroupDBService extends BaseDBService<SentenceGroup> {

    private SentenceRusDBService mSentenceRusDBService;
    private SentenceEngDBService mSentenceEngDBService;
    private SentenceSplitDBService sentenceSplitDBService;
    private MediaDBService mediaDBService;
    private ImageDBService imageDBService;

    /**
     * Every collaborator is fetched from the DaoServiceFactory singleton here, so the factory must
     * be able to supply them at the moment this service is built.
     */
    protected SentenceGroupDBService(DaoSession session) {
        super(session);
        mSentenceRusDBService = DaoServiceFactory.getInstance().getService(SentenceRusDBService.class);
        mSentenceEngDBService = DaoServiceFactory.getInstance().getService(SentenceEngDBService.class);
        sentenceSplitDBService = DaoServiceFactory.getInstance().getService(SentenceSplitDBService.class);
        mediaDBService = DaoServiceFactory.getInstance().getService(MediaDBService.class);
        imageDBService = DaoServiceFactory.getInstance().getService(ImageDBService.class);
    }

    @Override
    protected AbstractDao<SentenceGroup, Long> getDaoObject(DaoSession session) {
        return session.getSentenceGroupDao();
    }

    /**
     * Groups come back bare, with no sentences attached; no match yields a new empty list instead
     * of null.
     */
    public List<SentenceGroup> readByServerId(List<Long> serverIds) {
        List<SentenceGroup> list = getDaoObject(getSession()).queryBuilder().where(SentenceGroupDao.Properties.ServerId.in(serverIds)).list();
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        return list;
    }


    /**
     * Appends the group reference of each lesson content to serverId, keeping duplicates; contents
     * without a value or group are skipped, and a lesson with no content list adds nothing.
     */
    private void collectGroupIds(Lesson lesson, List<Long> serverId) {
        if (lesson.getLessonContents() == null) {
            return;
        }
        for (LessonContent lessonContent : lesson.getLessonContents()) {
            if (lessonContent.getValue() == null || lessonContent.getValue().getGroup() == null) {
                continue;
            }
            serverId.add(lessonContent.getValue().getGroup());
        }

    }

    /**
     * Walks Russian sentence, then English sentence, then split, filling the lists in place. A
     * null English list or null split list makes the method return, so later sentences of the same
     * group are not collected.
     */
    private void collectSentenceIds(SentenceGroup sentenceGroup, List<Long> splitEngServerIds, List<Long> engServerIds, List<Long> rusServerIds, List<Long> mp3, List<Long> image) {
        if (sentenceGroup.getSentenceRusList() == null) {
            return;
        }
        for (SentenceRus sentenceRus : sentenceGroup.getSentenceRusList()) {
            rusServerIds.add(sentenceRus.getServerId());
            if (sentenceRus.getSentenceEngList() == null) {
                return;
            }

            for (SentenceEng sentenceEng : sentenceRus.getSentenceEngList()) {
                mp3.add(sentenceEng.getMp3Id());
                image.add(sentenceEng.getImageId());
                engServerIds.add(sentenceEng.getServerId());
                if (sentenceEng.getSplits() == null) {
                    return;
                }
                for (SentenceSplit split : sentenceEng.getSplits()) {
                    // Splits are stored against their English sentence, so the English server id
                    // is collected here and later matched on the EngServerId column.
                    splitEngServerIds.add(split.getEngServerId());
                    mp3.add(split.getMp3Id());
                    image.add(split.getImageId());
                }

            }
        }
    }

    /**
     * For example, two lessons whose contents point at groups 5 and 7 give serverId [5, 7]; if
     * neither group is stored, the method returns before any delete.
     */
    public void removeByServerId(List<Lesson> lessons) {

        ArrayList<Long> serverId = new ArrayList<>();
        for (Lesson lesson : lessons) {
            collectGroupIds(lesson, serverId);
        }

        // The groups must come with sentences attached, or collectSentenceIds would find no
        // Russian list and collect nothing.
        List<SentenceGroup> listGroup = getSentenceRemove(serverId);
        if (listGroup == null || listGroup.isEmpty()) {
            return;
        }

        ArrayList<Long> splitEngServerIds = new ArrayList<>();
        ArrayList<Long> engServerIds = new ArrayList<>();
        ArrayList<Long> rusServerIds = new ArrayList<>();
        ArrayList<Long> mp3Ids = new ArrayList<>();
        ArrayList<Long> imageIds = new ArrayList<>();
        for (SentenceGroup sentenceGroup : listGroup) {
            collectSentenceIds(sentenceGroup, splitEngServerIds, engServerIds, rusServerIds, mp3Ids, imageIds);
        }
        // Sentences and splits without audio or picture give null ids, which a query can't bind.
        mp3Ids.removeAll(Collections.singleton(null));
        imageIds.removeAll(Collections.singleton(null));
        // All three reads finish before any delete. The Russian read also loads English sentences,
        // which the English delete would otherwise remove first. The split and Russian reads are
        // chunked at 500 ids by their services.
        List<SentenceSplit> sentenceSplits = sentenceSplitDBService.readBySentenceEngServerId(splitEngServerIds);
        List<SentenceEng> engList = mSentenceEngDBService.readByServerIds(engServerIds);
        List<SentenceRus> rusList = mSentenceRusDBService.readServerIds(rusServerIds);


        // Children go first and the groups last; media and images are removed by the server ids
        // gathered from sentences and splits.
        sentenceSplitDBService.deleteAll(sentenceSplits);
        mSentenceEngDBService.deleteAll(engList);
        mSentenceRusDBService.deleteAll(rusList);
        mediaDBService.deleteByServerIds(mp3Ids);
        imageDBService.deleteByServerIds(imageIds);
        super.deleteAll(listGroup);


    }

    /**
     * Same query as readByServerId(List) but each group gets its Russian sentences, which
     * removeByServerId relies on.
     */
    public List<SentenceGroup> getSentenceRemove(List<Long> serverId) {
        List<SentenceGroup> list = getDaoObject(getSession()).queryBuilder().where(SentenceGroupDao.Properties.ServerId.in(serverId)).list();
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        for (SentenceGroup item : list) {
            addSentences(item);
        }
        return list;
    }

    /**
     * If several rows share the server id, the last one the query returns is used; null means no
     * stored group.
     */
    public SentenceGroup readByServerId(Long serverId) {
        List<SentenceGroup> list = getDaoObject(getSession()).queryBuilder().where(SentenceGroupDao.Properties.ServerId.eq(serverId)).list();
        if (list == null || list.isEmpty()) {
            return null;
        }
        SentenceGroup sentenceGroup = list.get(list.size() - 1);
        addSentences(sentenceGroup);
        return sentenceGroup;
    }

    /**
     * Replaces the group's Russian list with the sentences whose GroupId equals the group's server
     * id, each with its English sentences loaded.
     */
    private void addSentences(SentenceGroup sentenceGroup) {
        List<SentenceRus> sentenceRusList = mSentenceRusDBService.readByGroupId(sentenceGroup.getServerId());
        sentenceGroup.setSentenceRusList(sentenceRusList);
    }
    /**
     * The count comes from loading the whole sentence tree of the last matching group; 0 when no
     * group matches.
     */
    public long getSentenceRusCount(Long groupId){
        List<SentenceGroup> list = getDaoObject(getSession()).queryBuilder().where(SentenceGroupDao.Properties.ServerId.eq(groupId)).list();
        if (list == null || list.isEmpty()) {
            return 0;
        }
        SentenceGroup sentenceGroup = list.get(list.size()-1);
        addSentences(sentenceGroup);
        return sentenceGroup.getSentenceRusList().size();
    }

    /**
     * Returns null, not an empty map, when no group matches. Groups sharing a server id overwrite
     * each other's entry. For example, a stored group 3 with two Russian sentences gives {3=2}.
     */
    public Map<Long, Integer> getSentenceRusListCount(List<Long> groupId){
        List<SentenceGroup> list = getDaoObject(getSession()).queryBuilder().where(SentenceGroupDao.Properties.ServerId.in(groupId)).list();
        if(list==null||list.isEmpty()){
            return null;
        }
        HashMap<Long,Integer> map = new HashMap<>();
        for(SentenceGroup sentenceGroup:list){
            addSentences(sentenceGroup);
            map.put(sentenceGroup.getServerId(), sentenceGroup.getSentenceRusList().size());
        }
        return map;
    }
}
