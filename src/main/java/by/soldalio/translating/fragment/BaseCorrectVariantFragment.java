/*
 * Base for screens that replace the default toolbar with a titled, shadowless bar whose close icon
 * asks for confirmation. Confirming resets the ExerciseValue stored under valueId, setting its
 * completed word count to zero and restoring its earlier status. It then asks the navigation
 * handler to finish the activity.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.view.View;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.view.ToolbarView;

public class BaseCorrectVariantFragment extends BaseFragment {


    protected String title;
    /**
     * Id of the ExerciseValue row that saveProgress resets; it stays 0 unless a subclass assigns
     * it.
     */
    protected long valueId;

    @Override
    protected void mapViews(View rootView) {
//        Unimplemented
    }

    @Override
    protected int getLayoutResourceId() {
        return 0;
    }

    @Override
    protected void initActions() {
//        Unimplemented
    }

    @Override
    public void initToolbar(ToolbarView mToolbar) {
        // Runs the base setup first, so the close icon, hidden shadow and confirming close
        // listener set here replace its defaults.
        super.initToolbar(mToolbar);
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
        }
        mToolbar.setText(title);
        mToolbar.showCloseIcon();
        mToolbarShadow.setVisibility(View.GONE);
        initRefreshToolbar();
    }

    protected void saveProgress() {
        ExerciseValueDBService dbService = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        ExerciseValue exerciseValue = dbService.readById(valueId);
        exerciseValue.setCompleteWordCount(0);
        // Back to the status kept from before this run, as the other exercise screens restart.
        exerciseValue.setStatus(exerciseValue.getStatusOldOr(ExerciseValue.Status.NOT_STARTED));
        dbService.save(exerciseValue);
    }

    @Override
    protected void refreshProgress() {
        // Saves before finishing; when onDestroyView has already cleared the handler, only the
        // save happens.
        saveProgress();
        if (mNavigationHandler != null) {
            mNavigationHandler.finishActivity();
        }
    }
}
