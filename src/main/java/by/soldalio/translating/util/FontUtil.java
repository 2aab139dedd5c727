package by.soldalio.translating.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import by.soldalio.translating.R;
import by.soldalio.translating.view.Font;

import java.util.HashMap;
import java.util.Map;

/**
 * Util class, which sets font for any text view
 */
public class FontUtil {

    /**
     * Typefaces are cached per font, so each asset file is loaded only once and then shared across
     * all calls.
     */
    private static Map<Font, Typeface> typefaceMap = new HashMap<>();

    private FontUtil() {
    }

    /**
     * Apply font from xml attribute set
     *
     * @param context  any context instance
     * @param attrs    attributes array
     * @return typeface .ttf resource for text
     */
    public static Typeface applyAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        try {
            // Reads the first attribute of the CustomTextView styleable. It is 0 when the
            // attribute is not set.
            int nType = array.getInt(0, 0);
            Font font = Font.fromId(nType);
            return setFont(context, font);
        } finally {
            // Recycled in finally, so the TypedArray is released even if the font lookup throws.
            array.recycle();
        }
    }

    private static Typeface setFont(Context context, Font font) {
        Typeface tf = typefaceMap.get(font);
        try {
            if (tf == null) {
                tf = Typeface.createFromAsset(context.getResources().getAssets(), font.getAssetName());
                typefaceMap.put(font, tf);
            }
        } catch (RuntimeException e) {
            Log.e(FontUtil.class.getSimpleName(), e.getMessage(), e);
        }
        return tf;
    }
}
