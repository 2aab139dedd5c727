/*
 * Another timed second-variant step that alternates with CheckWordsSecondFragment. After each word
 * it saves status and opens CheckWordsSecondFragment as root for the next word, forwarding its own
 * correctVariant argument. After the last word it shows the completion dialog instead. On start it
 * stops media and plays the background sound; its footer setup only flags the timer button and
 * updates the screen.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.util.DialogUtil;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

public class WordsAndGrammarSecondSixFragment extends WordAndFrammarSecond {

    /**
     * Stays 1 when there are no arguments, but becomes 0 if arguments exist without the
     * "correctVariant" key. The value is passed on unchanged to CheckWordsSecondFragment.
     */
    private int correctVariantChb = 1;

    @Override
    protected void initActions() {
        // Returns immediately once this fragment has already started navigating away.
        if (isClose) return;

        // The argument is read before super.initActions so correctVariantChb is set before any
        // base setup runs.
        Bundle b = getArguments();
        if (b != null) {
            correctVariantChb = b.getInt("correctVariant");
        }

        super.initActions();
        if (numberWordMax == 0) return;
        VoiceService.getInstance().stopMedia();
        playBackSound();
        initListener();
    }

    @Override
    protected void playWord(long idWord) {
        VoiceService.getInstance().playMedia(idWord);
    }

    /**
     * numberWord is incremented before the comparison. Example: numberWordMax 3 and numberWord 2
     * gives 3 >= 3, so the completion path runs. Three stars and the status are saved on both
     * paths.
     */
    @Override
    protected void startNextFragment() {
        isClose = true;
        threeStar();
        saveStatus();
        getWordTime().setVisibility(View.GONE);
        numberWord++;
        if (numberWord >= numberWordMax) {
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.cancelInfoDialog();
                    if (mNavigationHandler!=null)
                        mNavigationHandler.finishActivity();
                }
            };
            saveFullStatus();
            updateWeekExerciseComplite(weekNumber);
            int starCount = getStarCount();
            DialogUtil.showCompliteInfoDialog(getActivity(),
                    getString(R.string.dialog_exercise_completed), click, starCount);

        } else {
            EventBus.getDefault().unregister(this);
            getWordTime().setVisibility(View.GONE);
            VoiceService.getInstance().stopMedia();
            Bundle bundle = new Bundle();
            bundle.putInt("week_number", weekNumber);
            bundle.putLong("group_id", groupId);
            bundle.putInt("word_number", numberWord);
            bundle.putLong("value_id", valueId);
            bundle.putLong("lesson_id", lessonId);
            // Here comformity is 0 for BUITYFULL and 1 otherwise, forwarded together with the
            // chained correctVariant.
            bundle.putInt("comformity", correctVariant == BUITYFULL ? 0 : 1);
            bundle.putInt("correctVariant", correctVariantChb);

            mNavigationHandler.openRootFragment(CheckWordsSecondFragment.class, bundle);
        }
    }

    @Override
    protected void initFooter() {
        // Replaces the base footer setup with a flag and a screen update.
        isStopTimerBtn = true;
        updateScreen();
    }

    @Override
    protected void stopTimer() {
        isStopTimer = true;
        // Expects mCountDownTimer to be set; unlike the reference is not cleared.
        mCountDownTimer.cancel();
    }

    @Override
    protected void startSpeechFragment() {
        stopTimer();
        // One second after the timer stops, the runnable checks isAdded first because the fragment
        // may be gone by then.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) return;

                VoiceService.getInstance().stopMedia();
                if (Cache.isTransportMode()) {

                    // Transport mode records the unfinished sentence and advances directly,
                    // without opening the speech screen.
                    saveNotCompliteExample();
                    startNextFragment();
                    return;
                }

                openScreenSpech();
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    protected void openScreenSpech() {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        bundle.putInt("word_number", numberWord);
        bundle.putInt("word_number_max", numberWordMax);
        // comformity is correctVariant cast to int minus one, so a correctVariant of 1 gives 0.
        bundle.putInt("comformity", ((int) correctVariant - 1));
        bundle.putInt("mode", SpeechWordGrammarFragment.WORD_GRAMMAR_FRAGMENT);
        bundle.putLong("value_id", valueId);
        bundle.putInt("week_number", weekNumber);
        bundle.putLong("no_ex_id", mLessonContent8.getValue().getId());
        // If getString fails, the error is logged and the speech screen still opens without a
        // title.
        try {
            bundle.putString("title", getString(R.string.writing_words_grammar_second_upper_case));
        } catch (Exception e) {
            Log.e(WordsAndGrammarSecondSixFragment.class.getSimpleName(), e.getMessage(), e);
        }
        mNavigationHandler.openFragment(SpeechWordGrammarFragment.class, true, bundle);
    }

    /**
     * Skipped when isSaveEx8 returns true. Otherwise it saves the sentence at index numberWord
     * with the exercise value id.
     */
    private void saveNotCompliteExample() {
        if (isSaveEx8()) return;

        NotCompleteExercise nex = new NotCompleteExercise();
        nex.setSentenceRus(mModelGroup.getSentenceRusList().get(numberWord));
        nex.setExerciseValueId(mLessonContent8.getValue().getId());
        DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class).save(nex);
    }
}
