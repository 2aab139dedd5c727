/*
 * A timed second variant of the word-and-grammar exercise. Advancing past the last word shows the
 * completion dialog and finishes the activity. Otherwise the same fragment is reopened as root for
 * the next word with three stars applied. The speech step runs one second after the timer stops;
 * in transport mode it is replaced by saving a not-complete record and moving on.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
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

public class WordsAndGrammarSecondFragment extends WordAndFrammarSecond {

    @Override
    protected void initActions() {
        super.initActions();
        if (numberWordMax == 0) return;
        initListener();
    }

    @Override
    protected void stopTimer() {
        // Null-safe, and clears the reference so later calls do not cancel the same timer again.
        isStopTimer = true;
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        mCountDownTimer = null;
    }

    @Override
    protected void startNextFragment() {
        // Example: numberWordMax 5 and numberWord 4 gives 5 >= 5, so the completion dialog is
        // shown. The isClose check in the other branch stops repeated calls from opening the next
        // word twice.
        if (numberWord + 1 >= numberWordMax) {
            onNextInit(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.cancelInfoDialog();
                    if (mNavigationHandler != null)
                        mNavigationHandler.finishActivity();
                }
            });
        } else {
            if (isClose) return;
            isClose = true;
            EventBus.getDefault().unregister(this);
            // The timer label is hidden and three stars applied before the fragment is replaced.
            getWordTime().setVisibility(View.GONE);
            threeStar();
            VoiceService.getInstance().stopMedia();
            Bundle bundle = new Bundle();
            bundle.putInt("week_number", weekNumber);
            bundle.putLong("group_id", groupId);
            bundle.putInt("word_number", numberWord + 1);
            bundle.putLong("value_id", valueId);
            bundle.putLong("lesson_id", lessonId);
            mNavigationHandler.openRootFragment(WordsAndGrammarSecondFragment.class, bundle);
        }
    }

    @Override
    protected void startSpeechFragment() {
        stopTimer();
        // The one-second delay runs after the timer stops, and getView must be non-null at that
        // point. The isAdded check covers the fragment being detached before the runnable fires.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) return;

                VoiceService.getInstance().stopMedia();
                if (Cache.isTransportMode()) {

                    saveNotCompliteEx();
                    playFullPause();
                    startNextFragment();
                    return;
                }
                openScreenSpeech();
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    protected void openScreenSpeech() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("phraseRus", false);
        bundle.putBoolean("isColorCutWord", false);
        bundle.putLong("group_id", groupId);
        bundle.putInt("word_number", numberWord);
        bundle.putInt("word_number_max", numberWordMax);
        bundle.putInt("mode", SpeechWordGrammarFragment.WORD_GRAMMAR_FRAGMENT);
        bundle.putLong("value_id", valueId);
        bundle.putInt("week_number", weekNumber);
        // comformity is 1 unless correctVariant equals BUITYFULL.
        bundle.putInt("comformity", correctVariant != BUITYFULL ? 1 : 0);
        bundle.putLong("no_ex_id", mLessonContent8.getValue().getId());
        bundle.putString("title", getString(R.string.writing_words_grammar_second_upper_case));
        mNavigationHandler.openFragment(SpeechWordGrammarFragment.class, true, bundle);
    }

    /**
     * Skipped when isSaveEx8 returns true. Otherwise it records the sentence at index numberWord
     * together with the current exercise value id.
     */
    private void saveNotCompliteEx() {
        if (isSaveEx8()) return;

        NotCompleteExercise nex = new NotCompleteExercise();
        nex.setSentenceRus(mModelGroup.getSentenceRusList().get(numberWord));
        nex.setExerciseValueId(mLessonContent8.getValue().getId());
        DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class).save(nex);
    }

    /**
     * Increments numberWord so the final word counts before the full status and the week's
     * completion are saved. The star count shown in the dialog is read only after threeStar has
     * had its chance to apply. The caller's listener handles the dialog button.
     */
    protected void onNextInit(View.OnClickListener click) {
        numberWord++;
        threeStar();
        saveFullStatus();
        updateWeekExerciseComplite(weekNumber);
        int starCount = getStarCount();
        DialogUtil.showCompliteInfoDialog(getActivity(),
                getString(R.string.dialog_exercise_completed), click, starCount);
    }
}
