/*
 * Runs one item of a spoken-repetition exercise. It loads the lesson's unfinished exercise
 * records, takes the one at the passed index, and splits its English sentence or vocabulary word
 * into phrases the learner must say. Holding the mic button starts recognition through
 * VoiceService, and results and errors arrive as EventBus events. These events mark phrases as
 * recognised, redraw the text with only the missed words, and count failures. When every phrase is
 * recognised, or after more than MAX_TRY failed attempts, the record is deleted and the same
 * fragment reopens for the next item, or a completion dialog ends the lesson. The shared isRecRun
 * flag blocks audio playback and new recordings while recognition runs.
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
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.event.ErrorEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.ReturnSpeechRecognizerEvent;
import by.soldalio.translating.event.SpeechStop;
import by.soldalio.translating.model.Phrase;
import by.soldalio.translating.model.ValueTypeSource;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExceptionWordDbServices;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.PhraseComparator;
import by.soldalio.translating.view.CustomFontTextView;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Класс для отображения фрагмента упражнения 8
 */
public class NotCompliteFragment extends ExampleFragment implements View.OnTouchListener {

    /**
     * Bundle keys read in initActions and written again in startNextFragment when the next item is
     * opened.
     */
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_WORD_NUMBER = "word_number";
    public static final String KEY_WORD_NUMBER_MAX = "word_number_max";

    /**
     * Compared with a strict greater-than, so the third failed attempt (countError or
     * cntVoiceError reaching 3) counts the item as done anyway.
     */
    private static final int MAX_TRY = 2;

    /**
     * The current exercise record, deleted in saveProgress once the item ends.
     */
    private NotCompleteExercise mModelNot;
    private NotCompleteExerciseDBService mNotCompleteExerciseDBService;
    private LessonContentDBService mLessonContentDBService;

    private VocabWord vocabModel;

    /**
     * Punctuation appended after the remaining words; set by initEndLittres and shown only while
     * isShowEnd holds.
     */
    protected String endSymbol = "";

    private boolean isColCutWord = false;
    private int maxSizeWords = 0;
    private int countError = 0;
    protected int cntVoiceError = 0;
    /**
     * Index into sentenceSplits for playWordFull; it starts at -1 so the pre-increment begins at
     * the first split.
     */
    private int cntMp3 = -1;
    private ArrayList<String> phrasNotCorrectList = new ArrayList<>();
    /**
     * Phrases to recognise, each with a three-state flag: null before any attempt, true once
     * recognised, false when missed.
     */
    private List<Phrase> phrCorList = new ArrayList<>();
    private List<SentenceSplit> listSentence = new ArrayList<>();
    private List<SentenceSplit> sentenceSplits;

    protected View recognitionContainer;
    protected CustomFontTextView wordToSay;
    protected TextView wordToSayRu;
    protected ImageView buttonSay;
    protected TextView recognitionTitle;
    protected TextView recognitionTitleIncorrect;
    protected TextView wordPosition;
    protected boolean isShowEnd = true;
    /**
     * Loaded once when the fragment is constructed; a phrase or vocabulary word found here in
     * lower case counts as recognised without being said.
     */
    private List<String> exceptions = DaoServiceFactory.getInstance().getService(ExceptionWordDbServices.class).getExceptions();

