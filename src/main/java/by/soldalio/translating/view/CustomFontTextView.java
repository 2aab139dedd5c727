/*
 * TextView that applies an attribute-chosen typeface through FontUtil, as the button does, and
 * turns caret moves into index callbacks: onSelectionChanged passes a collapsed selection to the
 * listener given to setOnSelectionViewListener.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import by.soldalio.translating.util.FontUtil;

public class CustomFontTextView extends TextView {

	public interface OnSelectionListener {
		public void onClickChanged(int index);
	}

	private OnSelectionListener mOnSelectionListener;

	public CustomFontTextView(Context context) {
		super(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Typeface typeface = FontUtil.applyAttributes(context, attrs);
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Typeface typeface = FontUtil.applyAttributes(context, attrs);
		if (typeface != null) {
			setTypeface(typeface);
		}
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		// Only a caret past index 0, where start equals end, is reported; e.g. selection 5 to 5
		// calls onClickChanged(5), while 2 to 7 or 0 to 0 sends nothing.
		if (mOnSelectionListener != null && selEnd > 0 && selEnd == selStart) {
			mOnSelectionListener.onClickChanged(selStart);
		}
	}

	public void setOnSelectionViewListener(
			OnSelectionListener mOnSelectionListener) {
		this.mOnSelectionListener = mOnSelectionListener;
	}

}
