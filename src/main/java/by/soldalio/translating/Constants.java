/*
 * Holds app-wide compile-time constants: four boolean switches, numeric limits and a message
 * string, which the compiler inlines into callers.
 */
package by.soldalio.translating;

public class Constants {

    public static final float TIME_MAX = 1.5f;
    public static final int MAX_SHORT_WORD = 0;
    public static final boolean DEBUG_MODE = false;
    public static final boolean DEBUG_NO_PAY_MODE = false;
    public static final boolean START_LAST_EX = false;
    public static final boolean START_PREV_EX = false;

    public final static String COMPLETE_TEXT = "The download is complete.";


    private Constants() {
    }
}
