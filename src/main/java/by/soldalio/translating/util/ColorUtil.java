/*
 * Supplies HTML font-tag strings for coloring text and a helper that returns a random opaque
 * color.
 */
package by.soldalio.translating.util;

import android.graphics.Color;

import java.util.Random;

/**
 * Вспомогательные операции для работы c цветом
 */
public class ColorUtil {

    /**
     * Each TAG_FONT_ opening tag needs a matching TAG_FONT_END, as in TAG_FONT_RED + word +
     * TAG_FONT_END, and only takes effect in text parsed as HTML.
     */
    public static final String TAG_FONT_YELLOW = "<font color=\"#fff200\">";
    public static final String TAG_FONT_GREEN = "<font color=\"#64DD16\">";
    public static final String TAG_FONT_END = "</font>";
    public static final String TAG_FONT_RED = "<font color=\"#E84C3D\">";
    public static final String TAG_FONT_WHITE = "<font color=\"#ffffff\">";
    public static final String TAG_DASH = " - ";

    private ColorUtil() {

    }

    /**
     * Получить случайный цвет
     *
     * @return случайный цвет с 0 - прозрачностью
     */
    public static int getRandomColor() {
        Random rnd = new Random();
        // nextInt(256) yields 0 to 255 for each channel, and alpha 255 makes the color fully
        // opaque.
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

}