    @Override
    public void initToolbar(ToolbarView view) {
        super.initToolbar(view);
        mToolbar.setText(R.string.exercise_eight);
        mToolbarShadow.setVisibility(View.GONE);
        mToolbar.showCloseIcon();
        mToolbar.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showCloseDialog(getActivity());
                refreshProgress();
            }
        });
    }

    @Override
    protected void mapViews(View v) {
        recognitionContainer = v.findViewById(R.id.recognitionContainer);
        wordToSay = (CustomFontTextView) v.findViewById(R.id.wordToSay);
        wordToSayRu = (TextView) v.findViewById(R.id.wordToSayRu);
        buttonSay = (ImageView) v.findViewById(R.id.imgMic);
        recognitionTitle = (TextView) v.findViewById(R.id.recognitionTitle);
        recognitionTitleIncorrect = (TextView) v.findViewById(R.id.recognitionTitleIncorrect);
        recognitionTitleIncorrect.setVisibility(View.GONE);
        wordPosition = (TextView) v.findViewById(R.id.wordPosition);
        // Each underline runs from a fixed character offset (22 here, 50 below) to the end of the
        // string, so these offsets depend on the string resources' wording.
        SpannableString stringErr = new SpannableString(getString(R.string.speech_perception_correct_3));
        stringErr.setSpan(new UnderlineSpan(), 22, stringErr.length(), 0);
        recognitionTitleIncorrect.setText(stringErr);
        SpannableString string = new SpannableString(getString(R.string.speech_perception_correct_first));
        string.setSpan(new UnderlineSpan(), 50, string.length(), 0);
        recognitionTitle.setText(string);
    }

    private void initCorrectList() {
        // In sentence mode, the phrase list comes from the first English translation's splits,
        // sorted with PhraseComparator; tapping a word looks up its audio in the same sorted list.
        if (mModelNot.getValueTypeStr().equals(ValueTypeSource.SENTENCE.name())) {
            SentenceRus sentenceRus = mModelNot.getSentenceRus();
            initEndLittres(sentenceRus.getValue());
            listSentence = sortArrayPosition(sentenceRus.getSentenceEngList().get(0).getSplits());
            for (SentenceSplit splits : listSentence) {
                phrCorList.add(new Phrase(splits.getWord())); // Заполняем массив ответов словами
            }
            initWordSay();
            // cntMp3 is reset so that startFullMp3 walks the splits from the first one.
            cntMp3 = -1;
            startFullMp3();
        } else {
            // Vocabulary mode: each word of the English text, without markup and markers, is one
            // word to recognise, and tapping the text replays the audio unless recording is running.
            vocabModel = mModelNot.getVocabWord();
            // Html markup is removed before the Russian text is searched for its final
            // punctuation.
            initEndLittres(Html.fromHtml(vocabModel.getRussian()).toString());
            for (String word : getCorrectEngWord(vocabModel).split(" ")) {
                phrCorList.add(new Phrase(word));
            }
            playWord(vocabModel.getMediaId());
            wordToSay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRecRun) {
                        return;
                    }
                    playWord(vocabModel.getMediaId());
                }
            });
        }
    }

    protected void initWordSay() {
        wordToSay.setOnSelectionViewListener(new CustomFontTextView.OnSelectionListener() {
            @Override
            public void onClickChanged(int index) {
                // A negative index means no character was hit, so nothing plays.
                if (index < 0) {
                    return;
                }
                // Trailing punctuation is removed so the word can match a split: "tea." becomes
                // "tea", and "Wait..." skips the first check and loses all three dots in the
                // second.
                String word = initWord(index);
                if ((word.contains("?") || word.contains("!") || word.contains(".")) && !word.contains("...")) {
                    word = word.substring(0, word.length() - 1);
                }
                if (word.contains("...")) {
                    word = word.substring(0, word.length() - 3);
                }
                // Every split whose word matches, ignoring case, is played; nothing plays while
                // recording runs.
                for (SentenceSplit splits : listSentence) {
                    if (splits.getWord().toLowerCase().equalsIgnoreCase(word.trim()) && !isRecRun) {
                        VoiceService.getInstance().stopMedia();
                        VoiceService.getInstance().playMedia(splits.getMp3Id());
                    }
                }
                wordToSay.clearFocus();
            }
        });
        initActionMode();
    }

    private String initWord(int index) {
        final String phrase = wordToSay.getText().toString();
        int endIndex = phrase.indexOf(' ', index);
        int startIndex = phrase.substring(0, index).lastIndexOf(' ');
        return phrase.substring(startIndex < 0 ? 0 : startIndex, endIndex < 0 ? phrase.length() : endIndex).trim();
    }

    protected void initActionMode() {
        wordToSay.setCustomSelectionActionModeCallback(callbackAction);
        // A zero highlight colour and a hidden cursor keep any selection invisible while the text
        // serves as a tap target.
        wordToSay.setHighlightColor(0);
        wordToSay.setCursorVisible(false);
    }

    /**
     * Выводит фразу для повтора, скрывая уже распознанные слова
     */
    private void initCorrectPhrase() {
        // A single phrase is shown whole, without endSymbol and regardless of its flag.
        if (phrCorList.size() == 1) {
            wordToSay.setText(Html.fromHtml(phrCorList.get(0).getText()).toString());
            return;
        }
        StringBuilder builder = new StringBuilder("");
        for (Phrase corrW : phrCorList) {
            // Untried phrases are shown as they are. With isColCutWord false, recognised phrases
            // are dropped and missed ones stay plain, so after an attempt only the words still to
            // say remain.
            if (corrW.isCorrect() == null) {
                builder.append(corrW.getText() + " ");
                continue;
            }
            if (corrW.isCorrect()) {
                builder.append(isColCutWord ? "<font color=\"#64DD16\">" + corrW.getText() + "</font> " : "");
            } else {
                builder.append(isColCutWord ? "<font color=\"#E84C3D\">" + corrW.getText() + "</font> " : corrW.getText() + " ");
            }
        }
        // Html.fromHtml(...).toString() turns the built markup into plain text before it is shown.
        String word = builder.toString().trim()
                + (isShowEnd ? endSymbol : "");
        wordToSay.setText(Html.fromHtml(word).toString());
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    protected List<SentenceSplit> sortArrayPosition(List<SentenceSplit> splitList) {
        Collections.sort(splitList, new PhraseComparator());
        return splitList;
    }

    @Override
    protected void initActions() {
        VoiceService.getInstance().initRecord();
        Bundle arguments = getArguments();
        // Without arguments nothing is loaded; only the mic listener and the base actions are set
        // up.
        if (arguments != null) {
            groupId = arguments.getLong(KEY_GROUP_ID);
            valueId = arguments.getLong("value_id");
            weekNumber = arguments.getInt("week_number");
            numberWord = arguments.getInt(KEY_WORD_NUMBER);
            lessonId = arguments.getLong("lesson_id");
            mLessonContentDBService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
            mLessonContent8 = mLessonContentDBService.getLessonContentEx8(weekNumber, lessonId);
            mNotCompleteExerciseDBService = DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class);
            List<NotCompleteExercise> list = mNotCompleteExerciseDBService.readByExerciseValueId(mLessonContent8.getValue().getId());
            // numberWord indexes the list of records still unfinished, and each finished item is
            // deleted, so this list shrinks as the lesson goes on.
            mModelNot = list.get(numberWord);
            numberWordMax = mNotCompleteExerciseDBService.readByExerciseValueId(mLessonContent8.getValue().getId()).size();
            int maxCount = mLessonContent8.getMaxCount();
            // The number of items already done is maxCount minus the records left. With maxCount
            // 10 and 7 records left, the label reads "4 из 10".
            int i = maxCount - numberWordMax;
            initCorrectList();
            initCorrectPhrase();
            countError = 0;
            cntVoiceError = 0;
            String curPos = String.valueOf(i + 1) + " из " + maxCount;
            wordPosition.setText(curPos);
        }
        buttonSay.setOnTouchListener(this);
        super.initActions();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN returns true so the view keeps receiving the gesture and gets ACTION_UP,
        // which only restores the idle icon.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actDown();
                return true;
            case MotionEvent.ACTION_UP:
                buttonSay.setBackgroundResource(R.drawable.btn_mic_off);
                Log.d(SpeechWordGrammarFragment.class.getSimpleName(), "Button Say up, stop recognise");
                break;
        }
        return false;
    }

    /**
     * Ignored while a recognition runs; otherwise it stops any playing audio before starting
     * recognition.
     */
    private void actDown() {
        if (isRecRun) {
            return;
        }
        isRecRun = true;
        Log.d(SpeechWordGrammarFragment.class.getSimpleName(), "Button Say down, start recognise");
        buttonSay.setBackgroundResource(R.drawable.btn_mic);
        VoiceService.getInstance().stopMedia();
        VoiceService.getInstance().startVoiceRecognitionActivity();
    }

    /**
     * Walks sentenceSplits from cntMp3 + 1 and plays only words listed in phrasNotCorrectList.
     * Each played split starts the next step from its onOpen callback, while unlisted splits are
     * skipped by recursing at once. The walk stops once cntMp3 reaches maxSizeWords.
     */
    private void playWordFull() {
        if (++cntMp3 >= maxSizeWords) {
            return;
        }
        SentenceSplit st = sentenceSplits.get(cntMp3);
        if (phrasNotCorrectList.contains(st.getWord())) {
            VoiceService.getInstance().playMedia(sentenceSplits.get(cntMp3).getMp3Id(), new VoiceService.OpenListener() {
                @Override
                public void onOpen() {
                    if (cntMp3 < maxSizeWords - 1) {
                        playWordFull();
                    }
                }
            });
        } else if (cntMp3 < maxSizeWords - 1) {
            playWordFull();
        }
    }

    @Override
    protected void checkLan() {
        // When offline, the warning fragment replaces the root with "fisrtSecond" set to false.
        if (!NetworkUtil.isNetworkConnection(getActivity())) {
            Bundle arg = new Bundle();
            arg.putBoolean("fisrtSecond", false);
            mNavigationHandler.openRootFragment(WarningFragment.class, arg);
            return;
        }
    }

    private void playFull() {
        // Stops any current audio, then plays the first English translation's whole-sentence
        // audio.
        if (numberWord < numberWordMax) {
            SentenceEng sentenceEng = mModelNot.getSentenceRus().getSentenceEngList().get(0);
            VoiceService.getInstance().stopMedia();
            VoiceService.getInstance().playMedia(sentenceEng.getMp3Id());
        }
    }

    /**
     * Plays the whole sentence when no word list applies or every word is listed (a null or empty
     * list, or one as long as maxSizeWords); otherwise plays only the listed words.
     */
    private void startFullMp3() {
        if (isRecRun) {
            return;
        }
        if (phrasNotCorrectList == null) {
            playFull();
        } else if (phrasNotCorrectList.isEmpty() || maxSizeWords == phrasNotCorrectList.size()) {
            playFull();
        } else {
            playWordFull();
        }
    }

    /**
     * Only ever sets the flag to true, so a phrase recognised in any alternative or attempt stays
     * recognised. Matches ignore case, and exception words pass on their own.
     */
    private void updateWord(Phrase wordCor, String word) {
        if (wordCor.getText().equalsIgnoreCase(word)) {
            wordCor.setIsCorrect(true);
        }
        if (wordCor.getText().length() < 0) {
            wordCor.setIsCorrect(true);
        }
        if (exceptions.contains(wordCor.getText().toLowerCase())) {
            wordCor.setIsCorrect(true);
        }
    }

    @EventBusReceiver
    public void onEvent(ReturnSpeechRecognizerEvent event) {
        isRecRun = false;
        // Every alternative the recogniser returns is split on spaces, and each word is tried
        // against every phrase, so a phrase passes if it appears in any alternative.
        for (String s : event.getMatches()) {
            ArrayList<String> listWord = new ArrayList<>(Arrays.asList(s.split(" ")));
            for (String word : listWord) {
                for (Phrase corrW : phrCorList) {
                    updateWord(corrW, word);
                }
            }
        }
        int countNC = notRecognitionWord();
        // Once at least one phrase is recognised, the Russian hint and the end punctuation stay
        // hidden.
        if (countNC < phrCorList.size()) {
            wordToSayRu.setVisibility(View.GONE);
            isShowEnd = false;
        }
        initCorrectPhrase();
        // If all phrases are recognised, the item completes. Otherwise the failure is counted, and
        // beyond MAX_TRY the item completes anyway.
        if (countNC == 0) {
            onCompliteCorrect();
        } else {
            onNotCorrect();
            countError++;
            SpannableString string = new SpannableString(getString(R.string.speech_perception_correct));
            // Like the offsets in mapViews, the 28-character underline depends on the resource
            // text.
            string.setSpan(new UnderlineSpan(), 0, 28, 0);
            recognitionTitle.setText(string);
            if (countError > MAX_TRY) {
                onCompliteCorrect();
            }
        }
    }

    @EventBusReceiver
    public void onEvent(SpeechStop event) {
        isRecRun = false;
    }

    @Override
    @EventBusReceiver
    public void onEvent(ErrorEvent event) {
        // Errors that arrive while no recognition runs are ignored.
        if (!isRecRun) {
            return;
        }
        // isRecRun is cleared only when event.isError() is false.
        if (!event.isError()) {
            isRecRun = false;
        }
        VoiceService.getInstance().startErrorSound();
        VoiceService.getInstance().startErrorMessage(event.getTextError());
        // A timeout plays the error feedback but is not counted as a failure.
        if (event.isTimeOut()) {
            return;
        }
        cntVoiceError++;
        checkLan();
        // Offline, the warning screen opened above stays.
        if (!NetworkUtil.isNetworkConnection(getActivity())) {
            return;
        }
        // For an exception vocabulary word the item is already completed inside isExceptionWord,
        // so counting stops here.
        if (isExceptionWord()) {
            return;
        }
        if (cntVoiceError > MAX_TRY) {
            onCompliteCorrect();
        }
    }

    /**
     * Has a side effect: when the vocabulary word is an exception, it completes the item before
     * returning true.
     */
    private boolean isExceptionWord() {
        if (vocabModel != null) {
            String word = Html.fromHtml(vocabModel.getEnglish()).toString();
            if (exceptions.contains(word.toLowerCase())) {
                onCompliteCorrect();
                return true;
            }
        }
        return false;
    }

    /**
     * Turns untried phrases into misses and "-" phrases into hits, then counts the misses. It runs
     * after every result, so no flag is null afterwards.
     */
    private int notRecognitionWord() {
        int cntErr = 0;
        for (Phrase corrW : phrCorList) {
            if (corrW.isCorrect() == null) {
                corrW.setIsCorrect(false);
            }
            if (corrW.getText().equals("-")) {
                corrW.setIsCorrect(true);
            }
            if (!corrW.isCorrect()) {
                cntErr++;
            }
        }
        return cntErr;
    }

    private void onNotCorrect() {
        wordToSayRu.setVisibility(View.GONE);
        // onNotCorrect runs before countError is incremented. On the first miss (countError 0) the
        // main title stays visible and then gets the retry text. From the second miss on, the
        // incorrect title replaces it.
        recognitionTitle.setVisibility(countError > 0 ? View.GONE : View.VISIBLE);
        recognitionTitleIncorrect.setVisibility(countError >= 1 ? View.VISIBLE : View.GONE);
    }

    private void onCompliteCorrect() {
        recognitionTitleIncorrect.setVisibility(View.GONE);
        saveProgress();
        startNextFragment();
    }

    @Override
    protected void saveProgress() {
        // Deleting the record removes it from the unfinished list that initActions reads, and the
        // index passed to the next fragment relies on this.
        mNotCompleteExerciseDBService.delete(mModelNot);
    }

    private void startNextFragment() {
        // numberWordMax was counted before the deletion, so index + 1 equal to it means this was
        // the last record. Closing the dialog deletes the lesson content and finishes the
        // activity.
        if ((numberWord + 1) == numberWordMax) { // Задание выполнено, очищаем недоученный тренинг
             final View.OnClickListener closeListener = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     DialogUtil.cancelInfoDialog();
                     mLessonContentDBService.delete(mLessonContent8);
                     if (mNavigationHandler != null) {
                         mNavigationHandler.finishActivity();
                     }
                 }
             };
             DialogUtil.showCompliteInfoDialog(getActivity(), getString(R.string.dialog_exercise_completed),
                     closeListener, 3);
        } else {
            // Unregistered before the replacement so that this instance receives no further speech
            // events.
            EventBus.getDefault().unregister(this);
            Bundle bundle = new Bundle();
            bundle.putInt("week_number", weekNumber);
            // The same index is passed because the current record has just been deleted, so that
            // position now holds the next item.
            bundle.putInt(KEY_WORD_NUMBER, numberWord);
            bundle.putLong(KEY_GROUP_ID, groupId);
            bundle.putLong("value_id", valueId);
            bundle.putLong("lesson_id", lessonId);
            mNavigationHandler.openRootFragment(NotCompliteFragment.class, bundle);
        }
    }

    /**
     * Drops the first bracketed part, then picks the end symbol. Later checks override earlier
     * ones, so "..." beats ".", "." beats "?", and "?" beats "!". For example, "Да (x.)!" becomes
     * "Да !", so endSymbol is "!"; without removing the bracket, the "." inside would win.
     */
    protected void initEndLittres(String ru) {
        endSymbol = "";
        StringBuilder builder = new StringBuilder();
        int indexFirst = ru.indexOf('(');
        int indexSecond = ru.indexOf(')');
        if (indexFirst != -1 && indexSecond != -1) {
            builder.append(ru.substring(0, indexFirst));
            try {
                builder.append(ru.substring(indexSecond + 1, ru.length()));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            ru = builder.toString();
        }
        if (ru.contains("!")) {
            endSymbol = "!";
        }
        if (ru.contains("?")) {
            endSymbol = "?";
        }
        if (ru.contains(".")) {
            endSymbol = ".";
        }
        if (ru.contains("...")) {
            endSymbol = "...";
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_speech_word;
    }
}
