package by.soldalio.translating.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells whether the soft keyboard is shown, by comparing the visible part of the window with the
 * height of the activity's root view. One watcher lives on each activity's content view; a new
 * listener replaces the one before it.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * More than this much of the window hidden means the keyboard is open.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 200;

    private final View mRootView;
    private SoftKeyboardToggleListener mListener;
    private boolean mVisible = false;

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private KeyboardUtils(View rootView) {
        mRootView = rootView;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity act, SoftKeyboardToggleListener listener) {
        View content = act.findViewById(android.R.id.content);
        KeyboardUtils utils;
        if (content.getTag() instanceof KeyboardUtils) {
            utils = (KeyboardUtils) content.getTag();
        } else {
            utils = new KeyboardUtils(content);
            content.setTag(utils);
        }
        utils.mListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int hidden = mRootView.getRootView().getHeight() - visible.height();
        boolean isVisible = hidden > KEYBOARD_MIN_HEIGHT_DP * mRootView.getResources().getDisplayMetrics().density;
        // Only changes are reported.
        if (isVisible != mVisible) {
            mVisible = isVisible;
            mListener.onToggleSoftKeyboard(isVisible);
        }
    }
}
