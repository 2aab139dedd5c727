/*
 * Runs one step of a speak-the-translation exercise: it shows one Russian sentence of a group,
 * listens while the microphone button is held, and scores what was heard against every English
 * translation of that sentence. initActions fills phraseEnMap with each translation's ordered
 * words and phraseCorrectMap with one Phrase per word. A recognizer result marks the matching
 * Phrases, the best-scoring translation becomes correctNumber, and updaWords shows it with heard
 * words green and missed words red. OK then opens SpeechWordGrammarFragment with the missed words,
 * or goes to the next sentence or to the completion dialog; isRunSpeechFragment decides which
 * recognizer events are handled.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.event.ErrorEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.ReturnSpeechRecognizerEvent;
import by.soldalio.translating.model.Phrase;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExceptionWordDbServices;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.PhraseComparator;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TranslationOnTheFlyFragment extends ExampleFragment implements
        View.OnClickListener, View.OnTouchListener  {
    /**
     * HTML font tags wrapped around each word when initCorrectPhrase builds the text for
     * Html.fromHtml: green for heard words, red for missed ones.
     */
    public static final String TAG_FONT_END = "</font>";
    public static final String TAG_FONT_GREEN = "<font color=\"#64DD16\">";
    public static final String TAG_FONT_RED = "<font color=\"#E84C3D\">";
    private TextView wordToSay;
    private ImageView buttonOk;
    protected TextView wordPosition;
    private TextView variant;
    protected ImageView buttonSay;
    /**
     * Final punctuation taken from the Russian sentence by initEndSmb, appended once after the
     * coloured English text in the colour of its last word.
     */
    private String endSymbol = "";
    /**
     * One entry per recognizer alternative, split on spaces; cleared at the start of each handled
     * result.
     */
    private List<String[]> resultMicrophone = new ArrayList<>();
    /**
     * Texts of the chosen translation's missed words, handed to the follow-up screen; if
     * non-empty, OK opens that screen instead of the next sentence.
     */
    private ArrayList<String> phraseNotCorrectList = new ArrayList<>();
    /**
     * Keyed by translation index 0..n-1, the same index as getSentenceEngList; the loops read keys
     * 0 to size-1, which holds because initActions uses its loop index as the key.
     */
    private HashMap<Integer, List<Phrase>> phraseCorrectMap = new HashMap<>();
    /**
     * Same keys as phraseCorrectMap; the translation's split words in position order, shown by
     * initVariant when no word was heard.
     */
    private HashMap<Integer, List<String>> phraseEnMap = new HashMap<>();
    private SentenceGroupDBService mSentenceGroupDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);
    /**
     * Words in this list are compared with the lowercased word, so only lowercase entries can
     * match.
     */
    private List<String> exceptions = DaoServiceFactory.getInstance().getService(ExceptionWordDbServices.class).getExceptions();
    /**
     * While true, recognizer results and errors are ignored. touchVoice clears it, and the first
     * result or error handled, or the follow-up screen, sets it again.
     */
    private boolean isRunSpeechFragment = true;
    /**
     * Index of the best-scoring translation from the last result; it stays 0 when no translation
     * scores above 0.
     */
    private int correctNumber = 0;

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);
        mToolbar.setText(R.string.translation_fly);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_trans_fly;
    }

    @Override
    protected void mapViews(View view) {
        buttonOk = (ImageView) view.findViewById(R.id.buttonOk);
        wordToSay = (TextView) view.findViewById(R.id.wordToSay);
        variant = (TextView) view.findViewById(R.id.variant);
        buttonSay = (ImageView) view.findViewById(R.id.imgMic);
        wordPosition = (TextView) view.findViewById(R.id.wordPosition);
    }

    @Override
    protected void initActions() {
        final Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getLong("group_id");
            valueId = bundle.getLong("value_id");
            weekNumber = bundle.getInt("week_number");
            numberWord = bundle.getInt("word_number");
            lessonId = bundle.getLong("lesson_id");
            // получим сами слова взависимости от groupId
            mModel = mSentenceGroupDBService.readByServerId(groupId);
            // When word_number equals the sentence count there is no sentence at that index, so
            // the screen backs out instead of reading past the list.
            if (mModel.getSentenceRusList().size() == numberWord) {
                getActivity().onBackPressed();
            } else {
                // Needed later: startSpeechFragment passes this content's value id as no_ex_id.
                mLessonContent8 = DaoServiceFactory.getInstance()
                        .getService(LessonContentDBService.class).getLessonContentEx8(weekNumber, lessonId);

                numberWordMax = mModel.getSentenceRusList().size();
                initCorrectNW();
                // Shown one-based: numberWord 2 in a group of 5 reads "3 из 5".
                wordPosition.setText(String.valueOf(numberWord + 1) + " из "
                        + numberWordMax);
                initStatus();
                saveProgress();
                final String russian = mModel.getSentenceRusList().get(numberWord).getValue();
                wordToSay.setText(russian);
                initEndSmb(russian);
                // обрабатываем каждый eng фразу
                List<SentenceEng> sentenceEngList = mModel.getSentenceRusList().get(numberWord).getSentenceEngList();
                // Index i is the key in both maps and is the index correctNumber and isPoint later
                // use with getSentenceEngList.
                for (int i = 0; i < sentenceEngList.size(); i++) {
                    List<String> list = new ArrayList<>();
                    List<SentenceSplit> sentenceSplitList = sentenceEngList.get(i).getSplits();
                    // сортируем фразу по позиции написанной слов
                    sentenceSplitList = sortArrayPosition(sentenceSplitList);
                    // получим фразу
                    for (SentenceSplit sentenceSplit : sentenceSplitList) {
                        list.add(sentenceSplit.getWord());
                    }
                    // добавляем каждую фразу в коллекцию
                    phraseEnMap.put(i, list);
                    // инициализация правильных слов заданой фразы
                    initCorrectList(list, i);
                }

            }
        }
        // OK reacts to clicks, while the mic takes raw touches so that pressing and releasing can
        // be handled apart.
        buttonOk.setOnClickListener(this);
        buttonSay.setOnTouchListener(this);
        super.initActions();
    }

    // определяет конечный знак фразы без учёта текста в скобках
    protected void initEndSmb(String word) {
        // Reset first, so a sentence with no final mark gets no end symbol.
        endSymbol = "";
        StringBuilder builder = new StringBuilder();
        // Only the first '(' and first ')' count; the text between them is dropped, e.g. "Go (you)
        // home?" becomes "Go  home?" before the checks below.
        int indexFirst = word.indexOf('(');
        int indexSecond = word.indexOf(')');
        if (indexFirst != -1 && indexSecond != -1) {
            // если () имеются
            String firstString = word.substring(0, indexFirst);
            builder.append(firstString);
            try {
                String secondString = word.substring(indexSecond + 1,
                        word.length());
                builder.append(secondString);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }

            word = builder.toString();
        }

        // Later checks overwrite earlier ones, so "..." wins over ".", "." over "?", and "?" over
        // "!": "Really?!" gives "?", and "Wait..." gives "...".
        if (word.contains("!")) {
            endSymbol = "!";
        }
        if (word.contains("?")) {
            endSymbol = "?";
        }
        if (word.contains(".")) {
            endSymbol = ".";
        }
        if (word.contains("...")) {
            endSymbol = "...";
        }
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonOk:
                startSpeechFragment();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Returning true on ACTION_DOWN keeps this view receiving the touch, so ACTION_UP
            // arrives; the release only resets the icon and does not stop recognition.
            case MotionEvent.ACTION_DOWN:
                touchVoice();
                return true;
            case MotionEvent.ACTION_UP:
                buttonSay.setBackgroundResource(R.drawable.btn_mic_off);

                Log.d(TranslationOnTheFlyFragment.class.getSimpleName(), "Button Say up, stop recognise");
                break;
        }
        return false;
    }

    private void touchVoice(){
        // isRecRun is set below and cleared when a result is handled, so a second press meanwhile
        // does not start another recognition.
        checkLan();
        if(isRecRun)
            return;
        Log.d(TranslationOnTheFlyFragment.class.getSimpleName(), "Button Say down, start recognise");
        buttonSay.setBackgroundResource(R.drawable.btn_mic);
        // Opens the gate so the next recognizer result or error is handled.
        isRunSpeechFragment = false;
        isRecRun = true;
        VoiceService.getInstance().startVoiceRecognitionActivity();
    }

    @EventBusReceiver
    public void onEvent(CorrectAnswerEvent event) {
        // Such as the one VariantSpeechFragment posts; it moves on to the next sentence or to
        // completion.
        if (event.getMode() == SpeechWordGrammarFragment.WORD_GRAMMAR_NEXT) {
            startNextFragment();
        }
    }

    @EventBusReceiver
    public void onEvent(ReturnSpeechRecognizerEvent event) {
        if (isRunSpeechFragment) {
            return;
        }
        // The gate is shut at once, so further results from the same recognition are ignored.
        isRecRun = false;
        isRunSpeechFragment = true;
        resultMicrophone.clear();
        // Words from every alternative mark Phrases in every translation, and marks are never
        // cleared, so words heard in different alternatives add up.
        for (String w : event.getMatches()) {
            resultMicrophone.add(w.split(" "));
        }
        for (String[] words : resultMicrophone) {
            List<String> listW = new ArrayList<String>(Arrays.asList(words));
            // ищем полное совпадение или вхождение слова
            for (String w : listW) {
                for (int i = 0; i < phraseCorrectMap.size(); i++) {
                    upWord(w, phraseCorrectMap.get(i));
                }
            }

        }

        HashMap<Integer, Double> conformityScoresMap = new HashMap<>();

        double conformityScores = 0.0;
        correctNumber = 0;
        for (int i = 0; i < phraseCorrectMap.size(); i++) {
            List<Phrase> phraseList = phraseCorrectMap.get(i);
            int notRegWords = notRecognitionWord(phraseList);
            // Score is word count divided by missed words plus one. Example: 5 words with 2 missed
            // gives 5/3, and 5 words all recognized gives 5.0, so a variant said in full beats one
            // with a word missed.
            double conformityScore = ((double) phraseList.size())
                    / (notRegWords + 1);

            // Strictly greater, so on a tie the lower index is kept.
            if (conformityScore > conformityScores) {
                conformityScores = conformityScore;
                correctNumber = i;
            }
            conformityScoresMap.put(i, conformityScore);
        }

        updaWords();
    }

    /**
     * Order matters: initVariant sets plain text, initNotCorrectList turns unset flags to false
     * and forgives exception words, and initCorrectPhrase then replaces the text with the coloured
     * version. The mic is hidden, so each sentence gets one attempt.
     */
    private void updaWords() {
        List<Phrase> phraseList = phraseCorrectMap.get(correctNumber);
        initVariant(phraseEnMap.get(correctNumber), phraseList);
        buttonSay.setVisibility(View.GONE);
        buttonOk.setVisibility(View.VISIBLE);
        initNotCorrectList(phraseList);
        initCorrectPhrase(phraseList);
    }

    /**
     * A Phrase is marked when its text equals the heard word ignoring case, or its lowercased text
     * contains the heard word as given: heard "work" marks "Working". Marks are only ever set to
     * true.
     */
    private void upWord(String word, List<Phrase> phrases) {
        for (Phrase phrase : phrases) {
            if (phrase.getText().equalsIgnoreCase(word))
                phrase.setIsCorrect(true);
            if (phrase.getText().toLowerCase().indexOf(word) != -1)
                phrase.setIsCorrect(true);
            if (phrase.getText().length() < 0)
                phrase.setIsCorrect(true);
        }
    }
    /**
     * Collections.sort reorders the given list in place, so the returned list is the same object.
     */
    protected List<SentenceSplit> sortArrayPosition(List<SentenceSplit> phrases) {
        Collections.sort(phrases, new PhraseComparator());
        return phrases;
    }
    private void startSpeechFragment() {
        // With every word heard or forgiven, the follow-up screen is skipped.
        if (!phraseNotCorrectList.isEmpty()) {
            // Shut the gate so recognizer events while the follow-up screen is open are ignored.
            isRunSpeechFragment = true;
            Bundle bundle = new Bundle();
            bundle.putLong("group_id", groupId);
            bundle.putInt("word_number", numberWord);
            bundle.putInt("word_number_max", numberWordMax);
            // Tells the follow-up screen which translation was chosen.
            bundle.putInt(VariantSpeechFragment.TAG_COMFORMITY, correctNumber);
            bundle.putInt("mode", SpeechWordGrammarFragment.WORD_GRAMMAR_FRAGMENT);
            bundle.putStringArrayList("phraseNotCorrectList", phraseNotCorrectList);
            bundle.putLong("value_id", valueId);
            bundle.putInt("week_number", weekNumber);
            bundle.putString("title", getString(R.string.translation_fly));
            bundle.putBoolean("phraseRus", false);
            bundle.putBoolean("isColorCutWord", false);
            // mLessonContent8 is only loaded when initActions found a valid sentence.
            bundle.putLong("no_ex_id", mLessonContent8.getValue().getId());
            mNavigationHandler.openFragment(SpeechWordGrammarFragment.class, true, bundle);
        } else {
            startNextFragment();
        }
    }

    private void startNextFragment() {
        // The next step can be asked for more than once, for example by OK tapped twice. This makes
        // sure the next sentence, or the completion, comes only once.
        if(isClose){
            return;
        }
        isClose = true;
        // Last sentence when the next index reaches the count: with 5 sentences, numberWord 4
        // shows the completion dialog.
        if (numberWord + 1 >= numberWordMax) {
            View.OnClickListener closeListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogUtil.cancelInfoDialog();
                    if (mNavigationHandler != null) {
                        mNavigationHandler.finishActivity();
                    }
                }
            };
            numberWord = numberWordMax;
            // threeStar keeps COMPLETE if zeroStar already set it.
            threeStar();
            updateWeekExerciseComplite(weekNumber);
            saveFullStatus();
            int count = getStarCount();
            DialogUtil.showCompliteInfoDialog(getActivity(), getString(R.string.dialog_exercise_completed),
                    closeListener, count);
        } else {
            threeStar();
            // Unregistered before the replacement opens, so this instance gets no further bus
            // events.
            EventBus.getDefault().unregister(this);
            Bundle bundle = new Bundle();
            bundle.putInt("week_number", weekNumber);
            bundle.putLong("group_id", groupId);
            bundle.putInt("word_number", numberWord + 1);
            bundle.putLong("value_id", valueId);
            bundle.putLong("lesson_id", lessonId);
            mNavigationHandler.openRootFragment(
                    TranslationOnTheFlyFragment.class, bundle);

        }
    }

    private void initNotCorrectList(List<Phrase> phraseList) {
        int countCorrect = initCountCorrect(phraseList);

        for (Phrase phrase : phraseList) {
            if (phrase.isCorrect() == null) {
                phrase.setIsCorrect(false);
            }
            if (!phrase.isCorrect()) {
                if (countCorrect > 0 && phrase.getException()) {
                    phrase.setIsCorrect(true);
                } else {
                    phraseNotCorrectList.add(phrase.getText());
                }

            }
        }
        // Any missed word sets status COMPLETE through zeroStar.
        if (!phraseNotCorrectList.isEmpty()) {
            zeroStar();
        }
    }

    /**
     * Also turns unset flags to false, so later code sees no null for these Phrases.
     */
    private int initCountCorrect(List<Phrase> phraseList) {
        int countCorrect = 0;
        for (Phrase phrase : phraseList) {
            if (phrase.isCorrect() == null) {
                phrase.setIsCorrect(false);
            }
            if (phrase.isCorrect()) {
                countCorrect++;
            }
        }
        return countCorrect;
    }

    /**
     * Shows the chosen translation's heard words, or all of its words when none was heard; a
     * separator is appended after each heard word only when every word was heard.
     */
    private void initVariant(List<String> fraseEngList, List<Phrase> phraseList) {
        StringBuilder word = new StringBuilder("");
        int countCorrect = initCountCorrect(phraseList);
        for (Phrase phrase : phraseList) {
            if (phrase.isCorrect() == null) {
                phrase.setIsCorrect(false);
            }
            if (phrase.isCorrect()) {
                word.append(phrase.getText());
                if (countCorrect >= phraseList.size()) {
                    word.append(isPoint(word, correctNumber) + " ");
                }

            }
        }

        if (word.length() > 0) {
            variant.setVisibility(View.VISIBLE);
            variant.setText(word);
        } else {
            StringBuilder strB = new StringBuilder("");
            for (String str : fraseEngList) {
                strB.append(str);
                strB.append(isPoint(strB, correctNumber) + " ");
            }
            variant.setVisibility(View.VISIBLE);
            variant.setText(strB);
        }

    }

    /**
     * Splits each word entry on spaces and keeps order, so Phrase positions follow the English
     * sentence.
     */
    private void initCorrectList(List<String> phraseEngList, int position) {
        List<Phrase> phrases = new ArrayList<>();
        for (String phaseEn : phraseEngList) {
            String[] wordPase = phaseEn.split(" ");
            for (String word : wordPase) {
                if (exceptions.contains(word.toLowerCase())) {
                    phrases.add(new Phrase(true, word));
                } else {
                    phrases.add(new Phrase(false, word));
                }
            }
        }
        phraseCorrectMap.put(position, phrases);

    }

    private void initCorrectPhrase(List<Phrase> phraseList) {
        StringBuilder word = new StringBuilder("");
        StringBuilder scorr = new StringBuilder("");
        for (Phrase phrase : phraseList) {
            if (phrase.isCorrect() == null) {
                word.append(phrase.getText() + " ");
                continue;
            }
            if (phrase.isCorrect()) {
                scorr.append(phrase.getText());
                word.append(TAG_FONT_GREEN + phrase.getText() + isPoint(scorr, correctNumber) + TAG_FONT_END + " ");
                // The mark joins the plain text too, so later words keep their positions.
                scorr.append(isPoint(scorr, correctNumber) + " ");
            } else {
                scorr.append(phrase.getText());
                word.append(TAG_FONT_RED + phrase.getText() + isPoint(scorr, correctNumber) + TAG_FONT_END + " ");
                // The mark joins the plain text too, so later words keep their positions.
                scorr.append(isPoint(scorr, correctNumber) + " ");
            }
        }
        // The end symbol takes the colour of whichever tag appears last, i.e. of the last word.
        int gred = word.toString().trim().lastIndexOf(TAG_FONT_GREEN);
        int red = word.toString().trim().lastIndexOf(TAG_FONT_RED);

        final String color = gred > red ? TAG_FONT_GREEN : TAG_FONT_RED;
        String symbolEnd = color + endSymbol + TAG_FONT_END;
        // trim removes the trailing space, so the end symbol follows the last word directly.
        Spanned result = Html.fromHtml(word.toString().trim() + symbolEnd);
        variant.setText(result);
    }

    /**
     * Returns the character of the chosen English sentence just after the text built so far, if it
     * is ',', ';', ':' or '-', else empty. This relies on the built text matching the sentence
     * character for character: "Well" against "Well, yes" gives ",".
     */
    private String isPoint(StringBuilder word, int comformity) {

        // Empty text means no word yet, so no mark.
        if (word.toString().isEmpty())
            return "";
        String fraseEng = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(comformity).getValue();
        String w = word.substring(0, word.length());
        if (fraseEng.length() > w.length()) {
            String a = fraseEng.substring(w.length(), w.length() + 1);
            return ",".equals(a) || ";".equals(a) || ":".equals(a) || "-".equals(a) ? a : "";
        }
        return "";
    }

    /**
     * Also turns unset flags to false and counts a lone "-" as heard, so "Yes - no" with "yes no"
     * heard has 0 missed words.
     */
    private int notRecognitionWord(List<Phrase> phraseList) {
        int notRecognition = 0;
        for (Phrase word : phraseList) {
            if (word.isCorrect() == null) {
                word.setIsCorrect(false);
            }
            if (word.getText().equals("-")) {
                word.setIsCorrect(true);
            }
            if (!word.isCorrect())
                notRecognition++;
        }
        return notRecognition;
    }

    private void zeroStar() {
        // COMPLETE is the status threeStar does not overwrite.
        status = ExerciseValue.Status.COMPLETE;
        saveProgress();
    }

    protected void threeStar() {
        if (!status.equals(ExerciseValue.Status.COMPLETE))
            status = ExerciseValue.Status.THREE_STARS;
        saveProgress();
    }


    @Override
    public void onEvent(CloseClickEvent event) {
        refreshProgress();
    }

    private void initCorrectNW() {
    }

    @Override
    @EventBusReceiver
    public void onEvent(ErrorEvent event) {
        // Gated as results are: an error while the follow-up screen is open, or after a result was
        // handled, is not this screen's.
        if (isRunSpeechFragment) {
            return;
        }
        super.onEvent(event);
        // On a time-out the gate stays open, so a later result is still handled.
        if (event.isTimeOut()) {
            return;
        }
        isRunSpeechFragment = true;
        // For other errors the gate shuts, and after one second the chosen translation is shown as
        // if a result had arrived, with whatever marks were set so far.
        getView().postDelayed(new Runnable() {
            public void run() {
                // The fragment may have been detached during the delay.
                if (!isAdded()) {
                    return;
                }
                checkLan();
                updaWords();
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }


}
