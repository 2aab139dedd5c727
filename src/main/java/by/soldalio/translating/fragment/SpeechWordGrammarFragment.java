/*
 * Runs a spoken-grammar exercise for one English variant of a Russian sentence, whose parts
 * (splits) the learner says aloud. initActions reads position and mode from the fragment
 * arguments, loads the sentence group and builds the pending phrases: every split on a first
 * attempt, or only the words passed back in phraseNotCorrectList on a retry. Holding the mic
 * button starts recognition and sets isRecRun, which the tap and playback methods check before
 * making sound. Tapping an English word plays its split, and tapping the Russian text replays the
 * sentence or the pending parts. On completion, mode picks the next screen or event.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.event.CheckWordEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.model.Phrase;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.util.PhraseComparator;
import by.soldalio.translating.view.CustomFontTextView;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class SpeechWordGrammarFragment extends SpeechBaseFragment implements View.OnTouchListener {
    /**
     * Values for the mode argument: WORD_GRAMMAR_FRAGMENT and CHECK_WORD choose what
     * onCompliteCorrect does, while WORD_GRAMMAR_NEXT is the code posted in CorrectAnswerEvent
     * when there is no other variant.
     */
    public static final int WORD_GRAMMAR_FRAGMENT = 101;
    public static final int WORD_GRAMMAR_NEXT = 102;
    public static final int CHECK_WORD = 104;
    protected long groupId;
    private SentenceGroupDBService mSentenceGroupDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);
    /**
     * Splits of the chosen variant (sentence numberWord, variant comformity); maxSizeWord is their
     * count and playWordFull walks them by index.
     */
    private List<SentenceSplit> splits;
    private int mode;
    private int numberWordMax;
    private boolean showPhraseRus;
    /**
     * Index of the last split playWordFull handled; -1 makes the next call start from the first
     * split.
     */
    private int countMp3 = -1;

    protected void initWordSay() {

        // Taps arrive as a character offset into the English text and play the word found there,
        // unless the offset is negative or recognition is running.
        wToSay.setOnSelectionViewListener(new CustomFontTextView.OnSelectionListener() {

            @Override
            public void onClickChanged(int selStart) {
                if (selStart < 0) {
                    return;
                }
                if (isRecRun) {
                    return;
                }
                playWord(selStart);
            }

        });
        initActionMode();
    }

    private void playWord(int selStart) {
        int pos;
        String wordFull = wToSay.getText().toString();
        int spaceIndexLeft = 0;
        int spaceIndex = wordFull.indexOf(' ', selStart);

        if (selStart != wordFull.length()) {
            // With no space ahead, the word ends at the next endSymbol, or at the next space when
            // endSymbol is empty; a -1 here becomes the end of the text in correctWord.
            pos = spaceIndex == -1 ? wordFull.indexOf(endSymbol.isEmpty() ? " " : endSymbol, selStart) : spaceIndex;
            spaceIndexLeft = wordFull.substring(0, selStart).lastIndexOf(' ') + 1;
        } else {
            pos = wordFull.length();
            // With no space the word starts at the beginning of the text.
            spaceIndexLeft = wordFull.lastIndexOf(' ') + 1;
        }

        String word = correctWord(pos, spaceIndexLeft, wordFull);

        // The tapped word holds no space, so only single-word splits can match; each match stops
        // current playback and starts its own recording.
        for (SentenceSplit s : listSentence) {
            if (s.getWord().equalsIgnoreCase(word) && !isRecRun) {
                VoiceService.getInstance().stopMedia();
                VoiceService.getInstance().playMedia(s.getMp3Id());
            }
        }
        wToSay.setText(wordFull);
    }

    /**
     * Treats a negative start as 0 and a negative end as the text length; bounds still invalid,
     * such as a start past the end, are logged and give an empty word.
     */
    private String correctWord(int pos, int spaceIndexLeft, String wordFull) {
        String word;
        try {
            word = wordFull.substring(spaceIndexLeft < 0 ? 0 : spaceIndexLeft, pos < 0 ? wordFull.length() : pos);
        } catch (Exception e) {
            Log.e(SpeechWordGrammarFragment.class.getSimpleName(), e.getMessage(), e);
            word = "";
        }

        // Commas, semicolons and hyphens are removed, with double quotes too when any of those is
        // present, so a word written next to punctuation can match a split's plain text.
        if (word.contains(",") || word.contains(";") || word.contains("-")) {
            word = word.replace(",", "").replace(";", "").replace("-", "").replace("\"", "");
        }
        return word.trim();
    }


    /**
     * Sorts the variant's splits with PhraseComparator, cuts each split's text at spaces and
     * passes every word with its whole split to updatePhare, so "in the" becomes "in" and "the".
     * initCountException runs once the list is built.
     */
    private void initCorrectList() {
        phraseEngList = mModels.getSentenceRusList().get(numberWord).getSentenceEngList();
        listSentence = sortArrayPosition(phraseEngList.get(comformity).getSplits());

        for (SentenceSplit s : listSentence) {
            String[] words = s.getWord().split(" ");
            for (String word : words) {
                updatePhare(s.getWord(), word);
            }
        }
        initCountException();

    }

    /**
     * An empty phraseNotCorrectList means every word is pending. Otherwise only the listed words
     * are added, or every word of a listed split: a first attempt lists whole splits.
     */
    private void updatePhare(String split, String word) {
        if (!phraseNotCorrectList.isEmpty()) {
            if (phraseNotCorrectList.contains(word) || phraseNotCorrectList.contains(split)) {
                Phrase phrase = new Phrase(isException(word), word);
                phraseCorrectList.add(phrase);
            }
        } else {
            Phrase phrase = new Phrase(isException(word), word);
            phraseCorrectList.add(phrase);
        }
    }

    /**
     * Sorts the given list in place and returns that same list, so every holder of it sees the new
     * order.
     */
    protected List<SentenceSplit> sortArrayPosition(List<SentenceSplit> listSentence) {
        Collections.sort(listSentence, new PhraseComparator());
        return listSentence;
    }


    /**
     * Without arguments it goes straight to resetting cntVEr and initButton.
     */
    protected void initActions() {
        isWord = true;
        isComplte = false;
        wordTranscription.setVisibility(View.GONE);
        VoiceService.getInstance().initRecord();
        Bundle args = getArguments();
        if (args != null) {
            isColorCutWord = args.getBoolean("isColorCutWord");
            showPhraseRus = args.getBoolean("phraseRus");
            mode = args.getInt("mode");
            comformity = args.getInt("comformity");
            groupId = args.getLong("group_id");
            valueId = args.getLong("value_id");
            numberWord = args.getInt("word_number");
            numberWordMax = args.getInt("word_number_max");
            weekNumber = args.getInt("week_number");
            idEx8 = args.getLong("no_ex_id");
            if (numberWordMax == 0) {
                wPosition.setVisibility(View.GONE);
            }
            // Every later lookup indexes into this group with word_number and comformity.
            mModels = mSentenceGroupDBService.readByServerId(groupId);

            splits = mModels.getSentenceRusList().get(numberWord).getSentenceEngList().get(comformity).getSplits();
            // Comparing phraseNotCorrectList's size with this count tells a first attempt, where
            // every split is pending, from a retry.
            maxSizeWord = splits.size();

            // A list in the arguments means a retry with only those words pending; otherwise every
            // split's text is marked pending.
            if (args.getStringArrayList("phraseNotCorrectList") != null) {
                phraseNotCorrectList = args.getStringArrayList("phraseNotCorrectList");
                clearMudCorrectList();
            } else {
                for (SentenceSplit s : splits) {
                    phraseNotCorrectList.add(s.getWord());
                }
            }

            initEndLittres(mModels.getSentenceRusList().get(numberWord).getValue());
            initCorrectList();
            initCorrectPhrase(true);

            // Whole-sentence audio plays on a first attempt or with nothing pending; a partial
            // retry plays nothing until the Russian text is tapped.
            if (phraseNotCorrectList.size() == maxSizeWord || phraseNotCorrectList.isEmpty()) {
                startFullMp3();
                isRecRun = false;
            }

            // Shows a one-based position: word_number 0 with word_number_max 5 reads "1 из 5".
            wPosition.setText((numberWord + 1) + " из " + numberWordMax);
        }

        cntVEr = 0;
        initButton();
    }

    private void initButton() {
        btnSay.setOnTouchListener(this);

        // A partial retry hides the Russian sentence unless the phraseRus argument is set.
        wToSayRu.setVisibility(showPhraseRus || phraseNotCorrectList.size() == maxSizeWord || phraseNotCorrectList.isEmpty() ? View.VISIBLE : View.GONE);
        wToSayRu.setText(mModels.getSentenceRusList().get(numberWord).getValue());
        wToSayRu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecRun) return;
                // Resetting countMp3 makes the replay of pending parts start again from the first
                // split.
                countMp3 = -1;
                startFullMp3();
            }

        });
    }

    /**
     * A partial pending list plays just those parts in order; a full or empty list plays the
     * recording of the whole variant.
     */
    private void startFullMp3() {
        if (phraseNotCorrectList != null && !phraseNotCorrectList.isEmpty() && maxSizeWord != phraseNotCorrectList.size()) {
            playWordFull();
        } else {
            playFull();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true on ACTION_DOWN keeps the touch stream on this button so ACTION_UP
        // arrives; the release only switches the mic icon back.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchVoice();
                return true;
            case MotionEvent.ACTION_UP:
                btnSay.setBackgroundResource(R.drawable.btn_mic_off);
                Log.d(SpeechWordGrammarFragment.class.getSimpleName(), "Button Say up, stop recognise");
                return false;
            default:
                return false;
        }
    }

    private void touchVoice() {
        if (isRecRun) {
            return;
        }
        checkLan();
        btnSay.setBackgroundResource(R.drawable.btn_mic);
        Log.d(SpeechWordGrammarFragment.class.getSimpleName(), "Button Say down, start recognise");
        VoiceService.getInstance().stopMedia();
        VoiceService.getInstance().startVoiceRecognitionActivity();
        isRecRun = true;
    }

    private void playFull() {

        // Plays only while numberWord is below numberWordMax, so with numberWordMax 0 the
        // whole-sentence audio never plays.
        if (numberWord >= numberWordMax) {
            return;
        }
        if (isRecRun) {
            return;
        }
        SentenceEng sen = mModels.getSentenceRusList().get(numberWord).getSentenceEngList().get(comformity);
        VoiceService.getInstance().stopMedia();
        VoiceService.getInstance().playMedia(sen.getMp3Id());
    }

    /**
     * countMp3 is advanced before use. A pending split chains the next call from its onOpen
     * callback, while a split that is not pending moves on at once. With 3 splits and only split 1
     * pending: 0 is skipped, 1 plays, its onOpen moves to 2, which is skipped, and the chain stops
     * at the last index.
     */
    private void playWordFull() {
        if (isRecRun) {
            return;
        }
        countMp3++;
        if (countMp3 >= maxSizeWord) {
            return;
        }

        SentenceSplit split = splits.get(countMp3);
        if (phraseNotCorrectList.contains(split.getWord())) {
            VoiceService.getInstance().playMedia(splits.get(countMp3).getMp3Id(), new VoiceService.OpenListener() {
                @Override
                public void onOpen() {
                    if (countMp3 < maxSizeWord - 1) {
                        playWordFull();
                    }
                }
            });
        } else {
            if (countMp3 < maxSizeWord - 1) {
                playWordFull();
            }
        }

    }

    /**
     * Before the first error the normal title shows; from then on the incorrect title replaces it.
     */
    protected void onNotCorrect() {
        isComplte = false;
        recTitle.setVisibility(cntError > 0 ? View.GONE : View.VISIBLE);
        recTitleIncorrect.setVisibility(cntError < 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCompliteCorrect() {
        isComplte = true;
        recTitleIncorrect.setVisibility(View.GONE);
        // Refreshes the variants so wordGramarMode counts those of the current sentence; other
        // mode values only mark completion.
        phraseEngList = mModels.getSentenceRusList().get(numberWord).getSentenceEngList();
        switch (mode) {
            case WORD_GRAMMAR_FRAGMENT:
                wordGramarMode();
                break;
            case CHECK_WORD:
                onClose();
                break;
        }

    }

    private void wordGramarMode() {
        // Unregistered first, so no further events reach this fragment once it navigates or posts.
        EventBus.getDefault().unregister(this);
        // More than one English variant opens the variant screen for the same sentence with
        // close_root set; a single variant posts WORD_GRAMMAR_NEXT instead.
        if (phraseEngList.size() > 1) {
            Bundle b = new Bundle();
            b.putLong("group_id", groupId);
            b.putBoolean("close_root", true);
            b.putInt("word_number", numberWord);
            b.putInt("comformity", comformity);
            b.putInt("word_number_max", numberWordMax);
            b.putLong("value_id", valueId);
            b.putString("title", title);
            mNavigationHandler.openFragment(VariantSpeechFragment.class, true, b);

        } else {
            EventBus.getDefault().post(new CorrectAnswerEvent(WORD_GRAMMAR_NEXT));
        }
    }

    /**
     * Base handling is skipped while there are no errors, the exercise is incomplete and fewer
     * than maxSizeWord exceptions are counted: 4 splits with 2 exceptions on an error-free try do
     * nothing.
     */
    protected void isExceptionContains(Phrase s) {

        if (cntError < 1 && !cntComplete && (cntException < maxSizeWord)) {
            return;
        }
        super.isExceptionContains(s);

    }

    protected String isPoint(StringBuilder s1, int pos) {
        if (isCorrect()) {
            return "";
        }
        String phrase = mModels.getSentenceRusList().get(numberWord).getSentenceEngList().get(pos).getValue();
        String phrase1 = s1.substring(0, s1.length() - 1);
        if (phrase.length() > phrase1.length()) {
            String point = phrase.substring(phrase1.length(), phrase1.length() + 1);
            if (",".equals(point) || ";".equals(point) || "-".equals(point) || ":".equals(point)) {
                // The mark joins the plain text before its trailing space, so later words keep
                // their positions in the English text.
                s1.insert(s1.length() - 1, point);
                return point;
            }
        }

        return "";
    }

    @Override
    public void onClose() {
        // An incomplete exercise finishes the activity, or does nothing without a navigation
        // handler; a complete one in CHECK_WORD mode first posts NEXT_WORD, then closes through
        // the base class.
        if (!isComplte) {
            if (mNavigationHandler != null) {
                EventBus.getDefault().unregister(this);
                mNavigationHandler.finishActivity();
            }
        } else {
            if (mode == CHECK_WORD) {
                EventBus.getDefault().post(CheckWordEvent.NEXT_WORD);
            }
            EventBus.getDefault().unregister(this);
            super.onClose();
        }
    }

}
