/*
 * Shows a warning before the work mode switches to TRANSPORT; both OK and the toolbar navigation
 * switch the mode and then continue. If fisrtSecond is true it opens as root the fragment whose
 * class name came in nextFragment and passes on its own arguments; otherwise it finishes the
 * activity. The message is chosen by whether nextFragment was given, with the transport mode name
 * inserted in green.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.WorkMode;
import by.soldalio.translating.view.ToolbarView;

public class WarningFragment extends BaseFragment {

    /**
     * Boolean argument: true opens the next fragment, false finishes the activity.
     */
    public final static String KEY_FISRT_SECOND = "fisrtSecond";
    /**
     * Fully qualified class name, resolved with Class.forName.
     */
    public final static String KEY_NEXT_FRAGMENT = "nextFragment";
    private TextView mOkTextView;
    private TextView mWarningTextView;
    private String mNextFragment;
    private boolean firstSecond;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_warning;
    }

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);
        mToolbar.setText(R.string.warning_title);
        mToolbarShadow.setVisibility(View.GONE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openNextFragment();
            }
        });
    }

    @Override
    protected void mapViews(View view) {
        mOkTextView = (TextView)view.findViewById(R.id.okTextView);
        mWarningTextView = (TextView)view.findViewById(R.id.warningTextView);
    }

    @Override
    protected void initActions() {
        final Bundle bundle = getArguments();
        // Arguments are required here.
        if (bundle.getString(KEY_NEXT_FRAGMENT) != null){
            mNextFragment = bundle.getString(KEY_NEXT_FRAGMENT);
        }
        firstSecond = bundle.getBoolean(KEY_FISRT_SECOND);
        View.OnClickListener okClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                mNavigationHandler.initToolbarDefault();
                openNextFragment();
            }
        };
        mOkTextView.setOnClickListener(okClickListener);
        // warning_message when a next fragment is named, warning_message_two otherwise.
        int link_id = mNextFragment != null ? R.string.warning_message : R.string.warning_message_two;
        // The coloured mode name is the format argument of the chosen string, and Html.fromHtml
        // applies the colour.
        mWarningTextView.setText(Html.fromHtml(getString(link_id,"<font color='#A5D6A7'>" + getString(R.string.work_mode_transport) + "</font>. ")));
    }

    private void openNextFragment(){
        // Set before either branch, so the mode changes even if the class lookup fails.
        Cache.setWorkMode(WorkMode.TRANSPORT);
        if(firstSecond) {
            Class fragmentClass;
            try {
                fragmentClass  = Class.forName(mNextFragment);
            } catch (ClassNotFoundException e) {
                Log.e(WarningFragment.class.getSimpleName(), e.getMessage(), e);
                // An unknown class name is logged and the screen stays open.
                return;
            }
            mNavigationHandler.openRootFragment(fragmentClass, getArguments());
        }
        else {
            if (mNavigationHandler != null) {
                mNavigationHandler.finishActivity();
            }
        }
    }
}
