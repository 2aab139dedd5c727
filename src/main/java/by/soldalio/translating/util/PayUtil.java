/*
 * Maps key strings from two string-array resources, keys and keys_code, to the server ids of weeks
 * stored in the database. Keys are paired with weeks by index: the i-th key gets the server id of
 * the i-th week that readAll returns. The two static maps are filled on the first lookup and
 * shared by all callers. Each array must have no more entries than there are stored weeks, or
 * list.get throws.
 */
package by.soldalio.translating.util;

import android.content.Context;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayUtil {

    private PayUtil() {
    }

    private static Map<String, Integer> mapKeys = new HashMap<>();
    private static Map<String, Integer> mapKeysCode = new HashMap<>();

    private static void initKeyMap(Context context) {
        List<Week> list = DaoServiceFactory.getInstance().getService(WeekDBService.class).readAll();
        String[] keys = context.getResources().getStringArray(R.array.keys);
        for (int i = 0; i < keys.length; i++) {
            mapKeys.put(keys[i], list.get(i).getServerId());
        }
        keys = context.getResources().getStringArray(R.array.keys_code);
        for (int i = 0; i < keys.length; i++) {
            mapKeysCode.put(keys[i], list.get(i).getServerId());
        }
    }

    public static int getWeekNumberByKey(Context context, String key) {
        // Both maps are refilled whenever either is empty, so an empty resource array causes a
        // database read on every call.
        if (mapKeys.isEmpty() || mapKeysCode.isEmpty()) {
            initKeyMap(context);
        }
        // Checks keys first, then keys_code; an unknown key makes the second get return null, and
        // unboxing it to int throws a NullPointerException.
        return mapKeys.get(key) != null ? mapKeys.get(key) : mapKeysCode.get(key);
    }

    public static String getKeyByWeekNumber(Context context, int numberWeek, boolean isPartner) {
        if (mapKeys.isEmpty() || mapKeysCode.isEmpty()) {
            initKeyMap(context);
        }
        if (!isPartner) {
            // isPartner picks which map is searched; the result is null when no key carries that
            // server id.
            for (Map.Entry<String, Integer> entry : mapKeys.entrySet()) {
                // Integer compared with int unboxes, so values are compared by number. If several
                // keys share one id, which key is returned depends on HashMap iteration order.
                if (entry.getValue() == numberWeek) {
                    return entry.getKey();
                }
            }
        } else {
            for (Map.Entry<String, Integer> entry : mapKeysCode.entrySet()) {
                if (entry.getValue() == numberWeek) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
