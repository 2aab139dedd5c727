/*
 * Drives one vocabulary-word step of a lesson: it loads the word picked by the fragment arguments,
 * plays its audio and checks the learner's speech against it. Pressing the mic starts recognition,
 * and the ReturnSpeechRecognizerEvent handler splits the matches into words, marks each expected
 * word it finds, then either opens SpeechWordFragment with the missed words or moves on. isRecRun
 * and isRunSpeechFragment stop recognition, playback and retry screens from overlapping, while
 * enableButton counts down toward advancing. Advancing unregisters from the EventBus and reopens
 * this fragment as root for the next word index, unless isCorrectNext handles it first.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.VocabWordGroup;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.event.ErrorEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.ReturnSpeechRecognizerEvent;
import by.soldalio.translating.event.SpeechStop;
import by.soldalio.translating.model.Phrase;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExceptionWordDbServices;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LearningWordsFragment extends ExampleFragment implements View.OnClickListener,
        View.OnTouchListener {

    protected TextView wordPosition;
    protected ImageView buttonSay;
    protected TextView description;
    protected TextView wordTranscription;
    protected TextView count;
    protected TextView word;
    private VocabWord mModelV;
    /**
     * Holds every single word from all recognizer matches, flattened, rebuilt on each recognition
     * result.
     */
    private ArrayList<String> resultMicrophone = new ArrayList<>();
    /**
     * One Phrase per space-separated word of the expected English text; its correct flag starts
     * null and is set as recognition results come in.
     */
    private ArrayList<Phrase> phraseCorrectList = new ArrayList<>();
    /**
     * Texts of expected words whose flag is null or false; it is only added to, so callers clear
     * it before rebuilding.
     */
    private ArrayList<String> phraseNotCorrectList = new ArrayList<>();
    /**
     * Set once SpeechWordFragment is opened, so further results and errors are ignored until the
     * mic is pressed again.
     */
    private boolean isRunSpeechFragment = false;
    /**
     * Counter passed to SpeechWordFragment as "mode"; when it reaches zero or below,
     * isCheckStartFragment moves to the next word.
     */
    private int enableButton = 3;
    /**
     * Words that always count as recognized, loaded once when the fragment object is created.
     */
    private List<String> exceptions = DaoServiceFactory.getInstance().
            getService(ExceptionWordDbServices.class).getExceptions();

    @Override
    public void initToolbar(ToolbarView toolbar) {
        super.initToolbar(toolbar);
        mToolbar.setText(R.string.learning_words);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_learning_words;
    }

    @Override
    protected void mapViews(View view) {
        word = (TextView) view.findViewById(R.id.word);
        count = (TextView) view.findViewById(R.id.count);
        description = (TextView) view.findViewById(R.id.description);
        wordTranscription = (TextView) view.findViewById(R.id.wordTranscription);
        wordPosition = (TextView) view.findViewById(R.id.wordPosition);
        buttonSay = (ImageView) view.findViewById(R.id.imgMic);
    }

    @Override
    protected void initActions() {
        VoiceService.getInstance().initRecord();
        // Overrides the starting value, so the first fully recognized attempt (1 minus 1 = 0) is
        // enough to advance.
        enableButton = 1;
        word.setOnClickListener(this);
        wordTranscription.setOnClickListener(this);
        buttonSay.setOnTouchListener(this);
        // Runs before super.initActions, so the word, lists and views are set before the base
        // setup.
        setModel();
        super.initActions();
    }

    private SpannableString initCountString() {
        SpannableString countString = new SpannableString(getString(R.string
                .speech_perception_correct_first));
        // Underlines from character 50 to the end of the string.
        countString.setSpan(new UnderlineSpan(), 50, countString.length(), 0);
        return countString;
    }

    private void setModel() {
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getLong("group_id", 0);
            valueId = args.getLong("value_id", 0);
            weekNumber = args.getInt("week_number", 0);
            numberWord = args.getInt("word_number", 0);
            lessonId = args.getLong("lesson_id");
            initStatus();
            // Status and progress are stored as soon as the word opens, before its content is
            // read.
            saveProgress();
            mLessonContent8 = DaoServiceFactory.getInstance().
                    getService(LessonContentDBService.class).getLessonContentEx8(weekNumber,
                    lessonId);
            VocabWordGroup group = DaoServiceFactory.getInstance().
                    getService(VocabWordGroupDBService.class).readByServerId(weekNumber, groupId);
            numberWordMax = group.getVocabWords().size();
            // numberWord is a zero-based index into the group's words; numberWordMax is the group
            // size.
            mModelV = group.getVocabWords().get(numberWord);
            playWord();
            // Shows a one-based position with the total, e.g. index 0 in a group of 12 gives "1 из
            // 12".
            String buffWord = String.valueOf(numberWord + 1) + " " + "из " + numberWordMax;
            wordPosition.setText(buffWord);
        }
        // Must run after mModelV is set, since the expected words come from its English text.
        initCorrectList();
        count.setText(initCountString());
        mModelV.setEnglish(mModelV.getEnglish());
        mModelV.setRussian(mModelV.getRussian());
        mModelV.setTranscription(mModelV.getTranscription());
        description.setText(getCorrectRusWord(mModelV));
        word.setText(getCorrectEngWord(mModelV));
        wordTranscription.setText(mModelV.getTranscription());
        word.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wordTranscription:
            case R.id.word:
                playWord();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press starts recognition and consumes the touch; release only changes the icon, and
        // recognition ends through its own events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveAction();
                return true;
            case MotionEvent.ACTION_UP:
                buttonSay.setBackgroundResource(R.drawable.btn_mic_off);
                Log.d(LearningWordsFragment.class.getSimpleName(), "Button Say up, stop recognise");
        }
        return false;
    }

    private void moveAction() {
        // Ignores a press while recognition is already running.
        if (isRecRun) {
            return;
        }
        checkLan();
        buttonSay.setBackgroundResource(R.drawable.btn_mic);
        Log.d(LearningWordsFragment.class.getSimpleName(), "Button Say down, start recognise");
        // Resetting this lets a new result be scored again after an earlier retry screen.
        isRunSpeechFragment = false;
        isRecRun = true;
        VoiceService.getInstance().startVoiceRecognitionActivity();
    }

    private void playWord() {
        // Audio is not played while the recognizer is listening.
        if (isRecRun) {
            return;
        }
        VoiceService.getInstance().playMedia(mModelV.getMediaId());
    }

    private void errorSpeak() {
        // Only one retry screen is opened per recognition attempt.
        if (isRunSpeechFragment) {
            return;
        }
        isRunSpeechFragment = true;
        Bundle args = new Bundle();
        args.putInt("mode", enableButton);
        args.putInt("canCorrect", 1);
        args.putInt("word_number", numberWord);
        args.putInt("word_number_max", numberWordMax);
        args.putInt("week_number", weekNumber);
        // Called from the ErrorEvent path the list may still be empty, so it is filled from the
        // current flags first.
        if (phraseNotCorrectList.isEmpty()) {
            initInCorrectList();
        }
        String word = Html.fromHtml(mModelV.getEnglish()).toString();
        // HTML is stripped and the text lowercased, so an exception word skips the retry screen:
        // the counter drops to zero and the flow advances.
        if (exceptions.contains(word.toLowerCase())) {
            enableButton = 0;
            isCheckStartFragment();
        } else {
            args.putStringArrayList("phraseNotCorrectList", phraseNotCorrectList);
            args.putLong("group_id", groupId);
            args.putLong("value_id", valueId);
            args.putString("title", getActivity().getString(R.string.learning_words));
            args.putBoolean("phraseRus", true);
            // Transcription is shown only when no expected word was recognized, i.e. both lists
            // have the same size.
            args.putBoolean("isShowTrans", phraseCorrectList.size() == phraseNotCorrectList.size());
            args.putBoolean("isColorCutWord", false);
            args.putLong("no_ex_id", mLessonContent8.getValue().getId());
            mNavigationHandler.openFragment(SpeechWordFragment.class, true, args);
        }
    }

    private void returnInitResult(ReturnSpeechRecognizerEvent event) {
        resultMicrophone.clear();
        for (String string : event.getMatches()) {
            // Each match is split on spaces, so "red apple" adds "red" and "apple" separately.
            String[] buffer = string.split(" ");
            for (String aBuffer : buffer) {
                resultMicrophone.add(aBuffer);
            }
        }
    }

    @EventBusReceiver
    public void onEvent(ReturnSpeechRecognizerEvent message) {
        // Results are dropped after closing or once a retry screen is open.
        if (!isClose && !isRunSpeechFragment) {
            isRecRun = false;
            returnInitResult(message);
            for (String result : resultMicrophone) {
                for (Phrase phrase : phraseCorrectList) {
                    // A phrase is marked correct if any recognized word equals it ignoring case.
                    if (phrase.getText().equalsIgnoreCase(result)) {
                        phrase.setIsCorrect(true);
                    }
                    // Also marks a phrase correct when it contains the lowercased result, e.g.
                    // phrase "apple" with result "App" matches via "app".
                    if (phrase.getText().indexOf(result.toLowerCase()) != -1) {
                        phrase.setIsCorrect(true);
                    }
                    if (phrase.getText().length() < 0) {
                        phrase.setIsCorrect(true);
                    }
                    // Exception words count as correct whatever was heard.
                    if (exceptions.contains(phrase.getText().toLowerCase())) {
                        phrase.setIsCorrect(true);
                    }
                }
            }
            // Turns still-null flags into false, so every phrase has a definite value before the
            // list is rebuilt.
            notRecognitionWord();
            // Cleared first because initInCorrectList only appends.
            phraseNotCorrectList.clear();
            initNotCorrectList();
        }
    }

    private void initInCorrectList() {
        for (Phrase model : phraseCorrectList) {
            if (model.isCorrect() == null) {
                phraseNotCorrectList.add(model.getText());
            } else if (!model.isCorrect()) {
                phraseNotCorrectList.add(model.getText());
            }
        }
    }

    private void initNotCorrectList() {
        initInCorrectList();
        // Any missed word opens the retry screen; otherwise the counter drops by one and advancing
        // is checked.
        if (!phraseNotCorrectList.isEmpty()) {
            errorSpeak();
        } else {
            enableButton--;
            isCheckStartFragment();
        }
    }

    private void initCorrectList() {
        String correctEngWord = getCorrectEngWord(mModelV);
        // Split on single spaces, so each word of a multi-word entry must be recognized
        // separately.
        String[] split = correctEngWord.split(" ");
        for (String word : split) {
            phraseCorrectList.add(new Phrase(word));
        }
    }

    /**
     * Returns how many phrases are not correct after null flags have been set to false.
     */
    private int notRecognitionWord() {
        int number = 0;
        for (Phrase model : phraseCorrectList) {
            if (model.isCorrect() == null) {
                model.setIsCorrect(false);
            }
            if (!model.isCorrect()) {
                number++;
            }
        }
        return number;
    }

    @EventBusReceiver
    public void onEvent(SpeechStop stop) {
        // Clears the flag so the mic and playback work again when recognition stops.
        isRecRun = false;
    }

    @Override
    public void onEvent(CloseClickEvent event) {
        refreshProgress();
    }

    @EventBusReceiver
    public void onEvent(CorrectAnswerEvent event) {
        // The retry screen reports the mode it was given; one less than that becomes the counter.
        enableButton = event.getMode() - 1;
        isCheckStartFragment();
    }

    @Override
    @EventBusReceiver
    public void onEvent(ErrorEvent event) {
        super.onEvent(event);
        // Timeouts are left to the base handler; other errors reopen the retry screen one second
        // later.
        if (event.isTimeOut()) {
            return;
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the delayed work if the fragment has been detached in the meantime.
                if (!isAdded()) {
                    return;
                }
                checkLan();
                errorSpeak();
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    @Override
    protected void threeStar() {
        status = ExerciseValue.Status.THREE_STARS;
        saveProgress();
    }

    private void isCheckStartFragment() {
        // No more bus events reach this fragment once advancing is checked, even when the counter
        // is still above zero.
        EventBus.getDefault().unregister(this);
        count.setText(initCountString());
        // Clamped to zero so later decrements cannot go further negative.
        if (enableButton <= 0) {
            enableButton = 0;
            // When isCorrectNext returns true the next fragment is not opened here.
            if (isCorrectNext()) {
                return;
            }
            Bundle args = new Bundle();
            args.putInt("week_number", weekNumber);
            // Reopens this fragment as root with the next zero-based index and the same group,
            // lesson and week.
            args.putInt("word_number", numberWord + 1);
            args.putLong("group_id", groupId);
            args.putLong("value_id", valueId);
            args.putLong("lesson_id", lessonId);
            args.putString("title", getString(R.string.learning_words));
            mNavigationHandler.openRootFragment(LearningWordsFragment.class, args);
        }
    }
}
