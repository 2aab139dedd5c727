/*
 * Runs a timed word quiz: each English word of a vocabulary group is shown with three
 * translations, one of them correct at a random slot, while the word's audio plays. initActions
 * wires the views, initModels loads the exercise record and the words, then setModel draws the
 * current word and startSpeak plays it; the countdown starts only once the audio has opened. A
 * wrong pick or a timeout goes through errorAnswer, which redraws the same word and replays it
 * after a dialog. A right pick goes to startSpeechFragment, and the next word comes through
 * nextWord, either directly in transport mode or from a CheckWordEvent; past the last word,
 * complete stores the result and shows the finishing dialog.
 */
package by.soldalio.translating.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.VocabWordGroup;
import by.soldalio.translating.event.CheckWordEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.view.ToolbarView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CheckWordsFragment extends ExampleFragment implements View.OnClickListener {

    protected static final int ANSWER_COUNT = 3;
    protected static final long COUNT_DOWN_INTERVAL = 1000;
    /**
     * The answer window in milliseconds; the timer runs for this plus one extra second so its
     * first tick can still show the full three seconds.
     */
    protected static final long TIME_MAX = 3000;

    protected TextView mWordTimeTextView;
    protected TextView mWordPositionTextView;
    protected TextView mWordTextView;
    protected TextView mAnswerFirstTextView;
    protected TextView mAnswerSecondTextView;
    protected TextView mAnswerThirdTextView;

    protected View.OnClickListener mAnswerClickListener;
    protected List<VocabWord> mVocabWords;
    protected Random mRandom = new Random();
    protected TextView[] mAnswerTextViews = new TextView[ANSWER_COUNT];
    /**
     * Slot 0..2 of the correct translation, drawn again by each setModel; -1 until the first draw.
     */
    protected int mCorrectVariant = -1;
    /**
     * Cleared by any wrong answer or timeout and never set back, so in complete it decides between
     * COMPLETE with no stars and THREE_STARS.
     */
    private boolean mAllCorrect = true;
    /**
     * When false, saveCurrentWord and threeStar return at once, so neither the word position nor
     * the star status is written.
     */
    protected boolean mSaveMode = true;
    private CountDownTimer mCountDownTimer;
    private ExerciseValueDBService mExerciseValueDBService;
    private ExerciseValue mExerciseValue;


    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_check_words;
    }

    @Override
    public void initToolbar(ToolbarView view) {
        super.initToolbar(view);
        mToolbar.setText(R.string.check_words_title);
    }

    /**
     * Resets to the first word with NOT_STARTED (or the status kept from before this run), saves
     * that, then closes the screen.
     */
    @Override
    protected void refreshProgress() {
        numberWord = 0;
        status = ExerciseValue.Status.NOT_STARTED;
        saveFullProgress();
        if (mNavigationHandler != null) {
            mNavigationHandler.finishActivity();
        }
    }

    @Override
    public void onClose() {
        saveCurrentWord();
        super.onClose();
    }

    /**
     * Stores the current index as the exercise's completed-word count; setStartWord reads the same
     * value back into numberWord.
     */
    protected void saveCurrentWord() {
        if (!mSaveMode) return;
        mExerciseValue.setCompleteWordCount(numberWord);
        mExerciseValueDBService.save(mExerciseValue);
    }

    @Override
    protected void mapViews(View view) {
        mWordTimeTextView = (TextView) view.findViewById(R.id.wordTime);
        mWordPositionTextView = (TextView) view.findViewById(R.id.wordPosition);
        mWordTextView = (TextView) view.findViewById(R.id.txtContainer);
        mAnswerFirstTextView = (TextView) view.findViewById(R.id.txtAnswerFirst);
        mAnswerSecondTextView = (TextView) view.findViewById(R.id.txtAnswerSecond);
        mAnswerThirdTextView = (TextView) view.findViewById(R.id.txtAnswerThird);
    }

    @Override
    protected void initActions() {
        // Order matters: the listener must exist before it is attached, initModels must load the
        // words before setModel, and the array must be filled before setModel because setModel
        // writes the answers through it.
        initAnswerClickListener();
        initModels();
        mAnswerFirstTextView.setOnClickListener(mAnswerClickListener);
        mAnswerSecondTextView.setOnClickListener(mAnswerClickListener);
        mAnswerThirdTextView.setOnClickListener(mAnswerClickListener);
        mAnswerTextViews[0] = mAnswerFirstTextView;
        mAnswerTextViews[1] = mAnswerSecondTextView;
        mAnswerTextViews[2] = mAnswerThirdTextView;
        setModel();
        startSpeak();
        super.initActions();
    }

    /**
     * Loads the exercise record, the word group for that week and group id, and the lesson's ex8
     * content, using the ids from the arguments; word_number defaults to 0, so a start without it
     * begins at the first word.
     */
    protected void initModels() {
        mExerciseValueDBService = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        Bundle bundle = getArguments();
        groupId = bundle.getLong("group_id");
        lessonId = bundle.getLong("lesson_id");
        weekNumber = bundle.getInt("week_number");
        valueId = bundle.getLong("value_id");
        mExerciseValue = mExerciseValueDBService.readById(valueId);
        VocabWordGroupDBService vocabWordGroupDBService = DaoServiceFactory.getInstance().getService(VocabWordGroupDBService.class);
        mVocabWordGroup = vocabWordGroupDBService.readByServerId(weekNumber, groupId);
        mVocabWords = mVocabWordGroup.getVocabWords();
        LessonContentDBService lessonContentDBService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
        mLessonContent8 = lessonContentDBService.getLessonContentEx8(weekNumber, lessonId);
        numberWord = bundle.getInt("word_number", 0);
        initStatus();
        saveProgress();
    }

    /**
     * Kept so that saveNotCompleteExample and startSpeechFragment can reach the group's word list.
     */
    private VocabWordGroup mVocabWordGroup;

    protected void initAnswerClickListener() {
        mAnswerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps each answer view to its slot in mAnswerTextViews; clicks from any other
                // view are ignored.
                switch (v.getId()) {
                    case R.id.txtAnswerFirst:
                        endClick(0);
                        break;
                    case R.id.txtAnswerSecond:
                        endClick(1);
                        break;
                    case R.id.txtAnswerThird:
                        endClick(2);
                        break;
                }
            }
        };
    }

    private void endClick(int position) {
        // Audio and timer are stopped first so that a running countdown cannot also call
        // errorAnswer for an answer already given.
        VoiceService.getInstance().stopMedia();
        stopTimer();
        if (position != mCorrectVariant) {
            errorAnswer();
        } else {
            startSpeechFragment();
        }
    }

    /**
     * Draws the word at numberWord: picks the correct slot, resets the time label, strips HTML
     * from the English word and the answers, and shows a 1-based position, e.g. index 4 of 10
     * words shows 5 of 10. An index past the end completes the exercise instead.
     */
    protected void setModel() {
        if (mVocabWords == null) return;
        if (numberWord >= mVocabWords.size()) {
            complete();
            return;
        }
        numberWordMax = mVocabWords.size();
        mCorrectVariant = mRandom.nextInt(ANSWER_COUNT);
        mWordTimeTextView.setText(getString(R.string.time_left, (int)(TIME_MAX / 1000)));
        mWordTextView.setText(Html.fromHtml(mVocabWords.get(numberWord).getEnglish()).toString());
        String[] answers = getAnswers();
        for (int i = 0 ; i < ANSWER_COUNT ; i++) {
            mAnswerTextViews[i].setText(Html.fromHtml(answers[i]).toString());
        }
        mWordPositionTextView.setText(getString(R.string.word_position, numberWord + 1, mVocabWords.size()));
    }

    protected void setStartWord() {
        numberWord = mExerciseValue.getCompleteWordCount();
    }

    protected String[] getAnswers() {
        return getAnswers(mVocabWords, mVocabWords.get(numberWord).getRussian());
    }

    /**
     * Puts correctWord at mCorrectVariant and fills the other two slots with distinct Russian
     * words drawn at random from vocabWords; the loop ends only once three different values are
     * found, so the list must hold at least three different translations. Example: mCorrectVariant
     * 1, correct A, draws B, A, C give the set {A, B, C}; A is removed, and slots 0 and 2 take B
     * and C in the set's iteration order.
     */
    protected String[] getAnswers(List<VocabWord> vocabWords, String correctWord) {
        String[] answers = new String[ANSWER_COUNT];
        answers[mCorrectVariant] = correctWord;
        Set<String> words = new HashSet<>();
        words.add(correctWord);
        while (words.size() < ANSWER_COUNT) {
            String word = vocabWords.get(mRandom.nextInt(vocabWords.size())).getRussian();
            if (!words.contains(word)) {
                words.add(word);
            }
        }
        words.remove(correctWord);
        // Only empty slots are filled; a fresh iterator is taken on each pass because the previous
        // word was removed from the set.
        for (int i = 0 ; i < answers.length ; i++) {
            if (answers[i] == null || answers[i].isEmpty()) {
                Iterator<String> iterator = words.iterator();
                if (iterator.hasNext()) {
                    answers[i] = iterator.next();
                    words.remove(answers[i]);
                }
            }
        }
        return answers;
    }

    /**
     * Status and progress are recorded before the end check, so the last word is counted even when
     * complete runs; otherwise the new position is stored and the next word is drawn and played.
     */
    protected void nextWord() {
        numberWord++;
        initStatus();
        threeStar();
        saveProgress();
        if (numberWord >= mVocabWords.size()) {
            complete();
            return;
        }
        saveCurrentWord();
        setModel();
        startSpeak();
    }

    /**
     * Stars are 3 only when no error or timeout happened during the run; otherwise the status
     * stays COMPLETE with 0 stars.
     */
    protected void complete() {
        mExerciseValue.setStatus(ExerciseValue.Status.COMPLETE);
        ExerciseValue.Status status = ExerciseValue.Status.COMPLETE;
        int stars = 0;
        if (mAllCorrect) {
            status = ExerciseValue.Status.THREE_STARS;
            stars = 3;
            mExerciseValue.setStatus(status);
        }
        // With numberWordMax equal to the word count, e.g. 10, this stores 11.
        mExerciseValue.setCompleteWordCount(numberWordMax + 1);
        mExerciseValueDBService.save(mExerciseValue);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.cancelInfoDialog();
                if (mNavigationHandler != null) {
                    mNavigationHandler.finishActivity();
                }
            }
        };
        updateWeekExerciseComplite(weekNumber);
        DialogUtil.showCompliteInfoDialog(getActivity(), getString(R.string.dialog_exercise_completed), closeListener, stars);
    }

    /**
     * The index is not advanced: setModel redraws the same word with a new correct slot and new
     * distractors, and that position is saved. When the dialog is dismissed the word is played
     * again, which restarts the timer.
     */
    private void errorAnswer() {
        mAllCorrect = false;
        setModel();
        saveCurrentWord();
        DialogInterface.OnDismissListener dissmisListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogUtil.cancelInfoDialog();
                if (mNavigationHandler != null) {
                    mNavigationHandler.startServiceTime(weekNumber);
                }
                startSpeak();
            }
        };
        DialogUtil.showLoseInfoDialog(getActivity(), getString(R.string.variant_incorrect), dissmisListener);
    }

    protected void startSpeak() {
        // Past the last word setModel has already completed the exercise: there is no word to play.
        if (mVocabWords == null || numberWord >= mVocabWords.size()) return;
        // The timer is started from the open callback, so the countdown begins only once the audio
        // has opened.
        VoiceService.getInstance().playMedia(mVocabWords.get(numberWord).getMediaId(), new VoiceService.OpenListener() {
            @Override
            public void onOpen() {
                startTimer();
            }
        });
    }

    private void startTimer() {
        initTimer();
        mCountDownTimer.cancel();
        mCountDownTimer.start();
    }

    /**
     * The field is set to null after cancelling, so a second call, e.g. from onDestroy after an
     * answer, finds nothing to cancel.
     */
    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;
    }

    private void initTimer() {
        // The timer runs 4000 ms with one-second ticks. The first tick reports about 4000 ms,
        // which the cap shows as 3, and later ticks count down by one each second.
        mCountDownTimer = new CountDownTimer(TIME_MAX + 1000, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, which gives whole seconds left.
                int m = (int) millisUntilFinished / 1000;
                mWordTimeTextView.setText("осталось 0" + (m > 3 ? 3 : m) + " сек");
            }

            @Override
            public void onFinish() {
                // Skips the error path when the fragment is no longer attached to an activity.
                if (getActivity() == null) return;
                mWordTimeTextView.setText("осталось 0 сек");
                stopTimer();
                errorAnswer();
            }
        };
    }

    /**
     * Records the current word against the ex8 content's value id unless isSaveEx8 returns true;
     * any failure is only logged, so the quiz goes on.
     */
    private void saveNotCompleteExample() {
        if (isSaveEx8()) return;
        try {
            NotCompleteExercise notCompleteExercise = new NotCompleteExercise();
            notCompleteExercise.setVocabWord(mVocabWordGroup.getVocabWords().get(numberWord));
            notCompleteExercise.setExerciseValueId(mLessonContent8.getValue().getId());
            NotCompleteExerciseDBService notCompleteExerciseDBService = DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class);
            notCompleteExerciseDBService.save(notCompleteExercise);
        } catch (Exception e) {
            Log.e(CheckWordsFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Status is saved first. In transport mode the word is recorded and the quiz advances at once;
     * otherwise the speech screen opens for the same word, and here the index advances only when a
     * CheckWordEvent.NEXT_WORD arrives in onEventMainThread.
     */
    protected void startSpeechFragment() {
        threeStar();
        saveStatus();
        if (Cache.isTransportMode()) {
            saveNotCompleteExample();
            nextWord();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("mode", SpeechWordFragment.CHECK_WORD);
            bundle.putInt("word_number", numberWord);
            bundle.putInt("word_number_max", mVocabWordGroup.getVocabWords().size());
            bundle.putInt("week_number", weekNumber);
            bundle.putLong("group_id", groupId);
            bundle.putLong("value_id", valueId);
            bundle.putString("title", getString(R.string.check_words_title));
            bundle.putBoolean("phraseRus", true);
            bundle.putBoolean("isColorCutWord", false);
            // Passes the ex8 value id under no_ex_id, the same id that saveNotCompleteExample
            // records against.
            bundle.putLong("no_ex_id", mLessonContent8.getValue().getId());
            mNavigationHandler.openFragment(SpeechWordFragment.class, true, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnNext:
                startSpeechFragment();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Stops audio and timer so that neither calls back into the fragment after it is
        // destroyed.
        VoiceService.getInstance().stopMedia();
        stopTimer();
        super.onDestroy();
    }

    @EventBusReceiver
    public void onEventMainThread(CheckWordEvent checkWordEvent) {
        if (checkWordEvent == CheckWordEvent.NEXT_WORD) {
            nextWord();
        }
    }

    @Override
    protected void threeStar() {
        if (!mSaveMode) return;
        if (!status.equals(ExerciseValue.Status.COMPLETE)) {
            status = ExerciseValue.Status.THREE_STARS;
        }
        saveProgress();
    }
}
