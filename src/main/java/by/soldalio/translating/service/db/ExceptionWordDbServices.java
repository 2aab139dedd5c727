/*
 * Keeps the stored exception words and an in-memory list of their names. getExceptions fills that
 * list from the database on first use and appends a fixed set of punctuation marks. reSave
 * replaces the stored words with those from a server response and refills the list. getLastDate
 * gives the newest stored date.
 */
package by.soldalio.translating.service.db;

import android.util.Log;

import by.soldalio.translating.dao.db.DaoSession;
import by.soldalio.translating.dao.db.ExceptionWordDao;
import by.soldalio.translating.dao.model.ExceptionWord;
import by.soldalio.translating.service.response.GetWordsExeption;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class ExceptionWordDbServices extends BaseDBService<ExceptionWord> {

    private List<String> exceptions;

    protected ExceptionWordDbServices(DaoSession session) {
        super(session);
        this.exceptions = new ArrayList<>();
    }

    @Override
    protected AbstractDao<ExceptionWord, Long> getDaoObject(DaoSession dao) {
        return dao.getExceptionWordDao();
    }

    /**
     * Returns the Date of the newest row, or 0 when the table is empty or the query throws, so
     * callers get 0 instead of an exception.
     */
    public long getLastDate() {
        List<ExceptionWord> list;
        try {
            list = getDaoObject(getSession()).queryBuilder().orderDesc(ExceptionWordDao.Properties.Date).list();
            if (list == null || list.isEmpty()) {
                return 0;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            return 0;
        }
        return list.get(0).getDate();
    }

    public List<String> getExceptions() {
        // A non-empty cache is returned as is. It is the same list object, so callers see any
        // later changes to it.
        if (!exceptions.isEmpty()) {
            return exceptions;
        }

        List<ExceptionWord> list = readAll();
        if (list == null || list.isEmpty()) {
            // An empty table leaves the cache empty, so the next call queries the database again.
            exceptions = new ArrayList<>();
            return exceptions;
        }

        for (ExceptionWord i : list) {
            exceptions.add(i.getName());
        }

        exceptions.add("\"");
        exceptions.add(":");
        exceptions.add(";");
        exceptions.add("…");
        exceptions.add("!");
        exceptions.add("?");
        exceptions.add(".");

        return exceptions;
    }

    public void reSave(GetWordsExeption exeption) {
        try {
            // Stored rows whose names match the incoming words are deleted first. If this step
            // fails, the error is only logged and saving still goes ahead.
            List<ExceptionWord> list = getDaoObject(getSession()).queryBuilder().where(ExceptionWordDao.Properties.Name.in(exeption.getWords())).list();
            if (list != null && !list.isEmpty()) {
                deleteAll(list);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }

        List<ExceptionWord> list = new ArrayList<>();
        exceptions.clear();
        for (String item : exeption.getWords()) {
            ExceptionWord word = new ExceptionWord();
            word.setName(item.toLowerCase());
            word.setDate(exeption.getUpdate());
            list.add(word);
            exceptions.add(item.toLowerCase());
        }
        super.saveAll(list);
    }
}
