/*
 * Holds an in-memory copy of app preferences that restore loads from one private SharedPreferences
 * file in the constructor and save writes back. The single instance keeps the first context it was
 * given, so contexts passed to later getInstance calls are ignored. Most setters change only
 * memory and need a later save(); setTimeStart, incShowCode and clear save by themselves. The
 * class also works out trial-period state from the stored times and shows a toast with the trial
 * time left.
 */
package by.soldalio.translating.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

public class Settings {

    /**
     * These are the fragment ids; a restored lastFragment defaults to 0, which matches none of
     * them.
     */
    public static final int FRAGMENT_FIRST = 1;

    public static final int FRAGMENT_SECOND = 2;

    public static final int FRAGMENT_THIRD = 3;

    private static Settings instance;

    private Context context;

    private int lastId;

    private int showCode;

    private long testPeriod;

    private long dateEnd;

    private boolean timePay = false;

    private boolean testEnd = false;

    private String codePartner;

    private String codeUser;

    private String lastDownload;

    private String token;

    /**
     * Stored as -1 when there is no cost, because a preference int cannot hold null. getCostWeek
     * and setCostWeek convert between -1 and null.
     */
    private Integer costWeek = null;

    private boolean isMyCode = false;

    private int lastFragment;

    private int lastPosition;

    private Settings(Context context) {
        this.context = context;
        restore();
    }

    public static synchronized Settings getInstance(Context context) {
        if (null == instance) {
            synchronized (Settings.class) {
                if (null == instance) {
                    instance = new Settings(context);
                }
            }
        }
        return instance;
    }

    public static class Param {

        private Param() {}

        /**
         * The file name comes from the class's full name, so moving or renaming the class switches
         * to a new, empty preference file.
         */
        public static final String PREF_NAME = Settings.class.getName() + "_preference";

        public static final String PARAMETER_LAST_ID = "lastId";

        public static final String PARAMETER_SHOW_CODE = "showCode";

        public static final String PARAMETER_TEST_PERIOD = "testPeriod";

        public static final String PARAMETER_DATE_END = "dateEnd";

        public static final String PARAMETER_TIME_PAY = "timePay";

        public static final String PARAMETER_TEST_END = "testEnd";

        public static final String PARAMETER_CODE_PARTNER = "codePartner";

        public static final String PARAMETER_CODE_USER = "codeUser";

        public static final String PARAMETER_CODE_MY = "isCodeMy";

        public static final String PARAMETER_LAST_FRAGMENT = "lastFragment";

        public static final String PARAMETER_LAST_POSITION = "lastPosition";

        public static final String PARAMETER_LAST_DOWNLOAD = "lastDownload";

        public static final String PARAMETER_TOKEN = "token";

        public static final String PARAMETER_COST_WEEK = "costWeek";
    }

