/*
 * Measures the time spent on one week while the service runs and stores it on the week record.
 * startTimer reads the week by number, keeps its stored time in timeOld and notes the start
 * moment; a Timer then writes the running total every 10 seconds. onDestroy adds the session
 * length to timeOld, saves it and cancels the timer. Nothing is written once the completed
 * exercise count reaches the total.
 */
package by.soldalio.translating.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

    public static final String KEY_WEEK_NUMBER = "week_number";

    /**
     * Time already stored on the week at start, in milliseconds; after onDestroy it also includes
     * this session.
     */
    private long timeOld = 0l;
    private long timeStart = 0l;
    private long timeStop = 0l;

    private Timer mTimer;
    private UpdateTimeTask mUpdateTimeTask;
    private Week mModel;

    private WeekDBService mWeekDBService;

    private long allCount;
    private long compliteCount;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTimer(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    void startTimer(Intent intent) {
        // A task already exists once the timer is running, so later start commands are ignored.
        if (mUpdateTimeTask != null) {
            return;
        }
        if (intent != null && getApplicationContext() != null) {
            // getInt returns 0 when the key is absent.
            int weekNumber = intent.getExtras().getInt(KEY_WEEK_NUMBER);

            mWeekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);

            mModel = mWeekDBService.readByWeekNumber(weekNumber);

            timeOld = mModel.getTime() == null ? 0 : mModel.getTime();
            // A total of 0 becomes 1, so a week with no exercises still counts as unfinished (0 <
            // 1) and is timed.
            allCount = mModel.getAllExerciseCount() == 0 ? 1 : mModel.getAllExerciseCount();
            compliteCount = mModel.getCompleteExerciseCount();

            timeStart = new Date().getTime();

            mTimer = new Timer();
            mUpdateTimeTask = new UpdateTimeTask();
            // The first tick runs at once, then every 10000 ms on the Timer's own thread.
            mTimer.schedule(mUpdateTimeTask, 0, 10000);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if(compliteCount < allCount) {
            timeStop = new Date().getTime();

            timeOld = timeOld + ( timeStop - timeStart );

            long timeDB = mModel.getTime();

            // Math.max keeps the stored time from going down when the record already holds a
            // larger value.
            mModel.updTime(Math.max(timeDB, timeOld));

            mWeekDBService.saveCheck(mModel);
            Log.e("timer", "FINISH timeOld->" + timeOld);
        }

        if (mUpdateTimeTask != null) {
            mUpdateTimeTask.cancel();
            mTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    class UpdateTimeTask extends TimerTask {
        public void run() {
            if (compliteCount >= allCount) {
                return;
            }
            timeStop = new Date().getTime();

            long timeDB = mModel.getTime();

            // Example: with timeOld 60000 and a start at T, a tick at T+10000 stores max(stored,
            // 70000).
            mModel.updTime(Math.max(timeDB, timeOld + (timeStop - timeStart)));

            mWeekDBService.saveCheck(mModel);
            Log.e("timer", "Tick->" + (timeOld + (timeStop - timeStart)));
        }
    }
}
