/*
 * Keeps one shared integer position, starting at 0, in a single instance created on first use. Any
 * caller can read or overwrite it, and it lives only in memory for the life of the process.
 */
package by.soldalio.translating.util;

public class PositionUtil {

    private static PositionUtil instance;

    private int position = 0;

    private PositionUtil(int position) {
        this.position = position;
    }

    public static synchronized PositionUtil getInstance() {
        if (null == instance) {
            synchronized (PositionUtil.class) {
                if (null == instance) {
                    instance = new PositionUtil(0);
                }
            }
        }
        return instance;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