    /**
     * Keys that are absent give zeros, false, empty strings, -1 for the cost and null for the
     * token. Calling restore again discards any in-memory changes that were not saved.
     */
    public void restore() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Param.PREF_NAME, Context.MODE_PRIVATE);
        lastId = sharedPreferences.getInt(Param.PARAMETER_LAST_ID, 0);
        showCode = sharedPreferences.getInt(Param.PARAMETER_SHOW_CODE, 0);
        testPeriod = sharedPreferences.getLong(Param.PARAMETER_TEST_PERIOD, 0);
        dateEnd = sharedPreferences.getLong(Param.PARAMETER_DATE_END, 0);
        timePay = sharedPreferences.getBoolean(Param.PARAMETER_TIME_PAY, false);
        testEnd = sharedPreferences.getBoolean(Param.PARAMETER_TEST_END, false);
        isMyCode = sharedPreferences.getBoolean(Param.PARAMETER_CODE_MY, false);
        lastFragment = sharedPreferences.getInt(Param.PARAMETER_LAST_FRAGMENT, 0);
        lastPosition = sharedPreferences.getInt(Param.PARAMETER_LAST_POSITION, 0);
        lastDownload = sharedPreferences.getString(Param.PARAMETER_LAST_DOWNLOAD, "");
        codePartner = sharedPreferences.getString(Param.PARAMETER_CODE_PARTNER, "");
        codeUser = sharedPreferences.getString(Param.PARAMETER_CODE_USER, "");
        costWeek = sharedPreferences.getInt(Param.PARAMETER_COST_WEEK, -1);
        token = sharedPreferences.getString(Param.PARAMETER_TOKEN, null);
    }

    /**
     * Writes every field each time, and apply saves in the background. A null string value removes
     * its key, so on the next restore the default comes back, for example "" for lastDownload.
     */
    public void save() {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(Param.PREF_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(Param.PARAMETER_LAST_ID, lastId);
            editor.putInt(Param.PARAMETER_SHOW_CODE, showCode);
            editor.putLong(Param.PARAMETER_TEST_PERIOD, testPeriod);
            editor.putLong(Param.PARAMETER_DATE_END, dateEnd);
            editor.putBoolean(Param.PARAMETER_TIME_PAY, timePay);
            editor.putBoolean(Param.PARAMETER_TEST_END, testEnd);
            editor.putBoolean(Param.PARAMETER_CODE_MY, isMyCode);
            editor.putInt(Param.PARAMETER_LAST_FRAGMENT, lastFragment);
            editor.putInt(Param.PARAMETER_LAST_POSITION, lastPosition);
            editor.putString(Param.PARAMETER_LAST_DOWNLOAD, lastDownload);
            editor.putString(Param.PARAMETER_CODE_PARTNER, codePartner);
            editor.putString(Param.PARAMETER_CODE_USER, codeUser);
            editor.putInt(Param.PARAMETER_COST_WEEK, costWeek);
            editor.putString(Param.PARAMETER_TOKEN, token);
            editor.apply();
        }
    }

    public String getAuthToken() {
        // A token "abc" yields "Bearer abc"; with no token stored, the result is null.
        return token == null ? null : "Bearer " + token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Resets only the navigation values (lastId, lastFragment, lastPosition) and saves; codes,
     * token and trial values are kept.
     */
    public void clear() {
        this.lastId = 0;
        this.lastFragment = 0;
        this.lastPosition = 0;
        save();
    }

    public boolean isShowCode() {
        // True only while the code has been shown fewer than 2 times, no partner code is set
        // (null, empty or "0"), and dateEnd is still 0. With showCode 1, codePartner "0" and
        // dateEnd 0 it returns true; after one more incShowCode it returns false.
        return showCode < 2 && (codePartner == null || codePartner.isEmpty() || codePartner.equals("0")) && isFirstPay();
    }

    public void incShowCode() {
        this.showCode++;
        save();
    }

    public boolean isMyCode() {
        return isMyCode;
    }

    public void setMyCode(boolean myCode) {
        isMyCode = myCode;
    }

    public boolean isTestEnd() {
        return testEnd;
    }

    public void setTestEnd(boolean testEnd) {
        this.testEnd = testEnd;
    }

    public boolean isTimePay() {
        return timePay;
    }

    public void setTimePay(boolean timePay) {
        this.timePay = timePay;
    }

    public long getTimeStart() {
        return testPeriod;
    }

    /**
     * testPeriod holds a time in milliseconds that getTimeStart and setTimeStart read and write;
     * this setter saves right away.
     */
    public void setTimeStart(long time) {
        this.testPeriod = time;
        save();
    }

    /**
     * A value of zero or below means no time is recorded and counts as correct. Otherwise the
     * current time is first reduced by the default time zone's raw offset; with a +3 hour zone,
     * that is 10800000 ms before the comparison.
     */
    public boolean isTimeCorrect() {
        if (testPeriod <= 0) {
            return true;
        }
        return testPeriod > Calendar.getInstance().getTimeInMillis() - TimeZone.getDefault().getRawOffset();
    }

    public boolean isTestTimeCorrect() {
        return testPeriod > 0 && !testEnd && testPeriod > testPeriod - Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Shows nothing unless testPeriod is set, timePay is true and testEnd is false. The time left
     * is testPeriod minus the current time.
     */
    public void showTime() {
        if (testPeriod == 0 || !timePay || testEnd) {
            return;
        }
        long time = testPeriod - Calendar.getInstance().getTimeInMillis();
        long hourse;
        StringBuilder toast = new StringBuilder();
        StringBuilder min = new StringBuilder();
        // Only spans longer than one day get a day count. The day word takes one form for 1,
        // another for 2 to 4, and a third for 5 or more. The whole days are then subtracted, so 2
        // days 3 h 15 min leaves 3 h 15 min.
        if (time > 1000 * 60 * 60 * 24) {
            long day = time / (1000 * 60 * 60 * 24);
            if (day == 1) {
                toast.append(day + " день ");
            }
            if (day > 1 && day < 5) {
                toast.append(day + " дня ");
            }
            if (day > 4) {
                toast.append(day + " дней ");
            }
            toast.append(" ");
            time -= day * (1000 * 60 * 60 * 24);
        }

        // For 3 h 15 min (11700000 ms), minutes is 195 and hourse is 3, so min becomes "15" and
        // the 2-to-4 hour form is added. Below one hour, no hour text is added but the minutes are
        // still filled in.
        if (time > 1000 * 60) {
            long minutes = time / (1000 * 60);
            hourse = time / (1000 * 60 * 60);
            min.append(minutes - hourse * 60);
            if (hourse == 1) {
                toast.append(hourse + " час ");
            }
            if (hourse > 1 && hourse < 5) {
                toast.append(hourse + " часа ");
            }
            if (hourse > 4) {
                toast.append(hourse + " часов ");
            }
            toast.append(" ");
        }
        // Both builders are empty only when one minute or less is left, including when testPeriod
        // has already passed.
        if (toast.toString().isEmpty() && min.toString().isEmpty()) {
            Toast.makeText(context, "У вас осталось меньше минуты " + " бесплатного периода пользования приложением", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "У вас осталось " + toast.toString() + min.toString() + " минут " + " бесплатного периода пользования приложением", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True while dateEnd is 0, its default before any end date is set.
     */
    public boolean isFirstPay() {
        return dateEnd == 0;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getCodePartner() {
        // Both "0" and null are returned as "", matching how isShowCode treats an unset partner
        // code.
        return codePartner == null || codePartner.equals("0") ? "" : codePartner;
    }

    public String getCodeUser() {
        return codeUser == null ? "" : codeUser;
    }

    public String getCodePartnerForDialog() {
        // Built from codeUser: "42" gives " [42]", and a null or empty code gives "".
        return codeUser == null || codeUser.isEmpty() ? "" : " [" + codeUser + "]";
    }

    public void setCodePartner(String codePartner) {
        this.codePartner = codePartner;
    }

    public void setCodeUser(String codeUser) {
        this.codeUser = codeUser;
    }

    public Integer getCostWeek() {
        return costWeek == -1 ? null : costWeek;
    }

    public void setCostWeek(Integer costWeek) {
        this.costWeek = costWeek == null ? -1 : costWeek;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public int getLastId() {
        return lastId;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    public int getLastFragment() {
        return lastFragment;
    }

    public void setLastFragment(int lastFragment) {
        this.lastFragment = lastFragment;
    }

    public String getLastDownload() {
        return lastDownload;
    }

    public void setLastDownload(String lastDownload) {
        this.lastDownload = lastDownload;
    }
}
