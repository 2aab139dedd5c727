/*
 * Runs an audio-only round of the review. It loads the sentence group of the current lesson model
 * and picks a sentence, resumed or random. Its English is played either as a cached sound file,
 * created from the text through VoiceService when missing, or as the recorded mp3. The learner
 * then picks its Russian text among it and two other sentences, against a timer. openNextScreen
 * marks the instance closed so its setup and delayed playback stop.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.CacheSound;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.CacheSoundDBService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;

import java.util.Random;

public class TotalRecallCheckWordsSecondFragment extends TotalRecallFragment {

    private CacheSoundDBService cachSoundDBService = DaoServiceFactory.getInstance().getService(CacheSoundDBService.class);

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_check_words;
    }

    @Override
    protected void initActions() {
        // typeMain is assigned before super.initActions so the base setup runs with it set.
        if (isClose) return;
        typeMain = LessonContentType.EX6.name();
        super.initActions();
        wordPosition.setVisibility(View.GONE);
        SentenceGroupDBService mSentenceGroupDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);

        // If the group lookup throws, the error is logged and the screen goes back instead of
        // showing a question.
        try {
            mModel = mSentenceGroupDBService.readByServerId(model.getValue().getGroup());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            getActivity().onBackPressed();
            return;
        }
        // The number of Russian sentences bounds the distractor picks and the delayed playback.
        numberWordMax = mModel.getSentenceRusList().size();
        setModel();

        containerOne.setOnClickListener(this);
        containerTwo.setOnClickListener(this);
        containerThree.setOnClickListener(this);

    }


    /**
     * Plays the first variant's mp3 after a 700 ms pause on a new thread; an interrupted sleep
     * restores the interrupt flag and still plays. Nothing plays once numberWord reaches
     * numberWordMax.
     */
    private void playWordFull() {
        if (isClose) return;
        Thread tr = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(700);
                } catch (Exception e) {
                    Log.e(TotalRecallCheckWordsSecondFragment.class.getSimpleName(), e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
                if (numberWord >= numberWordMax) {
                    return;
                }
                SentenceEng sen = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0);
                VoiceService.getInstance().playMedia(sen.getMp3Id());
            }
        });

        tr.start();

    }

    protected void playWord(String patch) {
        VoiceService.getInstance().playMedia(patch, null);
    }

    protected void playPartIndian(String text) {
        VoiceService.getInstance().playSpeakIndian(text);
    }

    private void setModel() {
        // Same resume rule as the word check.
        numberWord = (mSettings.getLastPosition() != 0 && mModel.getSentenceRusList().size() > mSettings.getLastPosition()) ?
                mSettings.getLastPosition() : r.nextInt(mModel.getSentenceRusList().size());
        // Saves the chosen index so a later setup can resume it.
        mSettings.setLastPosition(numberWord);
        SentenceRus rus = mModel.getSentenceRusList().get(numberWord);
        SentenceEng sentenceEng = rus.getSentenceEngList().get(0);

        Random rand = new Random();
        // Picks one of two audio sources with equal odds: 0 uses the sound made from the English
        // text, 1 the recorded mp3.
        int number = rand.nextInt(2);
        if (number == 0) {
            // Cached sound is keyed by the group's server id, its topic id and the sentence index.
            CacheSound pathSound = cachSoundDBService.getItem(mModel.getServerId(), mModel.getTopicId(), numberWord);
            if (pathSound == null) {
                // With no cached file, VoiceService makes and saves one from the English text; on
                // success it is played and the timer starts.
                VoiceService.getInstance().saveCacheSound(sentenceEng.getValue(), mModel.getServerId(), mModel.getTopicId(), numberWord, new VoiceService.SaveListener() {
                    @Override
                    public void onSave(String patch) {
                        playWord(patch);
                        startTimer();
                    }

                    @Override
                    public void onError() {
                        len = len + 2;
                        // Without the audio the answer is still timed.
                        startTimer();
                    }
                });
            } else {
                String pathTrue = pathSound.getPath();
                playWord(pathTrue);
                startTimer();
            }
            // The speech branch adds 2 to len however the sound is found; a failed save adds 2
            // more.
            len = len + 2;
        } else {
            playWordFull();
        }
        // The written text is hidden, so the question is answered from sound only.
        mWordTextView.setVisibility(View.GONE);
        mSettings.setLastFragment(3);
        // The correct answer is the Russian sentence, placed in a random one of ANSWER_COUNT
        // slots.
        correctString = rus.getValue();
        correctVariant = mRandom.nextInt(ANSWER_COUNT);

        // A distractor that lands on the current sentence moves on to the next sentence.
        SentenceRus w2 = mModel.getSentenceRusList().get(distractorIndex(numberWord, numberWordMax));
        String helpVar = w2.getValue();
        SentenceRus w3 = mModel.getSentenceRusList().get(distractorIndex(numberWord, numberWordMax));
        String helpVar2 = w3.getValue();
        initText(helpVar, helpVar2);
        // Once len exceeds 4, the timer is started only from the speech paths above.
        if (len <= 4) {
            startTimer();
        }

    }

    @Override
    protected void openNextScreen(Bundle b) {
        // Marking the instance closed first makes its initActions and playWordFull return early
        // afterwards.
        isClose = true;
        mNavigationHandler.openFragment(TotalRecallWordsAndGrammarFragment.class, true, b);
    }

}
