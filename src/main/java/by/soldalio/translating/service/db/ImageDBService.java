/*
 * Looks up and deletes image rows by server id. Bulk deletion splits the ids into chunks of
 * MAX_SIZE. For each chunk, it deletes the image files under the storage root and then deletes the
 * rows.
 */
package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.ImageDao;
import by.soldalio.translating.dao.model.Image;
import by.soldalio.translating.util.StorageManager;

import de.greenrobot.dao.AbstractDao;

import java.io.File;
import java.util.List;

public class ImageDBService extends BaseDBService<Image> {

    public static final int MAX_SIZE = 500;

    protected ImageDBService(DaoSession session) {
        super(session);
    }

    @Override
    protected AbstractDao<Image, Long> getDaoObject(DaoSession dao) {
        return dao.getImageDao();
    }

    /**
     * Returns the last matching row, or null when the server id has none.
     */
    public Image readByServerId(long serverId) {
        List<Image> list = getDaoObject(getSession()).queryBuilder().where(ImageDao.Properties.ServerId.eq(serverId)).list();
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(list.size() - 1);
    }


    public void deleteByServerIds(List<Long> ids) {
        // Uses the same chunking as for exercise values: 1200 ids give the slices 0–500, 500–1000
        // and 1000–1200.
        if (ids.size() > MAX_SIZE) {
            int size = ids.size() / MAX_SIZE;

            for (int i = 0; i < size; i++) {
                removePart(ids.subList(i * MAX_SIZE, ((i + 1) * MAX_SIZE)));
            }
            removePart(ids.subList(size * MAX_SIZE, ids.size()));

        } else removePart(ids);
    }

    private void removePart(List<Long> part) {

        List<Image> list = getDaoObject(getSession()).queryBuilder().where(ImageDao.Properties.ServerId.in(part)).list();

        if (list == null || list.isEmpty()) {
            return;
        }

        for (Image item : list) {
            // Files that do not exist are skipped and the result of delete is ignored, so the rows
            // are deleted even if a file stays on disk.
            File file = new File(StorageManager.getRootPath() + "/" + item.getFile());
            if (!file.exists()) {
                continue;
            }
            file.delete();
        }
        super.deleteAll(list);
    }

    /**
     * Deletes only the rows; unlike removePart, it leaves the image files on disk.
     */
    public void deleteByServerId(long serverId) {
        List<Image> list = getDaoObject(getSession()).queryBuilder().where(ImageDao.Properties.ServerId.in(serverId)).list();

        if (list == null || list.isEmpty()) {
            return;
        }

        super.deleteAll(list);
    }

}
