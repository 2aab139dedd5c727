/*
 * Runs a timed variant of the word-and-grammar exercise on top of WordAndGrammarBaseFragment.
 * After the header and footer are built, the grid stays empty for five seconds, or until the
 * footer button is pressed, and then the shuffled parts appear and a per-sentence countdown
 * starts. Taps go through the base class's itemClick. A second non-article mistake, or the
 * countdown running out, records the status and shows a lose dialog whose dismissal asks the
 * navigation handler to finish the activity. A completed sentence goes straight to
 * startSpeechFragment instead of waiting for a footer button.
 */
package by.soldalio.translating.fragment;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.PartGridAdapter;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.view.FooterWordsAndGrammar;
import by.soldalio.translating.view.HeaderWordsAndGrammar;
import by.soldalio.translating.view.ToolbarView;

import java.util.ArrayList;

public class WordAndFrammarSecond extends WordAndGrammarBaseFragment {
	/**
	 * Seconds allowed per word of the sentence; initTimer turns it into the countdown length.
	 */
	protected static final float TIME_MAX = 1.5f;
	protected CountDownTimer mCountDownTimer;
	/**
	 * Set when the answer has failed, by a second real mistake or a time-out; errorAnswer does
	 * nothing unless it is true, and startTimer clears it.
	 */
	protected boolean isAnswer = false;
	/**
	 * Stops the per-sentence countdown: tick cancels the timer when it sees the flag, and fin
	 * ignores a finish once it is set.
	 */
	protected boolean isStopTimer = false;
	/**
	 * Set by the footer button, so the five-second intro timer's own finish does nothing after the
	 * button has already shown the parts.
	 */
	protected boolean isStopTimerBtn = false;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_words_and_grammar;
	}

	@Override
	public void initToolbar(ToolbarView toolbar) {
		super.initToolbar(toolbar);
		mToolbar.setText(R.string.writing_words_grammar_second_upper_case);
	}

	@Override
	protected void initActions() {
		super.initActions();
		// When the group has no sentences, the base class has already asked the activity to
		// finish, so no listener, header or footer is built.
		if (numberWordMax == 0) return;
		initListener();

	}

	protected void initListener() {

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				itemClick(position);
			}
		});

		setHeader(getString(R.string.writing_words_grammar_second_upper_case));

		initFooter();
	}

	@Override
	protected void noMath() {
		// Article tokens never count as mistakes and only call playNo. Other wrong words are
		// counted in contEr: the first calls playNo, and the second and any later one end the
		// exercise as lost.
		if ("-".equalsIgnoreCase(part.getWord()) || "a".equalsIgnoreCase(part.getWord())
				|| "an".equalsIgnoreCase(part.getWord()) || "the".equalsIgnoreCase(part.getWord())) {
			playNo();
		} else {
			contEr++;
			if (contEr == 1) {
				playNo();
			}
			if (contEr > 1) {
				isAnswer = true;
				zeroStar();
				errorAnswer();
			}
		}
	}

	@Override
	protected HeaderWordsAndGrammar initHeader() {
		return new HeaderWordsAndGrammar(getActivity(), false);
	}

	protected void initFooter() {
		// Intro delay of five seconds whose ticks are ignored; when it ends with neither stop flag
		// set, updateScreen reveals the parts.
		CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (isStopTimer || isStopTimerBtn) {
					return;
				}
				updateScreen();
			}
		};

		((FooterWordsAndGrammar) footer).initBtn(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// onFinish runs before the flag is set, so this click reveals the parts itself;
				// the flag then makes the timer's real finish, and any further click, return
				// early.
				countDownTimer.onFinish();
				isStopTimerBtn = true;
			}
		}, false);
		countDownTimer.start();
	}

	protected void updateScreen() {
		// A finish arriving after the fragment has left its activity does nothing.
		if (getActivity() == null) {
			return;
		}
		// The grid was built empty by initAdapter; only now does it get the shuffled parts, and
		// the answer countdown starts with it.
		mAdapter = new PartGridAdapter(getActivity(), generalParts);
		gridview.setAdapter(mAdapter);

		((FooterWordsAndGrammar) footer).hideBtn();
		startTimer();
	}

	@Override
	protected void initAdapter() {
		// Starts with an empty grid so the parts stay hidden until updateScreen; the footer is
		// attached now so its button can skip the wait.
		mAdapter = new PartGridAdapter(getActivity(), new ArrayList<SentenceComment>());
		gridview.setAdapter(mAdapter);

		addFooter();
	}

	@Override
	protected void endItCl() {
		// Unlike the base version, this neither plays the sentence nor waits for a footer button:
		// startSpeechFragment is called as soon as the answer equals either model text.
		if (txtAnswer.toString().equalsIgnoreCase(txtModelEnEqual.toString())
				|| txtAnswer.toString().equalsIgnoreCase(txtModelEnEqualComformity.toString())) {
			cleadAdapter();
			stopTimer();

			((HeaderWordsAndGrammar) header).addEndSymbol();
			((FooterWordsAndGrammar) footer).setComformity(correctVariant == BUITYFULL ? 0 : 1);

			startSpeechFragment();
		}
	}

	private void startTimer() {
		isAnswer = false;
		initTimer();
		isStopTimer = false;
		mCountDownTimer.cancel();
		mCountDownTimer.start();
	}

	private void initTimer() {
		getWordTime().setVisibility(View.VISIBLE);
		int sizeWords = mModelGroup.getSentenceRusList().get(numberWord).getSentenceEngList().get(0).getSplits().size();
		((HeaderWordsAndGrammar) header).getWordTime().setVisibility(View.VISIBLE);
		// Length is the word count times TIME_MAX, truncated to whole seconds, plus one second: 5
		// words give (int) 7.5 = 7, so 7000 + 1000 = 8000 ms.
		mCountDownTimer = new CountDownTimer((int) (sizeWords * TIME_MAX) * 1000 + 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				tick(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				fin();
			}
		};
	}

	private void tick(long millisUntilFinished) {
		try {
			// A stop requested elsewhere takes effect on the next tick by cancelling the timer.
			if (isStopTimer) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				return;
			}
			// The cast applies to millisUntilFinished before dividing: 7999 ms gives 7, shown with
			// a leading zero as 07, while 12000 gives 12.
			int leftSec = (int) millisUntilFinished / 1000;
			getWordTime().setText(
					"осталось " + (leftSec > 9 ? leftSec : ("0" + leftSec)) + " сек");
			((HeaderWordsAndGrammar) header).getWordTime().setText(
					"осталось " + (leftSec > 9 ? leftSec : ("0" + leftSec)) + " сек");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}

	private void fin() {
		// A finish after the fragment has left its activity, after a stop, or after closing
		// changes nothing.
		if (getActivity() == null || isStopTimer || isClose) {
			return;
		}

		isStopTimer = true;
		getWordTime().setText("Время вышло");
		((HeaderWordsAndGrammar) header).getWordTime().setText("Время вышло");
		// isAnswer must be set before errorAnswer, which otherwise returns without showing the
		// dialog.
		isAnswer = true;
		getWordTime().setVisibility(View.GONE);
		zeroStar();
		errorAnswer();

		--numberWord;
	}

	private void errorAnswer() {
		if (!isAnswer) {
			return;
		}

		// errorAnswer is reached only after updateScreen has created mCountDownTimer, because
		// before that the grid has no parts to tap.
		mCountDownTimer.cancel();

		// However the lose dialog is dismissed, the info dialog is cancelled and the activity is
		// finished when a navigation handler is set.
		DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DialogUtil.cancelInfoDialog();

				if (mNavigationHandler != null) {
					mNavigationHandler.finishActivity();
				}
			}
		};

		DialogUtil.showLoseInfoDialog(getActivity(), getString(R.string.variant_incorrect), onDismiss);
	}

	@EventBusReceiver
	public void onEvent(CorrectAnswerEvent event) {
		if (isClose) {
			return;
		}
		// WORD_GRAMMAR_NEXT goes to startNextFragment, which is empty here; any other mode asks
		// the footer to run its variant fragment.
		if (event.getMode() == SpeechWordGrammarFragment.WORD_GRAMMAR_NEXT) {
			startNextFragment();
		} else {
			((FooterWordsAndGrammar) footer).runVariantFragment(false);
		}
	}

	protected void startNextFragment() {
	}

	@Override
	public void onEvent(CloseClickEvent event) {
		refreshProgress();
	}

	protected void zeroStar() {
		// A lost answer records the status as COMPLETE and saves it at once.
		status = ExerciseValue.Status.COMPLETE;
		saveProgress();
	}

	@Override
	protected void threeStar() {
		// A COMPLETE status set by zeroStar is never raised to THREE_STARS, but progress is saved
		// either way.
		if (!status.equals(ExerciseValue.Status.COMPLETE)) {
			status = ExerciseValue.Status.THREE_STARS;
		}

		saveProgress();
	}
}
