/*
 * Runs a listening variant of the timed three-choice screen for EX6 content. The base class picks
 * the lesson item, whose group id loads a sentence group, and setModel chooses one Russian
 * sentence in it, reusing a saved position when it is valid. The sentence's first English
 * translation goes into a random one of three answer views, next to two translations picked
 * through distractorIndex. Its audio is played from the sound cache, or generated and cached
 * first, before the countdown starts. A correct tap opens the check-words screen; a wrong tap or a
 * timeout goes to the inherited errorAnswer dialog.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.CacheSound;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.CacheSoundDBService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;

public class TotalRecallSpeechPerceptionFragment extends TotalRecallFragment {


    /**
     * Hidden after setup but still wired to go straight on to the check-words screen.
     */
    private ImageView btnNext;
    /**
     * Answer views of this layout; they take the role the base class gives containerOne to
     * containerThree.
     */
    protected TextView totalOne;
    protected TextView totalTwo;
    protected TextView totalThree;

    /**
     * Fetched when the fragment is constructed; looks up cached audio by group, topic and sentence
     * position.
     */
    private CacheSoundDBService cacheSoundDBService = DaoServiceFactory.getInstance().getService(CacheSoundDBService.class);

    @Override
    protected void mapViews(View rootView) {
        // Answers live in totalOne to totalThree, so the base container views are not looked up
        // here.
        btnNext = (ImageView) rootView.findViewById(R.id.btnNext);
        totalOne = (TextView) rootView.findViewById(R.id.containerOne);
        totalTwo = (TextView) rootView.findViewById(R.id.containerTwo);
        totalThree = (TextView) rootView.findViewById(R.id.containerThree);
        wordPosition = (TextView) rootView.findViewById(R.id.wordPosition);
        wordTime = (TextView) rootView.findViewById(R.id.wordTime);
    }

    @Override
    protected void initActions() {
        // typeMain must be set before super.initActions, which uses it to read the week's content.
        typeMain = LessonContentType.EX6.name();
        super.initActions();
        wordPosition.setVisibility(View.GONE);
        // model is set only inside super.initActions, so the group is loaded after that call.
        mModel = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class).readByServerId(model.getValue().getGroup());
        setModel();
        btnNext.setOnClickListener(this);
        btnNext.setVisibility(View.GONE);
        totalOne.setOnClickListener(this);
        totalTwo.setOnClickListener(this);
        totalThree.setOnClickListener(this);
    }

    private void setModel() {
        // A stored position is reused only if it is nonzero and inside the list; with 5 sentences,
        // a stored 7 or 0 gives a random 0 to 4.
        numberWord = mSettings.getLastPosition() != 0 && mModel.getSentenceRusList().size() > mSettings.getLastPosition() ? mSettings.getLastPosition() : r.nextInt(mModel.getSentenceRusList().size());
        int numberWordMax = mModel.getSentenceRusList().size();
        // Records this screen as fragment 3, together with the chosen position, for a later
        // resume.
        mSettings.setLastFragment(3);
        mSettings.setLastPosition(numberWord);
        SentenceEng sentenceEng = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0);
        correctString = Html.fromHtml(sentenceEng.getValue()).toString();
        // nextInt(3) + 1 gives slot 1, 2 or 3.
        correctVariant = mRandom.nextInt(ANSWER_COUNT) + ANSWER_COUNT_MIN;
        // If a draw hits the answer's index, the next index is used instead.
        String oneStr = mModel.getSentenceRusList().get(distractorIndex(numberWord, numberWordMax)).getSentenceEngList().get(0).getValue();
        String twoStr = mModel.getSentenceRusList().get(distractorIndex(numberWord, numberWordMax)).getSentenceEngList().get(0).getValue();
        String one = Html.fromHtml(oneStr).toString();
        String two = Html.fromHtml(twoStr).toString();
        // Each case puts the correct text in the slot that matches correctVariant, so the slot
        // numbers set in onClick compare directly.
        switch (correctVariant) {
            case 1:
                correctVariant = ANSWER_COUNT_MIN;
                totalOne.setText(correctString);
                totalTwo.setText(one);
                totalThree.setText(two);
                break;
            case 2:
                totalOne.setText(one);
                totalTwo.setText(correctString);
                totalThree.setText(two);
                break;
            case 3:
                totalOne.setText(one);
                totalTwo.setText(two);
                totalThree.setText(correctString);
                break;
        }
        // Cached audio is looked up by the group's server id, its topic id and the sentence
        // position.
        CacheSound cacheSound = cacheSoundDBService.getItem(mModel.getServerId(), mModel.getTopicId(), numberWord);
        // In both branches the countdown starts only after the audio is available, so the time
        // limit counts from playback; when the audio cannot be made it starts at once.
        if (cacheSound == null) {
            VoiceService.getInstance().saveCacheSound(sentenceEng.getValue(), mModel.getServerId(), mModel.getTopicId(), numberWord, new VoiceService.SaveListener() {
                @Override
                public void onSave(String path) {
                    playWord(path);
                    startTimer();
                }

                @Override
                public void onError() {
                    // Without the audio the answer is still timed.
                    startTimer();
                }
            });
        } else {
            playWord(cacheSound.getPath());
            startTimer();
        }
    }

    protected void playWord(String path) {
        // playBackSound is called before playback of the sentence audio at path starts.
        VoiceService.getInstance().playBackSound(getActivity());
        VoiceService.getInstance().playMedia(path, null);
    }

    @Override
    protected void checkCorrectAnswer(int id) {
        isAnswer = true;
        if (selectedVariant == correctVariant) {
            mCountDownTimer.cancel();
            switch (id) {
                case R.id.containerOne:
                    totalTwo.setClickable(false);
                    totalThree.setClickable(false);
                    break;
                case R.id.containerTwo:
                    totalOne.setClickable(false);
                    totalThree.setClickable(false);
                    break;
                case R.id.containerThree:
                    totalTwo.setClickable(false);
                    totalOne.setClickable(false);
                    break;
            }
            startCheckWordsFragment();
        } else {
            errorAnswer();
        }
    }

    private void startCheckWordsFragment() {
        // Clears progress first; the isClose guard then keeps a second call from opening the
        // screen again.
        mSettings.clear();
        if (isClose)
            return;
        isClose = true;
        wordTime.setVisibility(View.GONE);
        VoiceService.getInstance().stopMedia();
        Bundle args = new Bundle();
        args.putInt("week_number", weekNumber);
        mNavigationHandler.openFragment(TotalRecallCheckWordsSecondFragment.class, true, args);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // btnNext skips the answer check and goes straight to the next screen.
            case R.id.btnNext:
                startCheckWordsFragment();
                break;
            case R.id.containerOne:
                selectedVariant = 1;
                checkCorrectAnswer(R.id.containerOne);
                break;
            case R.id.containerTwo:
                selectedVariant = 2;
                checkCorrectAnswer(R.id.containerTwo);
                break;
            case R.id.containerThree:
                selectedVariant = 3;
                checkCorrectAnswer(R.id.containerThree);
                break;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_speech_perception;
    }

    /**
     * Left empty because this class navigates through startCheckWordsFragment instead.
     */
    @Override
    protected void startNextFragment() {
        //do nothing
    }
}
