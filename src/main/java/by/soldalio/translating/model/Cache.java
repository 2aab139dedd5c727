/*
 * Holds one process-wide work mode in a static field that starts at NORMAL; the private
 * constructor blocks instantiation, so callers use only the static methods.
 */
package by.soldalio.translating.model;

public class Cache {
    private static WorkMode mWorkMode = WorkMode.NORMAL;

    private Cache() {
        mWorkMode = WorkMode.NORMAL;
    }

    public static WorkMode getWorkMode() {
        return mWorkMode;
    }

    public static boolean isTransportMode() {
        return mWorkMode == WorkMode.TRANSPORT;
    }

    /**
     * Accepts null, after which getWorkMode returns null and isTransportMode returns false.
     */
    public static void setWorkMode(WorkMode workMode) {
        Cache.mWorkMode = workMode;
    }
}
