/*
 * Runs one listening quiz step: it plays the current word's English sentence either as a
 * synthesized cached voice or as a recorded mp3, shows three Russian answers with the correct one
 * at a random slot, and races the answer against a countdown. initActions reads the exercise state
 * from the arguments, saves progress and calls setModel, which starts the sound, fills the answers
 * and starts the timer. A right tap disables the other answers and opens the next exercise with
 * the same state. A wrong tap or a timeout shows a loss dialog, and dismissing it closes the
 * activity. The flags isAnswer, isStopTimer and isClose are shared by the timer callbacks and the
 * click handlers, and they keep late timer events from acting after the step has ended.
 */
package by.soldalio.translating.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.CacheSound;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.CacheSoundDBService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.view.ToolbarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CheckWordsSecondFragment extends ExampleFragment implements View.OnClickListener {
	/**
	 * Number of answer slots; the slot numbers held in correctVariant and selectedVariant run from
	 * 1 to this value.
	 */
	private final static int ANSWER_COUNT = 3;
    /**
     * Seconds shown on the countdown; the timer runs correctTimer seconds longer, and onTick hides
     * those extra seconds.
     */
    private static final int TIME_MAX = 4;

    /**
     * Set by an answer or a timeout; errorAnswer does nothing while it is false, and startTimer
     * clears it.
     */
    private boolean isAnswer = false;
	private int correctVariant = 1;
	private int selectedVariant = 0;

	private Random mRandom = new Random();
	/**
	 * Extra seconds added to the timer; setModel sets 1 for the mp3 branch and 2 for the
	 * synthesized voice, and its final value also decides whether setModel starts the timer
	 * itself.
	 */
	private int correctTimer = 1;
	private CacheSoundDBService cacSoundDBService = DaoServiceFactory.getInstance().getService(CacheSoundDBService.class);
	/**
	 * Once set, onFinish and finishTimer ignore the timer ending, so a timer cancelled by an
	 * answer cannot also report a timeout.
	 */
	protected boolean isStopTimer = false;

	@Override
	public void initToolbar(ToolbarView toolbar) {
		super.initToolbar(toolbar);
		mToolbar.setText(R.string.speech_perception_second_upper_case);
	}

	private TextView mWordTextView;
	private TextView wordTime;
	private TextView wordPosition;
	private TextView cntFirst;
	private TextView cntSecond;
	private TextView cntThith;
	@Override
	protected void mapViews(View rootView) {
		wordTime = (TextView) rootView.findViewById(R.id.wordTime);
		wordPosition = (TextView) rootView.findViewById(R.id.wordPosition);
		mWordTextView = (TextView) rootView.findViewById(R.id.txtContainer);
		cntFirst = (TextView) rootView.findViewById(R.id.txtAnswerFirst);
		cntSecond = (TextView) rootView.findViewById(R.id.txtAnswerSecond);
		cntThith = (TextView) rootView.findViewById(R.id.txtAnswerThird);
	}

	@Override
	protected void initActions() {
		if(isClose){
			return;
		}
		
		if(mWordTextView == null){
			getActivity().onBackPressed();
		}

		mWordTextView.setVisibility(View.GONE);
		/*
		 * get values from argument
		 */
		Bundle args = getArguments();
		if (args != null) {
			SentenceGroupDBService sDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);

			valueId = args.getLong("value_id");
			numberWord = args.getInt("word_number");
			weekNumber = args.getInt("week_number");
			int pos = args.getInt("correctVariant");
			groupId = args.getLong("group_id");
			lessonId = args.getLong("lesson_id");

			mModel = sDBService.readByServerId(groupId);
			numberWordMax = mModel.getSentenceRusList().size();
			
            // One-based position, e.g. numberWord 0 in a group of 12 sentences shows "1 из 12".
            String postisionTxt = String.valueOf(numberWord + 1) + " из " + numberWordMax;
            wordPosition.setText(postisionTxt);

			// initStatus loads the stored status first, so saveProgress writes it back unchanged
			// together with the current word number.
			initStatus();
			saveProgress();

			// the correct answer must not stay in the same place as in the previous exercise
			do {
				correctVariant = mRandom.nextInt(ANSWER_COUNT) + 1;
			} while (pos == correctVariant);

			setModel();
		}
        /*
         * register listeners
         */
        cntFirst.setOnClickListener(this);
        cntSecond.setOnClickListener(this);
        cntThith.setOnClickListener(this);

        super.initActions();
	}

    private void startTimer(){
		// The voice can be saved after the answer was given and this screen has gone.
		if (getActivity() == null) {
			return;
		}

		// Cancels any running timer and builds a fresh one each time, so only one countdown is
		// live; the length is read from correctTimer when the Runnable runs.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isAnswer = false;
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				initTimer();
				mCountDownTimer.start();
			}
		});
    }

    protected void stopTimer(){
        // Set before cancelling, so onFinish returns early even if the timer has already fired.
        isStopTimer = true;
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}
	
	private void errorAnswer(){
        if(!isAnswer){
            return;
        }

        stopTimer();

        // Dismissing the loss dialog ends the whole activity, not just this step.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
				if (mNavigationHandler != null) {
					mNavigationHandler.finishActivity();
				}
            }
        };

        // The dialog gets the Russian word, its first English sentence and that sentence's mp3 id.
        String word = mModel.getSentenceRusList().get(numberWord).getValue();
        SentenceEng sentenceEng = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0);
        String eng = sentenceEng.getValue();
        long sound_id = sentenceEng.getMp3Id();
        DialogUtil.showLoseInfoDialog(getActivity(),
                getString(R.string.speech_perception_incorrect), listener,
                word, eng, sound_id);
	}

	private CountDownTimer mCountDownTimer;

    private void initTimer(){
        wordTime.setVisibility(View.VISIBLE);

		// The total length is (correctTimer + TIME_MAX) seconds with a tick every second, e.g. 1 +
		// 4 gives 5000 ms.
		mCountDownTimer = new CountDownTimer((((correctTimer + TIME_MAX)*1000)), 1000) {

			public void onTick(long currentTime) {
                // The cast applies to currentTime before the division. Values above TIME_MAX are
                // skipped so the added seconds stay hidden, and a single digit is padded, e.g.
                // 3000 ms left shows "осталось 03 сек".
                int secondUntilFinished = (int) currentTime/1000;
                if (secondUntilFinished > TIME_MAX) {
                    return;
                }
				String timeTxt = "осталось "
                        + (secondUntilFinished > 9 ? secondUntilFinished : "0" + secondUntilFinished) + " сек";
				wordTime.setText(timeTxt);
			}

			public void onFinish() {
                if(isStopTimer){
                    return;
                }
				finishTimer();
			}
		};
    }

    private void finishTimer(){
		if(getActivity() == null || isStopTimer || isClose){
			return;
		}
		
        // A timeout counts as a wrong answer: zeroStar saves the COMPLETE status, which
        // getStarCount turns into zero stars, and isAnswer is set so errorAnswer shows the loss
        // dialog.
        wordTime.setText("Время вышло");
        isAnswer = true;
        wordTime.setVisibility(View.GONE);
        zeroStar();
		errorAnswer();
		numberWord --;
    }

	private void setModel() {
		// numberWord must index a sentence in the group; the first English sentence is the one
		// spoken, and the Russian value is the correct answer.
		SentenceRus sentRus = mModel.getSentenceRusList().get(numberWord);

		playBackSound();

		String rWord = sentRus.getValue();
		SentenceEng sentEng = sentRus.getSentenceEngList().get(0);

        correctTimer = 1;
		Random rand = new Random();
		// cifra 0 - play synthesized (cached) voice
		// cifra 1 - play recorded mp3
		int cifra = rand.nextInt(2);
        if(cifra == 0){
            // Reuses a synthesized file cached for this group, topic and word; otherwise the file
            // is synthesized first, then played and timed from the save callback.
            CacheSound cache = cacSoundDBService.getItem(mModel.getServerId(), mModel.getTopicId(), numberWord);
            if(cache == null){
				VoiceService.getInstance().saveCacheSound(sentEng.getValue(), mModel.getServerId(), mModel.getTopicId(), numberWord,
						new VoiceService.SaveListener() {
							@Override
							public void onSave(String path) {
								playWord(path);
								startTimer();
							}
							@Override
							public void onError() {
								correctTimer = TIME_MAX;
							}
						});
			}else{
				playWord(cache.getPath());
                startTimer();
			}
            // Left at 2 so the check at the end of this method does not start a second timer; in
            // this branch the timer is started only next to playWord.
            correctTimer = 2;
        }else{
            // false keeps the sound already playing from being stopped before the mp3 starts.
            playWord(sentEng.getMp3Id(), false);
            correctTimer = 1;
        }


		List<String> rWordList = new ArrayList<>();
		rWordList.add(rWord);
		/*
		 * collect distinct answer variants
		 */
		while (rWordList.size() < ANSWER_COUNT) {
			int rNumb = mRandom.nextInt(numberWordMax);
			SentenceRus rWordRand = mModel.getSentenceRusList().get(rNumb);
			String rWordR = rWordRand.getValue();
			if (!rWordList.contains(rWordR)) {
				rWordList.add(rWordR);
			}
		}
		String answ1 = rWordList.get(1);
		String answ2 = rWordList.get(2);

		// The correct word goes to slot correctVariant and the two distractors fill the other
		// slots in order, e.g. correctVariant 2 gives answ1, rWord, answ2; any other value falls
		// back to slot 1.
		switch (correctVariant) {
            case 1:
                cntFirst.setText(rWord);
                cntSecond.setText(answ1);
                cntThith.setText(answ2);
                break;
            case 2:
                cntFirst.setText(answ1);
                cntSecond.setText(rWord);
                cntThith.setText(answ2);
                break;
            case 3:
                cntFirst.setText(answ1);
                cntSecond.setText(answ2);
                cntThith.setText(rWord);
                break;
            default:
				correctVariant = 1;
				cntFirst.setText(rWord);
				cntSecond.setText(answ1);
				cntThith.setText(answ2);
        }
        // Only the mp3 branch leaves correctTimer at 1, so in that branch the timer starts here,
        // right after the recorded sound begins.
        if(correctTimer == 1){
            startTimer();
        }
	}

    protected void chkCorAnswer(int viewId) {
        // Set first so errorAnswer goes ahead when the slot is wrong.
        isAnswer = true;
        if (selectedVariant == correctVariant) {
            // No timer exists yet while the voice is still being synthesized, or after that failed.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            
            // The two other slots stop taking clicks, so a second tap cannot run another check
            // while the next screen opens.
            switch (viewId) {
            case R.id.txtAnswerFirst:
                cntSecond.setClickable(false);
                cntThith.setClickable(false);
                break;
            case R.id.txtAnswerSecond:
                cntFirst.setClickable(false);
                cntThith.setClickable(false);
                break;
            case R.id.txtAnswerThird:
                cntSecond.setClickable(false);
                cntFirst.setClickable(false);
                break;
            default:
                break;
            }
            
            startNextFragment();
        } else {
            errorAnswer();
        }
    }

	private void zeroStar() {
		// Ends the exercise with COMPLETE, which counts as zero stars, and saves it with the
		// current word number.
		status = ExerciseValue.Status.COMPLETE;
		saveProgress();
	}

	@Override
	public void onClick(View v) {
		// Maps each answer view to its slot number, 1 to 3, before checking; other ids are
		// ignored.
		switch (v.getId()) {
		case R.id.txtAnswerFirst:
			selectedVariant = 1;
			chkCorAnswer(R.id.txtAnswerFirst);
			break;
		case R.id.txtAnswerSecond:
			selectedVariant = 2;
			chkCorAnswer(R.id.txtAnswerSecond);
			break;
		case R.id.txtAnswerThird:
			selectedVariant = 3;
			chkCorAnswer(R.id.txtAnswerThird);
			break;
		default:
			break;
		}
	}

    private void startNextFragment() {
        // isClose and stopTimer keep any pending timer callback from showing a loss dialog after
        // leaving; the event bus registration and the media are released here too.
        isClose = true;
		stopTimer();
        wordTime.setVisibility(View.GONE);
        EventBus.getDefault().unregister(this);

		VoiceService.getInstance().stopMedia();

		// The next exercise gets the same group, word, week, lesson and exercise ids, plus the
		// slot used here.
		Bundle args = new Bundle();
		args.putInt("week_number", weekNumber);
		args.putLong("group_id", groupId);
		args.putInt("word_number", numberWord);
		args.putLong("value_id", valueId);
		args.putLong("lesson_id", lessonId);
		args.putInt("correctVariant", correctVariant);
		mNavigationHandler.openRootFragment(WordsAndGrammarSecondSixFragment.class, args);
    }
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_check_words;
    }
    
}
