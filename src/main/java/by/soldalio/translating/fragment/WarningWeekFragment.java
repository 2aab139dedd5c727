/*
 * Shows a warning screen with the warning title in the toolbar, no toolbar shadow, and an OK text
 * view that closes the screen through onClose. mapViews stores that view and initActions attaches
 * its click listener, so mapViews has to run first.
 */
package by.soldalio.translating.fragment;

import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.view.ToolbarView;

public class WarningWeekFragment extends BaseFragment {

    private TextView mOkTextView;

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);

        mToolbar.setText(R.string.warning_title);
        mToolbarShadow.setVisibility(View.GONE);
    }

    @Override
    protected void mapViews(View rootView) {
        // The cast assumes okTextView in this layout is a TextView.
        mOkTextView = (TextView) rootView.findViewById(R.id.okTextView);
    }

    @Override
    protected void initActions() {
        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        };

        mOkTextView.setOnClickListener(okClickListener);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_warning_complite;
    }
}
