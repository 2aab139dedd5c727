/*
 * Opens the word-work fragment in exercise-9 mode when a network connection exists, and otherwise
 * opens a warning fragment with its flag set to false.
 */
package by.soldalio.translating;

import android.os.Bundle;

import by.soldalio.translating.fragment.WarningFragment;
import by.soldalio.translating.fragment.WorkModeFragment;
import by.soldalio.translating.util.NetworkUtil;

public class TotalRecallActivity extends BaseFragmentNavigatorActivity {
    @Override
    protected void openDefaultFragment() {
        if (!NetworkUtil.isNetworkConnection(this)) {
            Bundle args = new Bundle();
            args.putBoolean("fisrtSecond", false);
            openRootFragment(WarningFragment.class, args);
        } else {
            // Requires the launching intent to carry extras, because getExtras returns null
            // otherwise; the fragment receives the caller's extras plus the mode key.
            Bundle extras = getIntent().getExtras();
            extras.putString("fragmentMode", "fragmentModeEx9");
            openRootFragment(WorkModeFragment.class, extras, false);
        }
    }
}
