/*
 * Runs one step of a spelling drill: it shows the Russian translation of a vocabulary word, plays
 * its audio and checks the English spelling as the user types. The input is coloured green for a
 * correct prefix and red otherwise. setModel reads the group, week, word index and lesson ids from
 * the arguments and loads the target word. Each text change then goes through afterText into
 * checkCorrectWord and startSpeechFragment, which acts only once the whole word matches. In
 * transport mode a match moves straight to the next word; otherwise SpeechWordFragment opens, and
 * a CorrectAnswerEvent with CLOSE_FRAGMENT brings control back to startNextFragment, which opens a
 * new instance for the next index or, after the last word, a completion dialog.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.VocabWordGroup;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

public class WritingWordsFragment extends ExampleFragment implements View.OnClickListener {
    protected TextView translated;
    protected View mainContainer;
    protected TextView wordPosition;
    protected EditText word;
    protected TextView buttonNextCharacter;
    private int correctColor;
    private int wrongColor;
    private int whiteColor;
    private VocabWord mModelVocab;

    /**
     * Set once a full match or navigation has begun; while true, afterText ignores every further
     * text change, so the watcher cannot start navigation a second time. initActions resets it for
     * each new instance.
     */
    private boolean isClickKeyboard = false;

    /**
     * textMain is the accepted user text that the checks compare; textModel is the English target
     * from getCorrectEngWord and stays fixed for this instance.
     */
    private String textMain = "";
    private String textModel = "";

    @Override
    public void initToolbar(ToolbarView toolbar) {
        super.initToolbar(toolbar);
        this.mToolbar.setText(R.string.writing_words);
    }

    @Override
    protected void mapViews(View mainView) {
        translated = (TextView) mainView.findViewById(R.id.translated);
        buttonNextCharacter = (TextView) mainView.findViewById(R.id.buttonNextCharacter);
        word = (EditText) mainView.findViewById(R.id.word);
        mainContainer = mainView.findViewById(R.id.mainContainer);
        wordPosition = (TextView) mainView.findViewById(R.id.wordPosition);
    }

    @Override
    protected void initActions() {
        word.requestFocus();
        openKeyboard(word);

        correctColor = ContextCompat.getColor(getActivity(), R.color.word_part_correct);
        wrongColor = ContextCompat.getColor(getActivity(), R.color.word_part_wrong);
        whiteColor = ContextCompat.getColor(getActivity(), R.color.white);
        isClickKeyboard = false;

        buttonNextCharacter.setOnClickListener(this);
        // setModel runs before the watcher is attached, so its word.setText("") does not reach
        // afterText.
        setModel();

        word.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                afterText(editable.toString());
            }
        });
        super.initActions();
    }

    /**
     * Runs on every text change. Empty text resets the background to white and empties textMain.
     */
    public void afterText(String text) {
        if (isClickKeyboard) return;
        if (!(text == null || text.isEmpty())) {
            textMain = text;

            // The first character takes the model's case when it matches ignoring case, otherwise
            // it is upper-cased; e.g. model "Apple" and input "a" give textMain "A". Only textMain
            // changes, not the EditText.
            if (textMain.length() == 1) {
                word.setEnabled(true);
                textMain = (textModel.substring(0, 1).equalsIgnoreCase(textMain)) ? textModel.substring(0, 1) : textMain.toUpperCase();
            }
            checkCorrectWord();
        } else {
            textMain = "";
            word.setBackgroundColor(whiteColor);
        }
    }

    private void setModel() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // These fields are inherited; the keys match the ones startNextFragment writes, so
            // each new instance reads word_number as its zero-based index into the group's word
            // list.
            groupId = bundle.getLong("group_id");
            weekNumber = bundle.getInt("week_number");
            numberWord = bundle.getInt("word_number");
            valueId = bundle.getLong("value_id");
            lessonId = bundle.getLong("lesson_id");
            mLessonContent8 = DaoServiceFactory.getInstance().getService(LessonContentDBService.class)
                    .getLessonContentEx8(weekNumber, lessonId);

            word.setText("");
            textMain = "";

            VocabWordGroup vocabWordGroup = DaoServiceFactory.getInstance().getService(VocabWordGroupDBService.class)
                    .readByServerId(weekNumber, groupId);
            numberWordMax = vocabWordGroup.getVocabWords().size();
            // get throws if numberWord is not below the list size.
            mModelVocab = vocabWordGroup.getVocabWords().get(numberWord);
            mModelVocab.setEnglish(mModelVocab.getEnglish());
            mModelVocab.setRussian(mModelVocab.getRussian());
            playWord();
            initStatus();
            saveProgress();

            // Shows a one-based position, e.g. index 2 in a group of 10 reads "3 из 10".
            wordPosition.setText(String.valueOf(numberWord + 1) + " " + "из" + " " + numberWordMax);
        }

        textModel = getCorrectEngWord(mModelVocab);
        translated.setText(getCorrectRusWord(mModelVocab));
    }

    @EventBusReceiver
    public void onEvent(CorrectAnswerEvent event) {
        // CLOSE_FRAGMENT is the mode startSpeechFragment puts in the SpeechWordFragment bundle;
        // other modes are ignored here.
        if (event.getMode() == SpeechWordFragment.CLOSE_FRAGMENT) {
            startNextFragment();
        }
    }


    private void startNextFragment() {
        isClickKeyboard = true;

        // Last word, e.g. index 9 of 10: the exercise is saved with three stars and as complete,
        // and the dialog's button finishes the activity. Otherwise the next index is opened as a
        // fresh fragment.
        if (numberWord + 1 >= numberWordMax) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.cancelInfoDialog();
                    if (mNavigationHandler != null) {
                        mNavigationHandler.finishActivity();
                    }
                }
            };
            numberWord = numberWordMax;
            threeStar();
            saveFullStatus();
            updateWeekExerciseComplite(weekNumber);
            int count = getStarCount();
            DialogUtil.showCompliteInfoDialog(getActivity(), getString(R.string.dialog_exercise_completed), onClickListener, count);
        } else {
            // isClose stops a second open of the next word, and unregistering keeps this instance
            // from handling further CorrectAnswerEvents before it is replaced.
            if (isClose) return;
            isClose = true;
            EventBus.getDefault().unregister(WritingWordsFragment.this);

            Bundle bundle = new Bundle();
            bundle.putInt("week_number", weekNumber);
            bundle.putInt("word_number", numberWord + 1);
            bundle.putLong("group_id", groupId);
            bundle.putLong("value_id", valueId);
            bundle.putLong("lesson_id", lessonId);
            mNavigationHandler.openRootFragment(WritingWordsFragment.class, bundle);
        }
    }

    @Override
    protected void threeStar() {
        status = ExerciseValue.Status.THREE_STARS;
        saveProgress();
    }

    @Override
    public void onEvent(CloseClickEvent event) {
        refreshProgress();
    }

    private void playWord() {
        VoiceService.getInstance().playMedia(mModelVocab.getMediaId());
    }


    private void checkCorrectWord() {
        // Input longer than the model is always wrong; otherwise it is right when it equals the
        // model's prefix of the same length ignoring case, e.g. model "cat" and input "CA" turn
        // green.
        if (textMain.length() > textModel.length()) {
            wrongCorrectWord();
        } else {
            if (textMain.equalsIgnoreCase(textModel.substring(0, textMain.length()))) {
                word.setBackgroundColor(correctColor);
            } else {
                wrongCorrectWord();
            }
        }
        // Runs after both branches, but it only acts on a full match.
        startSpeechFragment();
    }

    private void wrongCorrectWord() {
        word.setBackgroundColor(wrongColor);
        // After one second textMain is cut back to its longest correct prefix. If the EditText
        // still holds exactly that text it turns green; otherwise textMain is cleared and the
        // field shows red while it has text, or white when empty. E.g. model "cat" and input "cx":
        // the prefix is "c", which differs from "cx", so the field stays red. The isAdded check
        // skips all of this once the fragment is detached.
        getView().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isAdded()) return;
                word.setBackgroundColor(correctColor);
                textMain = getStringCorrect();
                if (textMain.equalsIgnoreCase(word.getText().toString())) {
                    word.setBackgroundColor(correctColor);
                } else {
                    textMain = "";
                    word.setBackgroundColor((word.getText().length() > 0) ? wrongColor : whiteColor);
                }
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void saveNotCompliteExample() {
        // When isSaveEx8 returns false, the current word is stored against the exercise-8 lesson
        // value id.
        if (isSaveEx8()) return;
        NotCompleteExercise exercise = new NotCompleteExercise();
        exercise.setVocabWord(mModelVocab);
        exercise.setExerciseValueId(mLessonContent8.getValue().getId());
        DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class).save(exercise);
    }

    private void startSpeechFragment() {

        if (textMain.equalsIgnoreCase(textModel)) {
            // Set first so text changes during navigation, including those from helpNextChar's
            // setText, are ignored.
            isClickKeyboard = true;
            if (Cache.isTransportMode()) {
                saveNotCompliteExample();
                // Posted to the EditText's queue so it runs after the current text-change callback
                // returns; it pauses before moving on.
                WritingWordsFragment.this.word.post(new Runnable() {
                    @Override
                    public void run() {
                        WritingWordsFragment.this.runPause(1000);
                        WritingWordsFragment.this.startNextFragment();
                    }
                });
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WritingWordsFragment.this.hideKeyboard();
                    }
                }, 100);

                // Carries the word position and ids to the speech screen, with the same exercise-8
                // value id used for not-complete records.
                Bundle bundle = new Bundle();
                bundle.putBoolean("phraseRus", true);
                bundle.putBoolean("isColorCutWord", false);
                bundle.putInt("mode", SpeechWordFragment.CLOSE_FRAGMENT);
                bundle.putInt("word_number", numberWord);
                bundle.putInt("word_number_max", numberWordMax);
                bundle.putInt("week_number", weekNumber);
                bundle.putLong("group_id", groupId);
                bundle.putLong("value_id", valueId);
                bundle.putBoolean("isShowTrans", true);
                bundle.putLong("no_ex_id", mLessonContent8.getValue().getId());
                bundle.putString("title", getString(R.string.writing_words));
                mNavigationHandler.openFragment(SpeechWordFragment.class, true, bundle);
            }
        }
    }

    /**
     * Returns the longest leading part of textMain that matches textModel character by character
     * ignoring case, keeping the user's case; e.g. textMain "cAx" and model "cat" give "cA".
     */
    private String getStringCorrect() {
        StringBuilder builder = new StringBuilder();
        int size = Math.min(textMain.length(), textModel.length());
        for (int i = 0; i < size; i++) {
            String character = String.valueOf(textMain.toCharArray()[i]);
            String characterNeeded = String.valueOf(textModel.toCharArray()[i]);
            if (character.equalsIgnoreCase(characterNeeded)) {
                builder.append(String.valueOf(textMain.toCharArray()[i]));
            } else {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Hint button: replaces the typed text with the model's prefix one character longer. It does
     * nothing once textMain is as long as the model. setText also runs the text watcher, which may
     * already have gone on with the full word.
     */
    private void helpNextChar() {
        int needCharacterLength = textMain.length() + 1;
        // E.g. model "cat" and textMain "ca": needCharacterLength is 3, not above 3, so the full
        // word is filled in.
        if (needCharacterLength > textModel.length()) return;
        textMain = textModel.substring(0, needCharacterLength);
        word.setBackgroundColor(correctColor);
        word.setText(textMain);
        word.setSelection(textMain.length());

        // If the setText above already completed the word through the watcher, isClickKeyboard is
        // true and this call is skipped.
        if (!isClickKeyboard) startSpeechFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNextCharacter:
                helpNextChar();
                break;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_writing_words;
    }
}
