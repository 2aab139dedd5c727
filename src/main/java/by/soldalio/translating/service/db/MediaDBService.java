/*
 * Looks up and deletes media rows by server id; bulk deletion also removes each media file from
 * local storage, working in chunks of ids.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.MediaDao;
import by.soldalio.translating.dao.model.Media;
import by.soldalio.translating.util.StorageManager;

import de.greenrobot.dao.AbstractDao;

import java.io.File;
import java.util.List;

public class MediaDBService extends BaseDBService<Media> {

    protected MediaDBService(DaoSession daoSession) {
        super(daoSession);
    }

    @Override
    protected AbstractDao<Media, Long> getDaoObject(DaoSession session) {
        return session.getMediaDao();
    }

    /**
     * Returns the last match in query order, or null when none exists.
     */
    public Media readByServerId(long serverId) {
        List<Media> medias = getDaoObject(getSession()).queryBuilder().where(MediaDao.Properties.ServerId.eq(serverId)).list();
        if (medias != null && !medias.isEmpty()){
            return medias.get(medias.size() - 1);
        }
        return null;
    }

    /**
     * Largest number of server ids put into one IN query.
     */
    public static final int MAX_SIZE = 500;

    /**
     * Splits large id lists into full chunks of MAX_SIZE plus one remainder. For example, 1200 ids
     * give partCount 2, so the chunks are 0–500 and 500–1000, followed by the remainder 1000–1200.
     */
    public void deleteByServerIds(List<Long> serverIds) {

        if (serverIds.size() > MAX_SIZE) {
            int partCount = serverIds.size() / MAX_SIZE;
            int i = 0;
            for (; i < partCount; i++) {
                List<Long> part = serverIds.subList(i * MAX_SIZE, (i + 1) * MAX_SIZE);
                removePart(part);
            }
            List<Long> part = serverIds.subList(i * MAX_SIZE, serverIds.size());
            removePart(part);
        } else {
            removePart(serverIds);
        }
    }

    /**
     * For each matching media, deletes the file at the storage root joined with the media's
     * relative path if it exists, then deletes the rows.
     */
    private void removePart(List<Long> serverIds) {
        List<Media> medias = getDaoObject(getSession()).queryBuilder().where(MediaDao.Properties.ServerId.in(serverIds)).list();
        if (medias != null && !medias.isEmpty()) {
            for (Media media : medias) {
                File file = new File(StorageManager.getRootPath() + "/" + media.getFile());
                if (file.exists()){
                    file.delete();
                }
            }
            super.deleteAll(medias);
        }
    }

    /**
     * Removes matching rows only; files on disk are left as they are.
     */
    public void deleteByServerId(long id) {
        List<Media> list = getDaoObject(getSession()).queryBuilder().where(MediaDao.Properties.ServerId.in(id)).list();
        if (list != null && !list.isEmpty()) {
            super.deleteAll(list);
        }
    }
}
