package by.soldalio.translating.service.db;

import by.soldalio.translating.dao.db.DaoSession;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

/**
 * Базовый сервис для работы с одной таблицей базы данных.
 */
public abstract class BaseDBService<T> {

    private DaoSession mDaoSession;

    protected BaseDBService(DaoSession session) {
        mDaoSession = session;
    }

    protected DaoSession getSession() {
        return mDaoSession;
    }

    /**
     * Subclasses return the DAO for their own table from the given session. Every operation below
     * goes through it, keyed by a Long id.
     */
    protected abstract AbstractDao<T, Long> getDaoObject(DaoSession dao);

    /**
     * Сохраняет(обновляет) один объект
     */
    public void save(T obj) {
        getDaoObject(getSession()).insertOrReplace(obj);
    }

    /**
     * Сохраняет объект и возвращает id
     */

    public long saveGetId(T item) {
        // insertOrReplace returns the row id of the inserted or replaced row.
        return getDaoObject(getSession()).insertOrReplace(item);
    }

    /**
     * Сохраняет несколько объектов
     */
    public void saveAll(List<T> list) {
        // An empty list returns before any transaction is opened.
        if (list.isEmpty()) {
            return;
        }
        getDaoObject(getSession()).insertOrReplaceInTx(list);
    }

    /**
     * Удаление одного обьекта
     */
    public void delete(T obj) {
        getDaoObject(getSession()).delete(obj);
    }

    /**
     * Удаление нескольких объектов
     */
    public void deleteAll(List<T> list) {
        getDaoObject(getSession()).deleteInTx(list);
    }

    /**
     * Получение всех данных из бд
     */
    public List<T> readAll() {
        return getDaoObject(getSession()).loadAll();
    }

    /**
     * Получение данных из БД по id
     */
    public T readById(long id) {
        // Looks up by SQLite row id, not by any other property.
        return getDaoObject(getSession()).loadByRowId(id);
    }

    /**
     * Удаление всех данных из бд
     */
    public void deleteAll() {
        getDaoObject(getSession()).deleteAll();
    }
}
