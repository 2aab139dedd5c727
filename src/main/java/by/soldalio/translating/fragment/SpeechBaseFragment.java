/*
 * Base screen for speech exercises: it shows a word or sentence, takes speech-recognizer results
 * from the event bus, and marks each entry of phraseCorrectList as heard or missed. A result event
 * flows through updateResMic, voidEventRec, exceptionCheck and eventEnd; eventEnd counts missed
 * phrases, redraws the phrase with initCorrectPhrase and calls the onCompliteCorrect or
 * onNotCorrect hooks, which are empty here. Error events take a similar path with extra network
 * and exception-word checks. The counters, the recognition flag and the phrase list are shared by
 * both paths and reset in mapViews. When one phrase keeps failing, the exercise is stored as not
 * complete and then finished.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.event.ErrorEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.ReturnSpeechRecognizerEvent;
import by.soldalio.translating.event.SpeechStop;
import by.soldalio.translating.model.Phrase;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExceptionWordDbServices;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.view.CustomFontTextView;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SpeechBaseFragment extends BaseFragment {

    public static final String TAG_NOT_CORRECT = "phraseNotCorrectList";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_WORD_NUMBER = "word_number";
    public static final String KEY_WORD_NUMBER_MAX = "word_number_max";
    public static final String TAG_PHRASE_RUS = "phraseRus";
    public static final String TAG_MODE = "mode";
    public static final String TAG_COMFORMITY = "comformity";
    public static final String TAG_COLOR_CUT_WORD = "isColorCutWord";
    public static final String TAG_CAN_CORRECT = "canCorrect";
    public static final String TAG_SHOW_TRAN = "isShowTrans";
    protected ImageView btnSay;

    /**
     * Failed attempts: each result or error event that leaves at least one phrase missed adds one.
     */
    protected int cntError = 0;
    /**
     * Counts failed attempts with exactly one phrase missed once cntError exceeds MAX_TRY_LEARN;
     * going above maxTry saves the exercise as not complete and finishes it.
     */
    protected int cntVEr = 0;
    /**
     * Set when any phrase has been heard; it is never cleared back to false during a run.
     */
    protected boolean cntComplete = false;
    /**
     * Number of phrases that are exception words, filled by initCountException; isExceptionWord
     * compares it with maxSizeWord.
     */
    protected int cntException = 0;
    /**
     * ErrorEvent is ignored while this is false; recognizer results and SpeechStop clear it.
     */
    protected boolean isRecRun = false;
    protected boolean isColorCutWord = false;
    /**
     * Once true, recognizer results are ignored and onClose uses the default close instead of
     * finishing the activity.
     */
    protected boolean isComplte = false;
    /**
     * When true, initCorrectPhrase treats the end symbol as present even if the built text lacks
     * it.
     */
    protected boolean  isWord=false;

    protected TextView wordTranscription;
    protected TextView recTitle;
    protected TextView recTitleIncorrect;
    protected View recogCont;
    protected CustomFontTextView wToSay;
    protected TextView wToSayRu;

    protected VocabWord mModel;

    protected SentenceGroup mModels;
    protected TextView wPosition;
    protected int numberWord;
    protected String title;
    protected long valueId;
    /**
     * Each Phrase has a three-state isCorrect: null means not yet judged, true means heard, false
     * means missed.
     */
    protected ArrayList<Phrase> phraseCorrectList = new ArrayList<>();
    /**
     * Words from the latest recognizer event only; rebuilt on every event.
     */
    protected ArrayList<String> resultMicrophone = new ArrayList<>();
    protected ArrayList<String> phraseNotCorrectList = new ArrayList<>();
    protected List<SentenceSplit> listSentence = new ArrayList<>();
    protected List<SentenceEng> phraseEngList = new ArrayList<>();
    /**
     * Upper bound for cntVEr; the default is MAX_TRY_OTHER, which is 3.
     */
    protected int maxTry = MAX_TRY_OTHER;
    protected static final int MAX_TRY_LEARN = 1;
    protected static final int MAX_TRY_OTHER = 3;

    protected int comformity = 0;

    /**
     * Sentence end mark chosen by initEndLittres, and removed or re-added by initCorrectPhrase.
     */
    protected String endSymbol = "";
    protected int maxSizeWord = 0;
    protected long idEx8;


    /**
     * Loaded once when the fragment is created; lookups use lowercase text, and matching phrases
     * count as heard automatically.
     */
    protected List<String> exceptions = DaoServiceFactory.getInstance().getService(ExceptionWordDbServices.class).getExceptions();

    /**
     * Strips HTML and the "(a)" and "(to)" markers; for example "(to) run" becomes " run", then
     * "run" after trim.
     */
    protected String getCorrectEngWord() {
        String eng = Html.fromHtml(mModel.getEnglish()).toString();
        eng = eng.replace("(a)", "").replace("(to)", "").trim();
        return eng;
    }
    protected String getCorrectRusWord() {
        String rus = Html.fromHtml(mModel.getRussian()).toString();

        return rus.trim();
    }

    protected void initWordSay(){
    }

    protected void saveProgress() {
        ExerciseValueDBService valueDBService = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        ExerciseValue eValue = valueDBService.readById(valueId);
        // Requires readById to return a record. The completed word count always restarts at zero,
        // and the status goes back to the one kept from before this run, or to NOT_STARTED.
        eValue.setCompleteWordCount(0);
        eValue.setStatus(eValue.getStatusOldOr(ExerciseValue.Status.NOT_STARTED));
        valueDBService.save(eValue);
    }

    @Override
    protected void refreshProgress() {
        saveProgress();
        if (mNavigationHandler != null) {
            mNavigationHandler.finishActivity();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_speech_word;
    }

    @Override
    protected void mapViews(View v) {
        // Stops any playing media before binding views; the counters are reset here, so each new
        // view starts a fresh attempt.
        VoiceService.getInstance().stopMedia();
        recogCont = v.findViewById(R.id.recognitionContainer);
        wToSay = ((CustomFontTextView) v.findViewById(R.id.wordToSay));
        wToSayRu = ((TextView) v.findViewById(R.id.wordToSayRu));
        btnSay = ((ImageView) v.findViewById(R.id.imgMic));
        wordTranscription = (TextView) v.findViewById(R.id.wordTranscription);
        recTitle = (TextView) v.findViewById(R.id.recognitionTitle);
        recTitleIncorrect = (TextView) v.findViewById(R.id.recognitionTitleIncorrect);
        recTitleIncorrect.setVisibility(View.GONE);
        wPosition = ((TextView) v.findViewById(R.id.wordPosition));
        cntError = 0;
        cntVEr = 0;
        cntException = 0;
        cntComplete = false;
        initWordSay();

        // The underline runs from character 22 to the end, so the resource text must be at least
        // 22 characters long or setSpan fails; the second span needs at least 50.
        SpannableString content = new SpannableString(getString(R.string.speech_perception_correct_3));
        content.setSpan(new UnderlineSpan(), 22, content.length(), 0);
        recTitleIncorrect.setText(content);
        SpannableString content1 = new SpannableString(getString(R.string.speech_perception_correct_first));
        content1.setSpan(new UnderlineSpan(), 50, content1.length(), 0);
        recTitle.setText(content1);

    }

    /**
     * Removes the first parenthesized part, then picks the end mark; later checks override earlier
     * ones, giving priority "..." over "." over "?" over "!". Example: "Really?..." matches "?",
     * then ".", then "...", and ends as "...".
     */
    protected void initEndLittres(String st) {
        endSymbol="";
        StringBuilder build = new StringBuilder();
        int ind1 = st.indexOf('(');
        int ind2 = st.indexOf(')');
        if (ind1 != -1 && ind2 != -1) {
            build.append(st.substring(0, ind1));
            build.append(st.substring(ind2 + 1, st.length()));
            st = build.toString();
        }
        if (st.contains("!")) {
            endSymbol = "!";
        }
        if (st.contains("?")) {
            endSymbol = "?";
        }
        if (st.contains(".")) {
            endSymbol = ".";
        }
        if (st.contains("...")) {
            endSymbol = "...";
        }

    }

    @Override
    protected void initActions() {

    }

    @Override
    public void initToolbar(ToolbarView view) {
        super.initToolbar(view);
        // With no arguments, the title keeps its previous value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
        }
        mToolbar.setText(title);
    }

    protected void initActionMode() {
        // Highlight color 0 is fully transparent, so selecting text shows no highlight.
        wToSay.setCustomSelectionActionModeCallback(callbackAction);
        wToSay.setHighlightColor(0);
        wToSay.setCursorVisible(false);
    }

    /**
     * Replaces each entry in place with its plain text, without HTML markup.
     */
    protected void clearMudCorrectList() {
        for (int i = 0; i < phraseNotCorrectList.size(); i++) {
            String string =Html.fromHtml(phraseNotCorrectList.get(i)).toString();
            phraseNotCorrectList.set(i,string);
        }
    }

    protected void initCorrectPhrase(boolean isNotFormat) {
        String tresTochka = "...";
        // A single phrase is shown as it is, with no coloring or punctuation handling.
        if(phraseCorrectList.size() ==1){
            wToSay.setText(phraseCorrectList.get(0).getText());
            return;
        }
        boolean isCorrectFull = false;
        StringBuilder builderPhraseClear = new StringBuilder("");
        StringBuilder builderPhrase = new StringBuilder("");
        // The final end mark is allowed only when there are no split sentences or their count
        // equals phraseNotCorrectList, and only if no phrase was recognized.
        if(listSentence.isEmpty() || listSentence.size() == phraseNotCorrectList.size()){
            isCorrectFull = true;
        }
        for(Phrase p :  phraseCorrectList) {
            if(!initCorrectPhrasei( builderPhraseClear,  builderPhrase, p)){
                isCorrectFull = false;
            }
        }
        String phrase = builderPhrase.toString();
        // An empty endSymbol is always "contained", and replacing it changes nothing.
        boolean isPointEnd = builderPhrase.toString().contains(endSymbol)|| isWord;
        if(isPointEnd){
            phrase = phrase.replace(endSymbol,"");
        }
        phrase = phrase.trim() + (isCorrectFull && isPointEnd ? endSymbol : "");
        phrase = phrase.replace(" .", ".").replace(" !", "!").replace(" ?", "?");
       // Unless isNotFormat is set, "..." is removed and hyphens and quotes become spaces, so
       // "well-known" shows as "well known".
       if (!isNotFormat) {
            phrase = phrase.replace(tresTochka, "").replace(" - ", " ").replace(" -", " ").replace("- ", " ").replace("-", " ").replace("\"", " ");
        }
        // Parsed as HTML so the font tags color the words.
        wToSay.setText(Html.fromHtml(phrase.trim()));
    }

    // Returns false only for a recognized phrase, which clears the end-symbol flag.
    private boolean  initCorrectPhrasei(StringBuilder builderPhraseClear, StringBuilder builderPhrase, Phrase p) {
        // The plain builder gets the word before isPoint runs, so isPoint sees the text up to and
        // including this word. With isColorCutWord off, recognized phrases are left out of the
        // display and the others appear as plain text; with it on, heard words are green and
        // missed words red.
        if (p.isCorrect() == null) {
                builderPhraseClear.append(p.getText() + " ");
                builderPhrase.append(p.getText() + isPoint(builderPhraseClear,comformity) + " ");
                return  true;
            } else {
                if (p.isCorrect()) {
                    builderPhraseClear.append(p.getText() + " ");
                    builderPhrase.append((isColorCutWord ? "<font color=\"#64DD16\">" + (p.getText() + isPoint(builderPhraseClear,comformity)) + "" + "</font> " :""));
                    return  false;
                } else {
                    builderPhraseClear.append(p.getText() + " ");
                    builderPhrase.append(isColorCutWord ? "<font color=\"#E84C3D\">" + (p.getText() + isPoint(builderPhraseClear,comformity)) + "" + "</font> " : (p.getText() + isPoint(builderPhraseClear,comformity) + " "));

                    return  true;
                }
            }
    }

    /**
     * Returns no text here; it receives the plain text built so far and comformity.
     */
    protected String isPoint(StringBuilder builderClear, int comformity) {
        return "";
    }

    @EventBusReceiver
    public void onEvent(ReturnSpeechRecognizerEvent event) {
        super.onEvent(event);
        isRecRun = false;
        if(isComplte){
            return;
        }
        updateResMic(event);
        for (String heard : resultMicrophone) {
            Log.e(getClass().getSimpleName(), heard);
            for (Phrase p : phraseCorrectList) {
                voidEventRec(heard,p);
            }
        }
        exceptionCheck();
        eventEnd();
    }

    private void voidEventRec(String heard, Phrase p) {
        // A "&" phrase is accepted when "and" is spoken.
        if("&".equals(p.getText())&& "and".equalsIgnoreCase(heard)){
            p.setIsCorrect(true);
        }
        if (p.getText().trim().equalsIgnoreCase(heard.trim())) {
            p.setIsCorrect(true);
        }
        if (p.isCorrect() != null && p.isCorrect()) {
            cntComplete = true;
        }
        // The exception flag is recomputed for every heard word, from the phrase text alone.
        p.setException(isException(p.getText().trim()));
    }

    /**
     * The result does not depend on the heard words: the inner loop repeats once per word and does
     * not run at all when nothing was heard.
     */
    protected void exceptionCheck() {
        for (String heard : resultMicrophone) {
            Log.e(getClass().getSimpleName(), heard);
            for (Phrase p : phraseCorrectList) {
               isExceptionContains(p);
            }
        }
    }
    /**
     * Marks exception phrases as heard without needing recognizer output; used on error events.
     */
    protected void exceptionCheckError() {
            for (Phrase p : phraseCorrectList) {
                isExceptionContains(p);
            }

    }
    protected  void isExceptionContains(Phrase p){
        if (isException(p.getText().trim())) {
            p.setIsCorrect(true);
        }
    }

    protected boolean isException(String text) {
        String word = text;
        // Drops the last character if a ?, ! or . appears anywhere: "Hello!" becomes "Hello", then
        // "hello" for the lookup.
        if (text.contains("?") || text.contains("!") ||  text.contains(".")) {
            word = text.substring(0, text.length() - 1);
        }
        if (exceptions.contains(word.toLowerCase())) {
            return true;
        }
        return false;
    }

    private void updateResMic(ReturnSpeechRecognizerEvent event) {
        // Every recognizer alternative is split at spaces and flattened, keeping duplicates: "turn
        // left" and "turn right" give turn, left, turn, right.
        resultMicrophone.clear();
        for (String match : event.getMatches()) {
            for (String s : match.split(" ")) {
                resultMicrophone.add(s);
            }
        }
    }

    protected void initCountException() {
        cntException = 0;
        for (Phrase p : phraseCorrectList) {
            cntException += p.getException() ? 1 : 0;
        }
    }

    /**
     * True as soon as at least one phrase was heard, not all of them.
     */
    protected boolean isCorrect() {
        boolean isCorrect = false;
        for (Phrase p : phraseCorrectList) {
            if(p.isCorrect() != null) {
                if (p.isCorrect()) {
                    isCorrect = true;
                }
            }
        }
        return isCorrect;
    }
    /**
     * Changes state: any unjudged phrase becomes false, so afterwards no phrase is null, and a "-"
     * phrase always counts as heard. Returns the number still missed.
     */
    protected int notRecognitionWord(){
        int cnt = 0;
        for (Phrase p : phraseCorrectList) {
            if(p.isCorrect() == null){
                p.setIsCorrect(false);
            }
            if(p.getText().equals("-")){
                p.setIsCorrect(true);
            }
            if (!p.isCorrect()){
                cnt++;
            }
        }
        return cnt;
    }

    protected void eventEnd() {
        int cnt = notRecognitionWord();
        initCorrectPhrase(false);
        // The Russian hint is hidden once at least one phrase was heard.
        if (cnt < phraseCorrectList.size()) {
            wToSayRu.setVisibility(View.GONE);
        }
        if (cnt == 0) {
            onCompliteCorrect();
        } else {
            onNotCorrect();
            cntError++;
            updateRecTitle();
        }
        // With MAX_TRY_LEARN 1 and maxTry 3, and one phrase missed each time: cntError reaches 2
        // on the second failure, so cntVEr becomes 1; on the fifth failure cntVEr reaches 4, which
        // is above 3, so the exercise is saved as not complete and completed.
        if(cnt == 1 &&  cntError > MAX_TRY_LEARN){
            cntVEr++;
            if (cntVEr > maxTry ) {
                saveNotComplite();
                onCompliteCorrect();
            }
        }
    }

    protected void updateRecTitle() {
        SpannableString content = new SpannableString(getString(R.string.speech_perception_correct));
        // Underlines the first 28 characters, so the resource text must be at least that long.
        content.setSpan(new UnderlineSpan(), 0, 28, 0);
        recTitle.setText(content);
    }

    protected void onCompliteCorrect() {

    }

    protected void onNotCorrect() {

    }

    @EventBusReceiver
    public void onEvent(SpeechStop speechStop) {
        isRecRun = false;
    }


    @EventBusReceiver
    public void onEvent(ErrorEvent event) {
        // Handled only while recognition is running; events that are not errors also clear the
        // flag, while real errors leave it set.
        if (!isRecRun) {
            return;
        }
        if (!event.isError()) {
            isRecRun = false;
        }
        // The error sound always plays, but a timeout stops processing right after it.
        VoiceService.getInstance().startErrorSound();
        if (event.isTimeOut()) {
            return;
        }
        // Processing continues even when the warning screen was opened for a missing network.
        checkLan();
        if (isExceptionWord()) {
            return;
        }
        // The same counting as eventEnd, except that cntError grows before notRecognitionWord runs
        // and no full-success completion is checked.
        exceptionCheckError();
        initCorrectPhrase(false);
        VoiceService.getInstance().startErrorMessage(event.getTextError());
        onNotCorrect();
        updateRecTitle();
        cntError++;
        int cnt = notRecognitionWord();
        if(cnt == 1 &&  cntError > MAX_TRY_LEARN){
            cntVEr++;
        }
        if (cntVEr > maxTry && cnt == 1 &&  cntError > MAX_TRY_LEARN) {
            saveNotComplite();
            onCompliteCorrect();
        }
    }

    /**
     * For a single word, the whole English text being an exception completes the exercise. For a
     * sentence, completion needs every word to be an exception, with cntException equal to
     * maxSizeWord.
     */
    private boolean isExceptionWord() {
        if(mModel!=null) {
            String eng = Html.fromHtml(mModel.getEnglish()).toString();
            if (exceptions.contains(eng.toLowerCase())) {
                onCompliteCorrect();
                return true;
            }
        }
        if (mModels != null ) {
            if(cntException == maxSizeWord) {
                onCompliteCorrect();
                return true;
            }
        }
        return false;
    }

    /**
     * The vocabulary word takes precedence; with neither model set, nothing is saved.
     */
    protected void saveNotComplite(){
        if(mModel != null){
            saveNotCompliteVocab();
        }else{
            if(mModels != null){
                saveNotCompliteExample();
            }
        }
    }
    private void saveNotCompliteVocab(){
        // Nothing is recorded once the week is complete; otherwise the failure is stored against
        // idEx8.
        if(isSaveEx8()){
            return ;
        }
        NotCompleteExercise notCompleteExercise = new NotCompleteExercise();
        notCompleteExercise.setVocabWord(mModel);
        notCompleteExercise.setExerciseValueId(idEx8);
        DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class).save(notCompleteExercise);
    }
    private void saveNotCompliteExample() {
        if(isSaveEx8()){
            return ;
        }
        NotCompleteExercise notCompleteExercise = new NotCompleteExercise();
        // numberWord indexes the Russian sentence list and must be within its range.
        SentenceRus sentenceRus = mModels.getSentenceRusList().get(numberWord);
        notCompleteExercise.setSentenceRus(sentenceRus);
        notCompleteExercise.setExerciseValueId(idEx8);
        DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class).save(notCompleteExercise);
    }

    protected boolean isSaveEx8() {
        WeekDBService weekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        return weekDBService.isCompleteWeek(weekNumber);
    }

    protected void checkLan() {
        // When offline, opens WarningFragment as the root with "fisrtSecond" false; callers go on
        // after this returns.
        if (!NetworkUtil.isNetworkConnection(getActivity())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fisrtSecond", false);
            mNavigationHandler.openRootFragment(WarningFragment.class, bundle);
            return;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the timer and speech before the view is torn down.
        VoiceService.getInstance().stopTimer();
        VoiceService.getInstance().stopSpeech();
        super.onDestroyView();
    }

    @Override
    public void onClose() {
        // Unregisters from EventBus first so that no recognizer events reach a closing screen. If
        // the exercise is unfinished and a handler exists, the whole activity is finished instead
        // of the default close.
        EventBus.getDefault().unregister(this);
        VoiceService.getInstance().stopMedia();
        VoiceService.getInstance().stopSpeech();
        if (isComplte || mNavigationHandler == null) {
            super.onClose();
        } else {
            mNavigationHandler.finishActivity();
        }
    }
}
