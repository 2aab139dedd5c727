/*
 * Button whose typeface comes from its XML attributes through FontUtil.applyAttributes; the
 * constructors that receive attributes set it, and a null result keeps the default typeface.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import by.soldalio.translating.util.FontUtil;

public class CustomFontButton extends Button {

    /**
     * Built without attributes, so no custom font is applied here.
     */
    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = FontUtil.applyAttributes(context, attrs);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface typeface = FontUtil.applyAttributes(context, attrs);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

}
