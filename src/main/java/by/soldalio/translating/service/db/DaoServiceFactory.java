/*
 * Holds one greenDAO session for the process and one cached instance of each database service
 * class. init must run first: it opens the writable database, named after the app package, and
 * creates the session. After that, getService builds each requested service once by reflection,
 * passes it that session, and returns the cached instance on later calls. destroy closes the
 * database helper.
 */
package by.soldalio.translating.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import by.soldalio.translating.dao.db.DaoMaster;
import by.soldalio.translating.dao.db.DaoSession;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaoServiceFactory {

    private Map<Class<? extends BaseDBService>, Object> mServices;

    private static DaoServiceFactory instance;

    private DaoMaster.DevOpenHelper mHelper;
    private DaoSession mDaoSession;
    private Context context;

    private DaoServiceFactory() {
        mServices = new ConcurrentHashMap<>();
    }

    /**
     * Creates the single instance lazily on the first call. The method lock already serialises
     * callers, so the inner check always runs under a lock.
     */
    public static synchronized DaoServiceFactory getInstance() {
        if (instance == null) {
            synchronized (DaoServiceFactory.class) {
                if (instance == null) {
                    instance = new DaoServiceFactory();
                }
            }
        }
        return instance;
    }


    public Context getContext(){
        return context;
    }
    /**
     * Инициализация фабрики, этаким конструктором
     */
    public void init(Context context) {
        // Only the first call takes effect; later calls, even with a different context, return
        // without reopening the database.
        if (this.context != null) {
            return;
        }
        this.context = context;
        mHelper = new DaoMaster.DevOpenHelper(context, context.getPackageName(), null);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
    }

    /**
     * Уничтожение фабрики, закрывает соединение с базой данных
     */
    public void destroy() {
        mHelper.close();
    }

    /**
     * This method is synchronized and the lock is reentrant, so a service constructor may itself
     * call getService on the same thread. ExerciseValueDBService does this for VocabWordDBService.
     */
    public synchronized <T extends BaseDBService> T getService(Class<T> clazz) {
        if (mDaoSession == null) {
            throw new IllegalStateException("Before use you need call init() method");
        }
        if (!mServices.containsKey(clazz)) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(DaoSession.class);
                constructor.setAccessible(true);
                T newService = constructor.newInstance(mDaoSession);
                mServices.put(clazz, newService);
            } catch (Exception e) {
                Log.e(DaoServiceFactory.class.getSimpleName(), e.getMessage(), e);
                throw new IllegalStateException("Unknown error: " + e.getClass().getName());
            }
        }
        return (T) mServices.get(clazz);
    }
}
