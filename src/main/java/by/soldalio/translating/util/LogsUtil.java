/*
 * Appends timestamped entries to a logs.txt file under a TotalClass folder at the external storage
 * root and echoes each entry to logcat. When an activity is registered, it also posts each entry
 * as an event on the default event bus. One shared instance holds the context and activity given
 * through the two init overloads. log does nothing beyond a logcat notice until init(Context) has
 * been called. deleteLogFile is static, so the file can be removed without the instance.
 */
package by.soldalio.translating.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import by.soldalio.translating.event.UpdateDialogEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsUtil {

    private static final String LOG_FILE_NAME = "logs.txt";

    private Context context;

    private Activity activity;

    private static LogsUtil instance;

    /**
     * Each entry's first line uses day.month.year hours:minutes:seconds.milliseconds, prefixed by
     * the DATE label from Key.
     */
    private final SimpleDateFormat dateFullFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

    /**
     * Starts at -1 until setWeekNumber is called; nothing in this class reads it.
     */
    private int weekNumber = -1;

    private LogsUtil() {
    }

    /**
     * Creates the single instance on first call; callers then share its context, activity and
     * weekNumber.
     */
    public static synchronized LogsUtil getInstance() {
        if (null == instance) {
            synchronized (LogsUtil.class) {
                if (null == instance) {
                    instance = new LogsUtil();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(int weekNumber) {
        this.weekNumber = weekNumber;
    }

    /**
     * Builds the same path that deleteLogFile uses, so both work on one file. A missing file is
     * created empty before it is returned; an existing one is returned as is.
     */
    private File getFile(String fileName) throws IOException {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TotalClass/";
        File file = new File(rootPath + fileName);
        if (!file.exists()) {
            // mkdir creates only the last folder level, so this relies on the external storage
            // root already existing.
            file.getParentFile().mkdir();
            file.createNewFile();
        }
        return file;
    }

    public void removeLog() {
        deleteLogFile();
    }

    /**
     * Returns quietly when there is no file; only an exception thrown by delete is logged.
     */
    public static synchronized void deleteLogFile() {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TotalClass/";
        File file = new File(rootPath + LOG_FILE_NAME);
        if (!file.exists()) {
            return;
        }

        try {
            file.delete();
        } catch (Exception e) {
            Log.e(LogsUtil.class.getSimpleName(), e.getMessage(), e);
        }
    }

    private void addFooter(PrintWriter printWriter) {
        printWriter.write("==============================================================");
        printWriter.write("\r\n");
        printWriter.write("\r\n");
        printWriter.write("\r\n");
    }

    /**
     * Holds the labels written in front of entry fields; only DATE is defined.
     */
    private class Key {
        private static final String DATE = "DATE";
    }

    private void addDate(PrintWriter printWriter) {
        printWriter.write(Key.DATE + ": " + dateFullFormat.format(new Date()));
        printWriter.write("\r\n");
    }

    private void addField(PrintWriter printWriter, String log) {
        printWriter.write(log);
        printWriter.write("\r\n");
    }

    /**
     * FileWriter is opened in append mode, so each entry is added after earlier ones instead of
     * replacing the file.
     */
    private PrintWriter getPrintWriter(File file) throws IOException {
        return new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
    }

    public void log(String str) {
        log(str, true);
    }

    /**
     * Order per call: context check, logcat, optional UI event, then file. Passing show as false
     * keeps the entry out of the event but still writes it to logcat and the file.
     */
    public void log(final String str, boolean show) {
        if (null == context) {
            Log.i("", LogsUtil.class.getName() + " : EMPTY CONTEXT");
            return;
        }

        Log.i("", LogsUtil.class.getName() + " : " + str);
        // The event is posted from the UI thread through runOnUiThread; with no registered
        // activity, this step is skipped.
        if (activity != null && show) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new UpdateDialogEvent(str));
                }
            });
        }

        // The writer is opened and closed for every entry, so the buffered text reaches the file
        // each time. If the file cannot be created or opened, the IOException is logged and this
        // entry is not written to the file.
        try {
            PrintWriter printWriter = getPrintWriter(getFile(LOG_FILE_NAME));
            addDate(printWriter);
            addField(printWriter, str);
            addFooter(printWriter);
            printWriter.close();
        } catch (IOException e) {
            Log.e(LogsUtil.class.getSimpleName(), e.getMessage(), e);
        }
    }
}
