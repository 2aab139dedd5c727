/*
 * Drives one sentence of the word-and-grammar exercise. The sentence group is loaded from the
 * arguments, its English parts are sorted into a main ordering and an optional conformity
 * ordering, and shuffled tiles are shown in a grid. Each tap goes through itemClick, which checks
 * the tile against position contCor of generalPartsCorrect and adds matched words to txtAnswer;
 * correctVariant records which ordering is being followed and switches to the conformity one when
 * only that one matches. When txtAnswer equals either model text the sentence is finished, and
 * subclasses fill in the timer, speech and next-screen hooks left empty here. setHeader builds the
 * header, footer and tiles, and it relies on initActions having already filled both orderings.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.PartGridAdapter;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.model.VariantSentenceComment;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.util.PhraseComparator;
import by.soldalio.translating.util.WordGrammarUtil;
import by.soldalio.translating.view.FooterWordsAndGrammar;
import by.soldalio.translating.view.HeaderWordsAndGrammar;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class WordAndGrammarBaseFragment extends ExampleFragment {
	/**
	 * Match results of isCorrectString and values of correctVariant; correctVariant - 1 also
	 * indexes the English variants, so BUITYFULL picks the first and COMFORMITY the second.
	 */
	protected static final long NOT_MATCH = 0;
	protected static final long BUITYFULL = 1;
	protected static final long COMFORMITY = 2;
	protected GridViewWithHeaderAndFooter gridview;
	protected View header;
	protected View footer;
	/**
	 * Tiles shown in the grid, in shuffled order.
	 */
	protected List<SentenceComment> generalParts = new ArrayList<SentenceComment>();
	/**
	 * One entry per position of the expected answer, pairing the main part with the conformity
	 * part at that position, or with null where the conformity ordering is shorter.
	 */
	protected List<VariantSentenceComment> generalPartsCorrect = new ArrayList<VariantSentenceComment>();
	/**
	 * Tile tapped most recently; set by isItCorrec and read by isCorrectString, initEnd and noMath
	 * during the same click.
	 */
	protected SentenceComment part;
	protected List<SentenceSplit> selGeneralParts = new ArrayList<SentenceSplit>();
	protected List<SentenceSplit> sentences = new ArrayList<SentenceSplit>();
	protected List<SentenceSplit> sentencesComformity = new ArrayList<SentenceSplit>();
	/**
	 * Wrong-tap counter, read by noMath in WordAndFrammarSecond.
	 */
	protected int contEr = 0;
	/**
	 * Index of the next expected position in generalPartsCorrect.
	 */
	protected int contCor = 0;
	protected PartGridAdapter mAdapter;
	protected long correctVariant = BUITYFULL;
	protected long idMp3 = 0;
	/**
	 * Matched words, each followed by a space, so that it can be compared with the two model texts
	 * that setHeader builds the same way.
	 */
	protected StringBuilder txtAnswer = new StringBuilder("");
	protected StringBuilder txtModelEnEqual = new StringBuilder("");
	protected StringBuilder txtModelEnEqualComformity = new StringBuilder("");
	protected SentenceGroupDBService mSentenceGroupDBService;
	protected SentenceGroup mModelGroup;
	protected LinearLayout llHeader;
	protected LinearLayout llFooter;
	protected String textModelRus = "";
	protected String textModelEn = "";
	protected WordGrammarUtil wordGrammarUtil = WordGrammarUtil.getInstance();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only contCor and correctVariant are handed to the WordGrammarUtil singleton before the
		// bundle is saved; nothing in this class reads them back.
		wordGrammarUtil.setContCor(contCor);
		wordGrammarUtil.setCorrectVariant(correctVariant);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutResourceId() {
		return 0;
	}

	@Override
	protected void mapViews(View v) {
		gridview = (GridViewWithHeaderAndFooter) v.findViewById(R.id.content);
		llHeader = (LinearLayout) v.findViewById(R.id.llHeader);
		llFooter = (LinearLayout) v.findViewById(R.id.llFooter);
	}

	@Override
	protected void initActions() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			groupId = bundle.getLong("group_id");
			valueId = bundle.getLong("value_id");
			weekNumber = bundle.getInt("week_number");
			numberWord = bundle.getInt("word_number");
			lessonId = bundle.getLong("lesson_id");

			mSentenceGroupDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);
			mModelGroup = mSentenceGroupDBService.readByServerId(groupId);

			numberWordMax = mModelGroup.getSentenceRusList().size();

			// A group with no sentences has nothing to show: the screen closes, and the subclasses
			// stop after this call too.
			if (numberWordMax == 0) {
				getActivity().finish();
				return;
			}

			// Only the first English variant seeds both orderings; initComfort may then replace
			// the conformity one.
			List<SentenceEng> sentenceEngArray = mModelGroup.getSentenceRusList().get(numberWord).getSentenceEngList();
			SentenceEng sentenceEng = sentenceEngArray.get(0);
			// sortArrayPosition sorts the list it is given in place with PhraseComparator and
			// returns that same list.
			sentences = sortArrayPosition(sentenceEng.getSplits());
			sentencesComformity = sortArrayPosition(sentenceEng.getSplits());
			initComfort(sentenceEngArray);

			idMp3 = sentenceEng.getMp3Id();

			initStatus();
			// The status set by initStatus is saved as soon as the sentence is loaded.
			saveProgress();
		}
	}

	private void initComfort(List<SentenceEng> sentenceEngArray) {
		// With a single English variant the conformity ordering keeps the first variant's parts;
		// otherwise the first variant whose conformity value is COMFORMITY replaces it.
		if (sentenceEngArray.size() > 1) {
			for (SentenceEng sentenceEng : sentenceEngArray) {
				if (sentenceEng.getConformity().longValue() == COMFORMITY) {
					sentencesComformity = sortArrayPosition(sentenceEng.getSplits());
					break;
				}
			}
		}
		// Lesson content is looked up whatever the number of variants.
		mLessonContent8 = DaoServiceFactory.getInstance().getService(LessonContentDBService.class)
				.getLessonContentEx8(weekNumber, lessonId);
	}

	protected void endLoad() {
	}

	protected List<SentenceSplit> sortArrayPosition(List<SentenceSplit> sentences) {
		Collections.sort(sentences, new PhraseComparator());
		return sentences;
	}

	private boolean isItCorrec(int position) {
		// part is assigned here, before the completion check, so the later steps of the same click
		// see the tapped tile.
		part = mAdapter.getItem(position);
		// Once the answer is complete, a tap only plays the tile's word and, when its comment is
		// non-empty, underlines it in the header; itemClick then stops.
		if (txtAnswer.toString().equalsIgnoreCase(txtModelEnEqual.toString())
				|| txtAnswer.toString().equalsIgnoreCase(txtModelEnEqualComformity.toString())) {
			playWord(part.getSentence());
			if (!"".equalsIgnoreCase(part.getSentence().getComment())) {
				((HeaderWordsAndGrammar) header).underlineWord(part);
			}
			return true;
		} else {
			return false;
		}
	}

	protected void itemClick(int position) {
		// Positions at or past the adapter's count are ignored before getItem is called.
		if (position >= mAdapter.getCount()) {
			return;
		}

		if (isItCorrec(position)) {
			return;
		}

		// A tile already used, with showPart false, can't be picked again.
		if (!part.isShowPart()) {
			return;
		}

		// Tapping a split that is already selected only removes it from the selection; txtAnswer
		// and contCor stay as they are.
		if (selGeneralParts.contains(part.getSentence())) {
			selGeneralParts.remove(part.getSentence());
		} else {

			// For an article filled in by correctBuity or correctComfort, the match has already
			// moved contCor and extended txtAnswer, and the steps below then add the tapped word
			// itself. With expected "the cat" and contCor 0, a tap on "cat" appends "the " there
			// and "cat " here, leaving contCor at 2.
			long correctPos = isCorrectString(part.getSentence());
			if (correctPos != NOT_MATCH) {
				correctVariant = correctPos;
				contCor++;
				playWord(part.getSentence().getMp3Id());
				part.setShowComment(true);
				part.setShowArticle(false);
				part.setShowPart(false);
				mAdapter.notifyDataSetChanged();
				selGeneralParts.add(part.getSentence());
				txtAnswer.append(part.getWord() + " ");

				List<SentenceComment> sentenceCommentsEng = new ArrayList<SentenceComment>();
				for (VariantSentenceComment variantSentenceComment : generalPartsCorrect) {
					// The header gets the comments of the ordering that matched, together with
					// contCor and the zero-based variant index.
					sentenceCommentsEng.add(correctPos == BUITYFULL ? variantSentenceComment.getComment() : variantSentenceComment
							.getCommentTwo());
				}

				((HeaderWordsAndGrammar) header).setTextAnswer(sentenceCommentsEng, contCor, (int) correctVariant - 1);
				updListEng();

			} else {
				noMath();
			}
		}
		// Runs after every tap that gets past the guards, including a deselection or a mistake, so
		// the completion check is never skipped.
		endItCl();
	}

	private void updListEng() {
		try {
			// Keeps textModelEn and idMp3 in step with the variant now being followed; a failed
			// lookup is logged and the previous values stay.
			SentenceEng sentenceEng = mModelGroup.getSentenceRusList().get(numberWord).getSentenceEngList()
					.get((int) correctVariant - 1);
			textModelEn = sentenceEng.getValue();
			idMp3 = sentenceEng.getMp3Id();
		} catch (Exception e) {
			Log.e(WordAndGrammarBaseFragment.class.getSimpleName(), e.getMessage(), e);
		}
	}

	protected void noMath() {
	}

	protected void endItCl() {
		// The sentence counts as complete when the whole answer equals either model text, ignoring
		// case.
		if (txtAnswer.toString().equalsIgnoreCase(txtModelEnEqual.toString())
				|| txtAnswer.toString().equalsIgnoreCase(txtModelEnEqualComformity.toString())) {
			cleadAdapter();
			stopTimer();

			((HeaderWordsAndGrammar) header).addEndSymbol();
			// Playback is delayed on a background thread, and the footer button added below leads
			// to startSpeechFragment.
			playFull();
			addFooter();
			((FooterWordsAndGrammar) footer).setComformity(correctVariant == BUITYFULL ? 0 : 1);

			((FooterWordsAndGrammar) footer).initBtn(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startSpeechFragment();
				}
			}, true);
		}
	}

	protected void startSpeechFragment() {
	}

	protected void stopTimer() {
	}

	protected void cleadAdapter() {
		// The parts list is cleared and the adapter refreshed, and then the header is anchored
		// above the footer in the RelativeLayout.
		generalParts.clear();
		mAdapter.notifyDataSetChanged();

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llHeader.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.llFooter);
		llHeader.setLayoutParams(layoutParams);
	}

	protected HeaderWordsAndGrammar initHeader() {
		return new HeaderWordsAndGrammar(getActivity(), true);
	}

	protected TextView getWordPosition() {
		return ((HeaderWordsAndGrammar) header).getWordPosition();
	}

	protected TextView getWordTime() {
		return ((HeaderWordsAndGrammar) header).getWordTime();
	}

	protected void addFooter() {
		llFooter.removeAllViews();
		llFooter.addView(footer);
	}

	protected void setHeader(String modeName) {
		// Footer and header are each created only once; later calls only reset the header's model
		// at the end.
		if (footer == null) {
			footer = new FooterWordsAndGrammar(getActivity(), mNavigationHandler);
			((FooterWordsAndGrammar) footer).setModel(mModelGroup.getSentenceRusList().get(numberWord), numberWord,
					numberWordMax, groupId, valueId, modeName);
			((FooterWordsAndGrammar) footer).setWeekNumber(weekNumber);
		}
		if (header == null) {
			header = initHeader();
			// Shows a one-based position: numberWord 0 in a group of 10 sentences gives "1 из 10".
			getWordPosition().setText(String.valueOf(numberWord + 1) + " из " + numberWordMax);
			getWordTime().setVisibility(View.GONE);
			llHeader.removeAllViews();
			llHeader.addView(header);

			SentenceRus rus = mModelGroup.getSentenceRusList().get(numberWord);
			textModelRus = rus.getValue();
			List<SentenceEng> sentenceEngArray = rus.getSentenceEngList();
			SentenceEng sentenceEng = sentenceEngArray.get(0);
			textModelEn = sentenceEng.getValue();

			// Walks the longer of the two orderings so that both model texts and
			// generalPartsCorrect cover every position, while only main parts become tiles here.
			// With 3 main and 4 conformity parts, generalPartsCorrect gets 4 entries and
			// txtModelEnEqual gets 3 words.
			for (int i = 0; i < Math.max(sentences.size(), sentencesComformity.size()); i++) {
				// A longer conformity sequence is paired with its own parts past the main one's end.
				SentenceSplit sentence = i < sentences.size() ? sentences.get(i) : sentencesComformity.get(i);
				if (i < sentences.size()) {
					txtModelEnEqual.append(sentence.getWord() + " ");
				}
				if (i < sentencesComformity.size()) {
					txtModelEnEqualComformity.append(sentencesComformity.get(i).getWord() + " ");
				}
				SentenceComment sentenceComment = new SentenceComment(sentence);
				SentenceComment sentenceCommentComf = null;
				if (i < sentencesComformity.size()) {
					sentenceCommentComf = new SentenceComment(sentencesComformity.get(i));
				}

				VariantSentenceComment variantSentenceComment = new VariantSentenceComment(sentenceComment, sentenceCommentComf);
				generalPartsCorrect.add(variantSentenceComment);
				if (i < sentences.size()) {
					generalParts.add(sentenceComment);
				}
			}
			// A longer conformity sequence also gets a tile for each of its words that no main part carries.
			generalParts.addAll(SentenceComment.partsOnlyIn(sentencesComformity, sentences));

			// The tile order differs on each build because the seed comes from the clock.
			long seed = System.nanoTime();
			Collections.shuffle(generalParts, new Random(seed));

			// initAdapter runs only when the header is first built, once generalParts is complete.
			initAdapter();
		}

		((HeaderWordsAndGrammar) header).setModel(mModelGroup.getSentenceRusList().get(numberWord));
	}

	protected void initAdapter() {
		// The base grid gets the shuffled parts at once; WordAndFrammarSecond overrides this to
		// start empty.
		mAdapter = new PartGridAdapter(getActivity(), generalParts);
		gridview.setAdapter(mAdapter);
	}

	protected void playFull() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The 700 ms pause runs off the main thread; an interrupt is logged and the
					// flag restored, and playback is skipped only if the fragment has closed in
					// the meantime.
					Thread.sleep(700);
				} catch (InterruptedException e) {
					Log.e(WordAndGrammarBaseFragment.class.getSimpleName(), e.getMessage(), e);
					Thread.currentThread().interrupt();
				}

				if (isClose) {
					return;
				}

				startPlayFull();
			}
		}).start();
	}

	protected void playFullPause() {
		startPlayFull();
		runPause(2000L);
	}

	protected void startPlayFull() {
		// The bound check guards numberWord, which fin in WordAndFrammarSecond steps back; the
		// audio played is the one for the variant at correctVariant - 1.
		if (numberWord < mModelGroup.getSentenceRusList().size()) {
			SentenceEng sentenceEng = mModelGroup.getSentenceRusList().get(numberWord).getSentenceEngList()
					.get((int) correctVariant - 1);

			VoiceService.getInstance().playMedia(sentenceEng.getMp3Id());
		}
	}

	private boolean isArticl(SentenceSplit rp) {
		// The four tokens treated as articles, compared without regard to case.
		return "-".equalsIgnoreCase(rp.getWord()) || "a".equalsIgnoreCase(rp.getWord())
				|| "an".equalsIgnoreCase(rp.getWord()) || "the".equalsIgnoreCase(rp.getWord());
	}

	private boolean correctBuity(SentenceSplit rp) {
		VariantSentenceComment variantSentenceComment = null;
		// Called only when the expected main part at contCor is an article, so a tap on the word
		// after it counts for both. contCor then moves past the article, which is marked shown in
		// both orderings, has its tile hidden and has its word appended to txtAnswer.
		if (generalPartsCorrect.get(contCor + 1).getComment().getSentence().getWord().equalsIgnoreCase(rp.getWord())) {
			contCor++;
			playWord(rp.getMp3Id());
			variantSentenceComment = generalPartsCorrect.get(contCor - 1);
			SentenceComment sentenceComment = variantSentenceComment.getComment();
			SentenceComment sentenceCommentComf = variantSentenceComment.getCommentTwo();

			if (sentenceCommentComf == null) {
				return false;
			}

			// The article's tile is hidden only when indexOf finds it among generalParts.
			if (generalParts.indexOf(sentenceComment) == -1) {
				return false;
			}
			if (isArticl(rp)) {
				sentenceComment.setShowArticle(false);
				sentenceComment.setShowComment(true);// артикль
				sentenceCommentComf.setShowArticle(false);
				sentenceCommentComf.setShowComment(true);// артикль
			} else {
				sentenceComment.setShowArticle(true);
				sentenceComment.setShowComment(true);
				sentenceCommentComf.setShowArticle(true);
				sentenceCommentComf.setShowComment(true);
			}
			sentenceComment.setShowPart(false);

			generalPartsCorrect.set(contCor - 1, variantSentenceComment);
			mAdapter.notifyDataSetChanged();

			selGeneralParts.add(rp);
			txtAnswer.append(sentenceComment.getSentence().getWord() + " ");
			return true;
		}
		return false;
	}

	private boolean correctComfort(SentenceSplit rp) {
		VariantSentenceComment variantSentenceComment = null;
		// Same look-ahead for the conformity ordering, which may end before the main one.
		if (generalPartsCorrect.get(contCor + 1).getCommentTwo() != null
				&& generalPartsCorrect.get(contCor + 1).getCommentTwo().getSentence().getWord().equalsIgnoreCase(rp.getWord())) {
			// As in correctBuity, contCor moves past the article, and the article's word is taken
			// from the conformity ordering.
			contCor++;
			playWord(rp.getMp3Id());
			variantSentenceComment = generalPartsCorrect.get(contCor - 1);
			SentenceComment sentenceCommentComf = variantSentenceComment.getCommentTwo();
			SentenceComment sentenceComment = variantSentenceComment.getComment();
			if (isArticl(rp)) {
				sentenceCommentComf.setShowArticle(false);
				sentenceCommentComf.setShowComment(true);// артикль
				sentenceComment.setShowArticle(false);
				sentenceComment.setShowComment(true);// артикль
			} else {
				sentenceCommentComf.setShowArticle(true);
				sentenceCommentComf.setShowComment(true);
				sentenceComment.setShowArticle(true);
				sentenceComment.setShowComment(true);
			}
			// The grid shows the main ordering's parts: the article's tile there is the one hidden.
			for (SentenceComment shown : generalParts) {
				if (shown.isShowPart() && shown.getWord().equalsIgnoreCase(sentenceCommentComf.getWord())) {
					shown.setShowPart(false);
					break;
				}
			}

			generalPartsCorrect.set(contCor - 1, variantSentenceComment);
			mAdapter.notifyDataSetChanged();
			selGeneralParts.add(rp);
			txtAnswer.append(sentenceCommentComf.getSentence().getWord() + " ");
			return true;
		}

		return false;
	}

	/**
	 * Reads part, so it must be called after isItCorrec has set it for the same tap.
	 */
	protected long isCorrectString(SentenceSplit rp) {
		VariantSentenceComment variantSentenceComment = null;
		// Past the last position, contCor is held at the final index: with 4 entries, a value of 4
		// becomes 3.
		if (contCor >= generalPartsCorrect.size()) {
			contCor = generalPartsCorrect.size() - 1;
		}

		variantSentenceComment = generalPartsCorrect.get(contCor);

		// Past the end of a shorter conformity ordering only the main one is left to compare with.
		if (variantSentenceComment.getCommentTwo() == null) {
			return variantSentenceComment.getComment().getWord().equalsIgnoreCase(rp.getWord()) ? BUITYFULL : NOT_MATCH;
		}

		SentenceSplit sentence = generalPartsCorrect.get(contCor).getComment().getSentence();
		SentenceSplit sentenceComformity = generalPartsCorrect.get(contCor).getCommentTwo().getSentence();

		// The article shortcut is tried only in the ordering currently being followed; every other
		// case falls through to initEnd.
		if (correctVariant != COMFORMITY) {
			if (isArticl(sentence)) {
				if (correctBuity(rp)) {
					return BUITYFULL;
				}
			}
		} else {
			if (isArticl(sentenceComformity)) {
				if (correctComfort(rp)) {
					correctVariant = COMFORMITY;
					return COMFORMITY;
				}
			}
		}

		return initEnd(sentence, sentenceComformity);
	}

	private long initEnd(SentenceSplit sentence, SentenceSplit sentenceComformity) {
		if (correctVariant == BUITYFULL) {
			// A tap matches the main ordering when the tapped word equals the expected word and
			// the answer extended by it appears anywhere in the main model text, ignoring case.
			// For example, txtAnswer "he " plus "is" is found in "he is here ".
			String txtAnswerTmp = txtAnswer + sentence.getWord();

			if (sentence.getWord().equalsIgnoreCase(part.getWord())) {
				if (txtModelEnEqual.toString().toLowerCase().indexOf(txtAnswerTmp.toLowerCase()) != -1) {
					correctVariant = BUITYFULL;
					return correctVariant;
				}
			}
			// Otherwise the conformity word at this position is tried in the same way, and a match
			// switches correctVariant to COMFORMITY.
			txtAnswerTmp = txtAnswer + sentenceComformity.getWord();
			if (sentenceComformity.getWord().equalsIgnoreCase(part.getWord())) {
				if (txtModelEnEqualComformity.toString().toLowerCase().indexOf(txtAnswerTmp.toLowerCase()) != -1) {
					correctVariant = COMFORMITY;
					return correctVariant;
				}
			}
		} else {
			// Once the conformity ordering is followed, only its word at this position is
			// compared, and there is no switch back to the main ordering.
			if (sentenceComformity.getWord().equalsIgnoreCase(part.getWord())) {
				return COMFORMITY;
			}
		}

		return NOT_MATCH;
	}
}
