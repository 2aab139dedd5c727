/*
 * A word-and-grammar writing exercise screen built on WordAndGrammarBaseFragment. Grid taps go to
 * itemClick, and wrong answers lower the star status. The screen then routes to a correction
 * screen, a speech screen or the next word. A CorrectAnswerEvent from the event bus decides
 * whether to advance or to rerun the footer's variant selection. In transport mode the speech step
 * is replaced by saving the sentence as a not-complete exercise and moving straight on.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.view.FooterWordsAndGrammar;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

public class WordsAndGrammarFragment extends WordAndGrammarBaseFragment {

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);
        mToolbar.setText(R.string.writing_words_grammar_upper_case);
    }

    @Override
    protected void initActions() {
        super.initActions();
        // With no words loaded, the grid listener, header and endLoad call are all skipped.
        if (numberWordMax == 0) return;
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                itemClick(position);
            }
        });

        setHeader(getString(R.string.writing_words_grammar_upper_case));
        endLoad();
    }

    /**
     * Filler tokens ("-", "a", "an", "the") only play the negative sound and never count as
     * errors. Any other word increments contEr and lowers the status to two stars. The first such
     * error plays the sound; the second and later ones open the correction screen instead.
     * Example: first miss gives contEr 1 and playNo; second miss gives contEr 2 and
     * runCorrectFragment.
     */
    protected void noMath() {
        if (!"-".equalsIgnoreCase(part.getWord()) && !"a".equalsIgnoreCase(part.getWord()) && !"an".equalsIgnoreCase(part.getWord()) && !"the".equalsIgnoreCase(part.getWord())) {
            contEr++;
            twoStar();
            if (contEr == 1) {
                playNo();

            }
            if (contEr > 1) {
                runCorrectFragment();
            }
        } else {
            playNo();
        }
    }

    /**
     * Drops the status to one star before leaving. It passes the Russian text, the English speech
     * text, the ids and this exercise's title to CorrectListenFragment.
     */
    private void runCorrectFragment() {
        oneStar();
        Bundle args = new Bundle();
        args.putString("word", textModelRus);
        args.putString("wordSpeech", textModelEn);
        args.putLong("value_id", valueId);
        args.putInt("week_number", weekNumber);
        args.putLong("idMp3", idMp3);
        args.putString("title", getString(R.string.writing_words_grammar_upper_case));
        mNavigationHandler.openFragment(CorrectListenFragment.class, true, args);
    }

    /**
     * WORD_GRAMMAR_NEXT advances to the next word. Any other mode reruns variant selection through
     * the footer, which must be a FooterWordsAndGrammar for the cast to succeed.
     */
    @EventBusReceiver
    public void onEvent(CorrectAnswerEvent event) {
        if (event.getMode() == SpeechWordGrammarFragment.WORD_GRAMMAR_NEXT) {
            startNextFragment();
        } else {
            ((FooterWordsAndGrammar) footer).runVariantFragment(true);
        }
    }

    /**
     * Stops when isCorrectNext returns true. Otherwise it marks the screen closed and unregisters
     * from EventBus before saving, so this instance gets no further events while it is replaced.
     * It then opens a new root WordsAndGrammarFragment for word numberWord + 1.
     */
    private void startNextFragment() {
        if (isCorrectNext())
            return;
        isClose = true;
        EventBus.getDefault().unregister(this);
        saveStatus();
        Bundle bundle = new Bundle();
        bundle.putInt("week_number", weekNumber);
        bundle.putLong("group_id", groupId);
        bundle.putInt("word_number", numberWord + 1);
        bundle.putLong("value_id", valueId);
        bundle.putLong("lesson_id", lessonId);
        bundle.putBoolean("phraseRus", true);
        bundle.putBoolean("isColorCutWord", false);
        mNavigationHandler.openRootFragment(WordsAndGrammarFragment.class, bundle);
    }

    @Override
    protected void startSpeechFragment() {
        // Media is stopped before either branch so the current audio does not overlap the next
        // screen.
        isClose = true;
        VoiceService.getInstance().stopMedia();
        if (Cache.isTransportMode()) {
            saveNotCompliteExample();
            playFullPause();
            startNextFragment();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("phraseRus", false);
        bundle.putBoolean("isColorCutWord", false);
        bundle.putLong("group_id", groupId);
        bundle.putInt("word_number", numberWord);
        bundle.putInt("week_number", weekNumber);
        // comformity is 1 when correctVariant differs from BUITYFULL and 0 when it matches.
        bundle.putInt("comformity", correctVariant != BUITYFULL ? 1 : 0);
        bundle.putInt("word_number_max", numberWordMax);
        bundle.putInt("mode", SpeechWordGrammarFragment.WORD_GRAMMAR_FRAGMENT);
        bundle.putLong("value_id", valueId);
        bundle.putString("title", getString(R.string.writing_words_grammar_upper_case));
        bundle.putLong("no_ex_id", mLessonContent8.getValue().getId());
        mNavigationHandler.openFragment(SpeechWordGrammarFragment.class, true, bundle);

    }

    /**
     * Does nothing when isSaveEx8 returns true. Otherwise it stores the sentence at index
     * numberWord with the current exercise value id, so the list must have more than numberWord
     * entries.
     */
    private void saveNotCompliteExample() {
        if(isSaveEx8())return;
        NotCompleteExercise nex = new NotCompleteExercise();
        nex.setSentenceRus(mModelGroup.getSentenceRusList().get(numberWord));
        nex.setExerciseValueId(mLessonContent8.getValue().getId());
        DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class).save(nex);
    }

    /**
     * Refreshes progress when a CloseClickEvent is delivered.
     */
    public void onEvent(CloseClickEvent event) {
        refreshProgress();
    }

    /**
     * Sets one star unconditionally; twoStar and threeStar never raise it again afterwards.
     */
    private void oneStar() {
        status = ExerciseValue.Status.ONE_STARS;
    }

    private void twoStar() {
        if (!status.equals(ExerciseValue.Status.ONE_STARS)) status = ExerciseValue.Status.TWO_STARS;
    }

    /**
     * Sets three stars only when the status is neither ONE_STARS nor TWO_STARS, so an earlier
     * error keeps the lower rating.
     */
    protected void threeStar() {
        if (!status.equals(ExerciseValue.Status.ONE_STARS)
                && !status.equals(ExerciseValue.Status.TWO_STARS))
            status = ExerciseValue.Status.THREE_STARS;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_words_and_grammar;
    }
}
