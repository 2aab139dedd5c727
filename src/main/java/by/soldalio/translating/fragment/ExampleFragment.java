/*
 * Base for exercise screens: it keeps the exercise's ids, word position and status, plays sounds
 * through VoiceService and saves progress to the ExerciseValue record found by valueId. Subclasses
 * fill these fields from their arguments and call initStatus before saving, so the stored status
 * is kept. When a word is done they call isCorrectNext, which on the last word marks the exercise
 * finished, updates the week and shows the result dialog. refreshProgress resets the record, and
 * onEvent handles voice errors while recording.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.event.ErrorEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.view.ToolbarView;

public class ExampleFragment extends BaseFragment {

    /**
     * Id of the ExerciseValue record that every save method reads and writes; the record must
     * exist before any save.
     */
    protected long valueId;
    protected long lessonId;
    protected ExerciseValue.Status status;
    /**
     * model uses for every exercise
     */
    protected SentenceGroup mModel;
    protected long groupId;
    /**
     * Index of the current sentence; after the last one isCorrectNext raises it to numberWordMax,
     * so the saved count equals the number of words done.
     */
    protected int numberWord = 0;
    protected int numberWordMax = 100;
    protected LessonContent mLessonContent8;

    /**
     * While true, the id-based playWord methods play nothing, and onEvent acts only in this state.
     */
    protected boolean isRecRun = false;
    /**
     * for check is open intent and then continue work fragment
     */
    protected boolean isClose = false;

    /**
     * Hook run before a word ends; it does nothing here.
     */
    protected void threeStar() {}

    @Override
    protected int getLayoutResourceId() {
        return 0;
    }

    @Override
    public void initToolbar(ToolbarView toolbar) {
        super.initToolbar(toolbar);
        mToolbarShadow.setVisibility(View.GONE);
        mToolbar.showCloseIcon();
        initRefreshToolbar();
    }

    @Override
    protected void initActions() {
        touchScreen();
    }

    protected void playNo() {
        VoiceService.getInstance().playNo(getActivity());
    }

    protected void stopPart() {
        VoiceService.getInstance().stopMedia();
    }

    @Override
    protected void mapViews(View rootView) {

    }

    protected void playPartIndian(String path) {
        VoiceService.getInstance().playSpeakIndian(path);
    }

    protected void playBackSound(){
        VoiceService.getInstance().playBackSound(getActivity());
    }

    protected void playWord(SentenceSplit word) {
        // Stops the current media even when recording or a null word then blocks the new sound.
        VoiceService.getInstance().stopMedia();

        if (isRecRun) {
            return;
        }

        if (word == null) {
            return;
        }

        VoiceService.getInstance().playMedia(word.getMp3Id());
    }

    protected void playWord(long id){
        playWord(id, true);
    }

    /**
     * false lets the new sound start without stopping the one already playing.
     */
    protected void playWord(long id, boolean stopLastSound) {
        if (isRecRun) {
            return;
        }

        if(stopLastSound) {
            VoiceService.getInstance().stopMedia();
        }

        VoiceService.getInstance().playMedia(id);
    }

    protected void playWord(String path) {
        VoiceService.getInstance().playMedia(path, null);
    }

    /**
     * Reads the record fresh, writes numberWord and status, and attaches the sentence group when
     * one is loaded; status must be set first, e.g. by initStatus.
     */
    protected void saveProgress() {
        ExerciseValueDBService service = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);

        ExerciseValue value = service.readById(valueId);
        value.setCompleteWordCount(numberWord);
        value.setStatus(status);

        if(mModel != null){
            value.setSentenceGroup(mModel);
        }

        service.save(value);
    }

    /**
     * Blocks the calling thread for the given milliseconds; on the UI thread the screen freezes
     * for that time.
     */
    protected void runPause(long timer) {
        try {
            Thread.sleep(timer);
        } catch (Exception e) {
            Log.e(WritingWordsFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }

    protected void initStatus() {
        ExerciseValueDBService service = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        ExerciseValue value = service.readById(valueId);
        status = value.getStatus();
    }

    protected void saveStatus() {
        ExerciseValueDBService service = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);

        ExerciseValue value = service.readById(valueId);
        value.setStatus(status);
        value.setCompleteWordCount(numberWord);

        service.save(value);
    }

    protected void saveFullStatus() {
        ExerciseValueDBService service = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        ExerciseValue value = service.readById(valueId);
        value.setStatus(status);
        value.setCompleteWordCount(numberWord);
        service.save(value);
    }

    protected void saveFullProgress() {
        ExerciseValueDBService service = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);

        ExerciseValue value = service.readById(valueId);
        value.setCompleteWordCount(numberWord);

        // The status goes back to the one kept from before this run (statusOld), or is the given one.
        value.setStatus(value.getStatusOldOr(status));

        if(mModel != null){
            value.setSentenceGroup(mModel);
        }

        service.save(value);
    }

    @Override
    protected void refreshProgress() {
        // Resets to the first word and NOT_STARTED (or the status kept from before this run), then
        // saves and closes the activity.
        numberWord = 0;
        status = ExerciseValue.Status.NOT_STARTED;
        saveFullProgress();
        if (mNavigationHandler != null) {
            mNavigationHandler.finishActivity();
        }
    }

    protected boolean isCorrectNext() {
        // True on the last word, e.g. 10 sentences and numberWord 9; then numberWord becomes 10,
        // the status and count are saved, the week is updated, and the star dialog's button closes
        // the activity.
        if (numberWord + 1 >= numberWordMax) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.cancelInfoDialog();
                    if (mNavigationHandler != null) {
                        mNavigationHandler.finishActivity();
                    }
                }
            };

            threeStar();
            numberWord++;
            saveFullStatus();
            updateWeekExerciseComplite(weekNumber);

            int count = getStarCount();
            DialogUtil.showCompliteInfoDialog(getActivity(), getString(R.string.dialog_exercise_completed), listener, count);
            return true;
        } else {
            // Not the last word: isClose is set, and the caller moves on.
            isClose = true;
            threeStar();
            return false;
        }
    }

    protected String getCorrectEngWord(VocabWord vocabWord) {
        // Converts the HTML to plain text, drops the markers "(a)" and "(to)" and trims, e.g.
        // "(to) run" becomes "run".
        return Html.fromHtml(vocabWord.getEnglish()).toString().replace("(a)", "").replace("(to)", "").trim();
    }

    protected String getCorrectRusWord(VocabWord vocabWord) {
        return Html.fromHtml(vocabWord.getRussian()).toString().trim();
    }

    protected void updateWeekExerciseComplite(int weeksNumber) {
        WeekDBService service = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        Week week = service.readByWeekNumber(weeksNumber);

        // The week's count grows only when the record keeps no status from a previous run; the
        // week is saved either way.
        if(isSaveComplite()){
            week.setCompleteExerciseCount(week.getCompleteExerciseCount() + 1);
        }

        service.saveCheck(week);
    }

    protected boolean isSaveComplite(){
        ExerciseValueDBService service = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        ExerciseValue v = service.readById(valueId);
        return v.getStatusOld() == null;
    }

    protected int getStarCount(){
        int count = 0;
        // Only the three star statuses give stars; COMPLETE, NOT_STARTED and any other status give
        // 0.
        switch (status) {
        case ONE_STARS:
            count = 1;
            break;
        case TWO_STARS:
            count = 2;
            break;
        case THREE_STARS:
            count = 3;
            break;
        default:
            break;
        }

        return count;
    }

    protected boolean isSaveEx8(){
        WeekDBService service = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        return service.isCompleteWeek(weekNumber);
    }

    @EventBusReceiver
    public void onEvent(ErrorEvent event) {
        if(!isRecRun){
            return;
        }

        // A non-error event ends recording; the error sound and the network check run for both
        // kinds of event.
        if(!event.isError()) {
            isRecRun = false;
        }

        VoiceService.getInstance().startErrorSound();
        checkLan();
    }

    protected void checkLan(){
        /*
         * lounch WarningFragment
         */
        if(!NetworkUtil.isNetworkConnection(getActivity())){
            Bundle args = new Bundle();
            args.putBoolean("fisrtSecond", false);
            mNavigationHandler.openRootFragment(WarningFragment.class, args);
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any playing media, so sound does not continue after the view is gone.
        stopPart();
    }
}
