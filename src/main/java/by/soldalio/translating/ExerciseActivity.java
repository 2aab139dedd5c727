/*
 * Hosts the exercise flow with the instructions fragment as root, given the launch extras, and
 * posts UpdateListEvent.UPDATE on the default EventBus as the screen is destroyed.
 */
package by.soldalio.translating;

import by.soldalio.translating.event.UpdateListEvent;
import by.soldalio.translating.fragment.ExerciseInstructionsFragment;

import de.greenrobot.event.EventBus;

public class ExerciseActivity extends BaseFragmentNavigatorActivity {

    @Override
    protected void openDefaultFragment() {
        openRootFragment(ExerciseInstructionsFragment.class, getIntent().getExtras(), false);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().post(UpdateListEvent.UPDATE);
        super.onDestroy();
    }
}
