/*
 * Runs a pronunciation check for one vocabulary word. It reads the mode and word position from the
 * arguments, loads the word from the week's vocabulary group, splits its English text into words
 * and fills phraseCorrectList with the words to be checked. Holding the mic button starts voice
 * recognition through VoiceService; isRecRun then blocks word playback and a second start. The
 * overridden callbacks update the view after a wrong or a complete correct answer. On success a
 * CorrectAnswerEvent carrying the mode is posted, and the mode decides whether the screen closes
 * and posts NEXT_WORD or opens VariantSpeechFragment.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import by.soldalio.translating.R;
import by.soldalio.translating.event.CheckWordEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.model.Phrase;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.view.CustomFontTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SpeechWordFragment extends SpeechBaseFragment implements View.OnTouchListener {
    /**
     * Values of the "mode" argument: modes 0 to 3 and CLOSE_FRAGMENT close this screen and post
     * NEXT_WORD, WORD_GRAMMAR_FRAGMENT opens VariantSpeechFragment, and CHECK_WORD posts NEXT_WORD
     * before closing.
     */
    public static final int CLOSE_FRAGMENT = 100;
    public static final int WORD_GRAMMAR_FRAGMENT = 101;
    public static final int CHECK_WORD = 104;
    public static final int BUTTON_RECOGNISE_ALL = 0;
    public static final int BUTTON_RECOGNISE_THIRD = 1;
    public static final int BUTTON_RECOGNISE_SECOND = 2;
    public static final int BUTTON_RECOGNISE_FIRST = 3;
    private int mode;

    /**
     * Holds the word's English text; initActions fills it, and wordGramarMode passes it on under
     * "word".
     */
    private ArrayList<String> phraseList = new ArrayList<>();
    protected long groupId;

    @Override
    protected void initWordSay() {
        wToSay.setOnSelectionViewListener(new CustomFontTextView.OnSelectionListener() {
            @Override
            public void onClickChanged(int itemId) {
                // Ignores taps with a negative item id and taps made while recognition runs;
                // otherwise it plays the word's audio.
                if (itemId < 0 || isRecRun) {
                    return;
                }
                VoiceService.getInstance().playMedia(mModel.getMediaId().longValue());
                wToSay.clearFocus();
            }
        });
        initActionMode();
    }

    /**
     * Splits each phrase on single spaces and passes every piece to updPhr, e.g. "go home" gives
     * "go" and "home"; initCountException runs after all words are added.
     */
    private void initCorrectList() {
        for (String phrase : phraseList) {
            String[] strings = phrase.split(" ");
            for (String word : strings) {
                updPhr(word);
            }
        }
        initCountException();
    }

    private void updPhr(String word) {
        // Reset on every call; initCorrectList then recounts it over the whole list.
        cntException = 0;
        // With a non-empty phraseNotCorrectList, only words equal to an entry are added, once per
        // equal entry; e.g. the list ["home"] with "go home" adds only "home".
        if (!phraseNotCorrectList.isEmpty()) {
            for (String pNCL : phraseNotCorrectList) {
                if (pNCL.equals(word)) {
                    Phrase phr = new Phrase(isException(word), word);
                    cntException += phr.getException() ? +1 : 0;
                    phraseCorrectList.add(phr);
                }
            }
        } else {
            Phrase phr = new Phrase(isException(word), word);
            cntException += phr.getException() ? +1 : 0;
            phraseCorrectList.add(phr);
        }
    }

    @Override
    protected void initActions() {
        isComplte = false;
        isWord = false;
        wordTranscription.setVisibility(View.VISIBLE);
        cntVEr = 0;
        VoiceService.getInstance().initRecord();
        Bundle args = getArguments();
        boolean showTranscription = true;
        if (args != null) {
            mode = args.getInt("mode");
            // A non-zero "canCorrect" counts one error up front and shows the underlined title;
            // the span ends at 28, so the string must have at least 28 characters or setSpan
            // throws.
            if (args.getInt("canCorrect") != 0) {
                cntError++;
                cntVEr++;
                SpannableString content = new SpannableString(getString(R.string.speech_perception_correct));
                content.setSpan(new UnderlineSpan(), 0, 28, 0);
                recTitle.setText(content);
            }
            maxTry = MAX_TRY_OTHER;
            isColorCutWord = args.getBoolean("isColorCutWord");
            boolean isPLusRuss = args.getBoolean("phraseRus");
            showTranscription = args.getBoolean("isShowTrans");
            weekNumber = args.getInt("week_number");
            groupId = args.getLong("group_id");
            numberWord = args.getInt("word_number");
            int numberWordMax = args.getInt("word_number_max");
            valueId = args.getLong("value_id");
            idEx8 = args.getLong("no_ex_id");
            // phraseNotCorrectList is replaced only when the argument is present.
            if (args.getStringArrayList("phraseNotCorrectList") != null) {
                phraseNotCorrectList = args.getStringArrayList("phraseNotCorrectList");
                clearMudCorrectList();
            }
            // Loads the group by week and group id, then takes the word at index numberWord.
            mModel = DaoServiceFactory.getInstance().getService(VocabWordGroupDBService.class)
                    .readByServerId(weekNumber, groupId).getVocabWords().get(numberWord);
            // phraseList must hold the English word before initCorrectList splits it.
            phraseList.add(getCorrectEngWord());
            initEndLittres(getCorrectRusWord());
            initCorrectList();
            initCorrectPhrase(true);
            wPosition.setText(String.valueOf(numberWord + 1) + " из " + numberWordMax);

            // The Russian text is shown and the word is played only when phraseRus is set and the
            // whole phrase is being practised: either every word is listed, e.g. "go home" with
            // two entries, or the list is empty.
            if (isPLusRuss && (phraseList.get(0).split(" ").length == phraseNotCorrectList.size() || phraseNotCorrectList.isEmpty())) {
                wToSayRu.setVisibility(View.VISIBLE);
                wToSayRu.setText(Html.fromHtml(mModel.getRussian()).toString());
                playWord();
            }

        }
        wordTranscription.setText(mModel.getTranscription());
        wordTranscription.setVisibility(showTranscription ? View.VISIBLE : View.GONE);
        btnSay.setOnTouchListener(this);

        wToSay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playWord();
            }
        });
        wToSayRu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playWord();
            }
        });
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for ACTION_DOWN keeps the view receiving the gesture, including
            // ACTION_UP, which only swaps the icon back.
            case MotionEvent.ACTION_DOWN: {
                touchSound();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                btnSay.setBackgroundResource(R.drawable.btn_mic_off);
                Log.d(SpeechWordFragment.class.getSimpleName(), "Button Say up, stop recognise");
                return false;
            }
        }
        return false;
    }

    private void touchSound() {
        // Does nothing while recognition already runs; otherwise playback stops before recognition
        // starts, and isRecRun is set afterwards.
        if (isRecRun)
            return;
        checkLan();
        Log.d(SpeechWordFragment.class.getSimpleName(), "Button Say down, start recognise");
        btnSay.setBackgroundResource(R.drawable.btn_mic);
        VoiceService.getInstance().stopMedia();
        VoiceService.getInstance().startVoiceRecognitionActivity();
        isRecRun = true;
    }

    /**
     * Playback is skipped while recognition runs.
     */
    private void playWord() {
        if (isRecRun) {
            return;
        }
        VoiceService.getInstance().playMedia(mModel.getMediaId().longValue());
    }

    @Override
    protected void onNotCorrect() {
        isComplte = false;
        // Before any error the transcription and normal title stay visible; once cntError is above
        // 0 they hide and the incorrect title shows.
        wordTranscription.setVisibility(cntError > 0 ? View.GONE : View.VISIBLE);
        recTitle.setVisibility(cntError > 0 ? View.GONE : View.VISIBLE);
        recTitleIncorrect.setVisibility(cntError < 1 ? View.GONE : View.VISIBLE);
    }


    @Override
    protected void onCompliteCorrect() {
        isComplte = true;
        recTitleIncorrect.setVisibility(View.GONE);
        wordTranscription.setVisibility(View.GONE);

        // The event is posted before the mode branch, so it is sent for every mode, including
        // values the switch does not list.
        EventBus.getDefault().post(new CorrectAnswerEvent(mode));

        switch (mode) {
            case BUTTON_RECOGNISE_ALL:
            case BUTTON_RECOGNISE_THIRD:
            case BUTTON_RECOGNISE_SECOND:
            case BUTTON_RECOGNISE_FIRST:
            case CLOSE_FRAGMENT: {
                mNavigationHandler.closeFragment(this);
                EventBus.getDefault().post(CheckWordEvent.NEXT_WORD);
                EventBus.getDefault().unregister(this);
                break;
            }
            case WORD_GRAMMAR_FRAGMENT: {
                wordGramarMode();
                break;
            }
            case CHECK_WORD: {
                EventBus.getDefault().post(CheckWordEvent.NEXT_WORD);
                EventBus.getDefault().unregister(this);
                mNavigationHandler.closeFragment(this);
                break;
            }
        }
    }


    /**
     * Unregisters from the bus, then passes the phrase list, value id, week and title to
     * VariantSpeechFragment.
     */
    private void wordGramarMode() {
        EventBus.getDefault().unregister(this);
        Bundle args = new Bundle();
        args.putStringArrayList("word", phraseList);
        args.putLong("value_id", valueId);
        args.putInt("week_number", weekNumber);
        args.putString("title", title);
        mNavigationHandler.openFragment(VariantSpeechFragment.class, false, args);
    }
}
