/*
 * Opens the word-work fragment as the root screen in its default word-checking mode, passing along
 * the launching intent's extras.
 */
package by.soldalio.translating;

import android.os.Bundle;

import by.soldalio.translating.fragment.WorkModeFragment;

public class WorkModeActivity extends BaseFragmentNavigatorActivity {

    @Override
    protected void openDefaultFragment() {
        // The launching intent must carry extras, because getExtras returns null otherwise and
        // this line writes into the bundle.
        Bundle extras = getIntent().getExtras();
        extras.putString("fragmentMode", "fragmentModeDefaultCheckWords");
        openRootFragment(WorkModeFragment.class, extras, false);
    }

}
