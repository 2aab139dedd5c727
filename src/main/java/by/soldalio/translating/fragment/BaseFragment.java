/*
 * Abstract fragment base that drives a fixed order of hooks. onCreateView inflates
 * getLayoutResourceId, onViewCreated starts the keyboard listener and then runs mapViews, and
 * onActivityCreated calls initActions. The host supplies a NavigationHandler through
 * setNavigationHandler and a ToolbarView through initToolbar. The fragment uses the handler to
 * close itself, to finish the activity and to start or stop the week time service. The service is
 * started from touchScreen, and it is stopped by the timer, by onStop and by onDestroyView.
 */
package by.soldalio.translating.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import by.soldalio.translating.R;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.TouchScreenEvent;
import by.soldalio.translating.service.TranslatingSpiceService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.KeyboardUtils;
import by.soldalio.translating.view.ToolbarView;

import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

/**
 * Inflates the layout and stays on the event bus from onCreateView until onDestroyView. An
 * inactivity timer, restarted on each touch, stops the week time service.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Inactivity window in milliseconds; initTimer adds one second, giving a 21000 ms countdown.
     */
    protected static final long TWENTY_SECOND = 20000;
    private CountDownTimer mCountDownTimer;
    protected SpiceManager mSpiceManager = new SpiceManager(TranslatingSpiceService.class);
    protected ToolbarView mToolbar;
    protected View mToolbarShadow;
    /**
     * Null until setNavigationHandler runs and again after onDestroyView, which is why most
     * callers check it first.
     */
    protected NavigationHandler mNavigationHandler;
    /**
     * True from initTimer until onFinish; touchScreen cancels the old timer only while it is set.
     */
    private boolean isRunTimer = false;
    /**
     * Zero by default; touchScreen starts the week time service only when a subclass has set it
     * above zero.
     */
    protected int weekNumber;
    /**
     * Clears the menu on creation and returns true, so the action mode starts with no items.
     */
    protected final ActionMode.Callback callbackAction = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            menu.clear();
            return true;
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return true;
        }

        public void onDestroyActionMode(ActionMode actionMode) {
            // Unimplemented.
        }
    };
    protected boolean isKeyBoardVisible = false;

    /**
     * Called from each onViewCreated; the flag starts false until the listener reports otherwise.
     */
    private void initKeyBoard() {
        isKeyBoardVisible = false;
        KeyboardUtils.addKeyboardToggleListener(getActivity(), new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                isKeyBoardVisible = isVisible;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The matching unregister is in onDestroyView, so a view made again from the back stack
        // registers again.
        EventBus.getDefault().register(this);
        // Stays null if inflation throws; the error is logged, the activity is finished, and the
        // bus registration above remains until onDestroyView.
        View rootView = null;

        try {
            rootView = inflater.inflate(getLayoutResourceId(), container, false);
        } catch (Exception e) {
            Log.e(BaseFragment.class.getSimpleName(), e.getMessage(), e);
            getActivity().finish();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initKeyBoard();
        mapViews(view);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActions runs after mapViews, so views found there are available to the actions set
        // up here.
        initActions();
    }

    /**
     * Restores the toolbar defaults; subclasses call it first and then change what they need.
     */
    public void initToolbar(ToolbarView toolbarView) {
        this.mToolbar = toolbarView;
        mToolbar.setBackgroundResource(R.color.primary);
        // The shadow is looked up among the toolbar's siblings by R.id.toolbarShadow, so the
        // toolbar's parent must be a ViewGroup holding that view.
        mToolbarShadow = ((ViewGroup) mToolbar.getParent()).findViewById(R.id.toolbarShadow);

        mToolbar.showNavigationIcon();
        mToolbar.hideCloseIcon();
        mToolbar.setCloseOnClickListener(null);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        setToolbarShadowVisibility(true);
    }

    /**
     * Needs mToolbar from initToolbar. Confirming the dialog calls refreshProgress, which does
     * nothing here; cancelling only dismisses the dialog.
     */
    protected void initRefreshToolbar() {
        mToolbar.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showCustomQuestionDialog(getActivity(), getString(R.string.dialog_exercise_close), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshProgress();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.cancelQuestionDialog();
                    }
                });
            }
        });
    }

    /**
     * The handler is switched to OVER whichever way the shadow is set.
     */
    protected void setToolbarShadowVisibility(boolean actionBarShadow) {
        mToolbarShadow.setVisibility(actionBarShadow ? View.VISIBLE : View.GONE);
        if (mNavigationHandler != null) {
            mNavigationHandler.setToolbarMode(NavigationHandler.ToolbarMode.OVER);
        }
    }

    /**
     * Implemented by the host; the fragment goes through it for navigation, toolbar mode,
     * finishing the activity and the week time service.
     */
    public static interface NavigationHandler {
        void openFragment(Class<? extends BaseFragment> cls, boolean addToBackStack, Bundle bundle);

        void closeFragment(BaseFragment baseFragment);

        void openRootFragment(Class<? extends BaseFragment> cls, Bundle bundle);

        void setToolbarMode(ToolbarMode toolbarMode);

        void initToolbarDefault();

        void finishActivity();

        void startServiceTime(int weekNumber);

        void stopServiceTime();

        void openActivity(Intent intent, boolean finishCurrentActivity);

        public enum ToolbarMode {
            OVER, OVERLAP, GONE
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        // Cancels the timer and stops the week time service while the fragment is stopped;
        // onResume restarts both.
        mSpiceManager.shouldStop();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mNavigationHandler != null) {
            mNavigationHandler.stopServiceTime();
        }
        super.onStop();
    }

    public void onClose() {
        if (mNavigationHandler != null) {
            mNavigationHandler.closeFragment(this);
        }
    }


    public void setNavigationHandler(NavigationHandler mNavigationHandler) {
        this.mNavigationHandler = mNavigationHandler;
    }

    @EventBusReceiver
    public void onEvent(TouchScreenEvent event) {
        if (event.equals(TouchScreenEvent.UPDATE)) {
            touchScreen();
        }
    }

    public void onResumeFromBackStack() {
        touchScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        touchScreen();
    }

    /**
     * Replaces any running countdown with a fresh 21000 ms one and calls startServiceTime on every
     * call while weekNumber is positive. With weekNumber 0, only the timer restarts.
     */
    protected void touchScreen() {
        if (mCountDownTimer != null && isRunTimer) {
            mCountDownTimer.cancel();
        }
        startTimer();
        if (weekNumber > 0) {
            if (mNavigationHandler != null) {
                mNavigationHandler.startServiceTime(weekNumber);
            }
        }
    }

    private void startTimer() {
        initTimer();
    }

    private void initTimer() {
        // Runs for 21000 ms with 500 ms ticks. Once a tick reports 1000 ms or less, about 20 s
        // after the last touch, the service is stopped, and onFinish stops it again.
        mCountDownTimer = new CountDownTimer(TWENTY_SECOND + 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                tickTimer(millisUntilFinished);

            }

            @Override
            public void onFinish() {
                finishTimer();
            }
        };
        mCountDownTimer.start();
        isRunTimer = true;
    }

    private void tickTimer(long millisUntilFinished) {
        if (millisUntilFinished <= 1000) {
            if (getActivity() == null) {
                return;
            }
            mNavigationHandler.stopServiceTime();
        }
    }

    private void finishTimer() {
        if (getActivity() == null) {
            return;
        }
        isRunTimer = false;
        mNavigationHandler.stopServiceTime();
    }

    @EventBusReceiver
    public void onEvent(CloseClickEvent event) {
        if (event.equals(CloseClickEvent.UPDATE)) {
            closeClick();
        }
    }

    protected void closeClick() {

    }

    protected void refreshProgress() {

    }

    /**
     * Receives every posted event in addition to the more specific handlers, and ignores it.
     */
    @EventBusReceiver
    public void onEvent(Object event) {
//        unimplemented
    }

    /**
     * Returns early when the keyboard is reported hidden, no view has focus, or the focused view
     * has no window token.
     */
    protected void hideKeyboard() {
        if (!isKeyBoardVisible) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() == null) {
            return;
        }
        IBinder binder = getActivity().getCurrentFocus().getWindowToken();
        if (binder == null) {
            return;
        }
        imm.hideSoftInputFromWindow(binder, 0);

    }

    /**
     * Skips the request when the keyboard is already shown or when no view is given.
     */
    protected void openKeyboard(View view) {
        if (isKeyBoardVisible) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onDestroyView() {
        hideKeyboard();
        if (mNavigationHandler != null) {
            mNavigationHandler.stopServiceTime();
            mNavigationHandler = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Hooks are called in this order: getLayoutResourceId from onCreateView, mapViews from
     * onViewCreated, and initActions from onActivityCreated.
     */
    protected abstract void mapViews(View rootView);

    protected abstract int getLayoutResourceId();

    protected abstract void initActions();

}
