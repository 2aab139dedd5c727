/*
 * Runs a sentence-building exercise in which the user taps shuffled English parts in a grid to
 * rebuild the translation of a Russian sentence, in either a main word order or an alternative
 * conformity order. initActions picks the sentence and sorts both variants' parts, then setHeader
 * builds the header, footer, the paired expected parts and the two target strings, and initFooter
 * reveals the tiles after five seconds or on a footer button tap. Each tap goes through
 * itemElement, which matches it against the expected position cntCorrect, appends accepted words
 * to textAnswer and counts errors. Once textAnswer equals either target string, itElEnd clears the
 * grid, replays the whole sentence and leaves for the next screen one second later.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.PartGridAdapter;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.model.VariantSentenceComment;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.util.PhraseComparator;
import by.soldalio.translating.view.FooterWordsAndGrammar;
import by.soldalio.translating.view.HeaderWordsAndGrammar;
import by.soldalio.translating.view.ToolbarView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class TotalRecallWordsAndGrammarFragment extends TotalRecallFragment {

    protected GridViewWithHeaderAndFooter gridView;
    /**
     * Starts out empty in setHeader and is replaced by an adapter over listGenPart in
     * updateScreen, so tap handling only sees the tiles after they are revealed.
     */
    protected PartGridAdapter mAdapter;

    protected LinearLayout llHeader,llFooter;
    /**
     * The grid tiles, shuffled; they are the same SentenceComment objects as the main-side
     * comments in listGenPartCor, so hiding a part through either list hides its tile.
     */
    protected List<SentenceComment> listGenPart = new ArrayList<SentenceComment>();
    /**
     * Entry i pairs the expected main part with the expected conformity part at answer position i;
     * cntCorrect indexes into it.
     */
    protected List<VariantSentenceComment> listGenPartCor = new ArrayList<VariantSentenceComment>();


    /**
     * Parts accepted so far; the article auto-skip in isBuityfull and isComformity also adds its
     * tapped part here.
     */
    private List<SentenceSplit> selGenParts = new ArrayList<SentenceSplit>();
    /**
     * Both lists are sorted by PhraseComparator; when no conformity variant exists they hold the
     * same list object.
     */
    private List<SentenceSplit> listSentence = new ArrayList<SentenceSplit>();
    private List<SentenceSplit> listSentComfor = new ArrayList<SentenceSplit>();
    /**
     * Counts wrong taps on parts other than articles and the dash; the second such tap ends the
     * attempt through errorAnswer.
     */
    private int cntError = 0;
    /**
     * Index of the next expected position in listGenPartCor, advanced once per accepted part and
     * once more for an article that is skipped over.
     */
    private int cntCorrect = 0;
    // Match results for a tapped part: none, main variant, conformity variant
    private final static long  NOT_MATCH = 0;
    private final static long BUITYFULL = 1;
    private final  static long COMFORMITY = 2;

    /**
     * Variant being followed; it starts as main, and once set to COMFORMITY no code here sets it
     * back.
     */
    private long corVariant=BUITYFULL;

    /**
     * Accepted words, each followed by a space, in the same format as the target strings, e.g.
     * "the cat " for "the" and "cat".
     */
    private StringBuilder textAnswer = new StringBuilder("");
    private StringBuilder textModelEnEqual = new StringBuilder("");
    private StringBuilder textModelEnEqualComformity = new StringBuilder("");

    /**
     * Set by the footer button so that the countdown finishing later does not reveal the tiles a
     * second time.
     */
    protected boolean isStopTmBtn = false;

    /**
     * Both views are created only once, in setHeader, and are cast to their concrete types
     * wherever they are used.
     */
    protected View header;
    protected View footer;

    @Override
    protected void mapViews(View view) {
        gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.content);
        llHeader = (LinearLayout) view.findViewById(R.id.llHeader);
        llFooter = (LinearLayout) view.findViewById(R.id.llFooter);
    }

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);
        mToolbar.setText(R.string.writing_words_grammar_second_upper_case);

    }

    @Override
    protected void initActions() {
        // isClose is set by openNextScreen, so the exercise is not rebuilt after the fragment has
        // already moved on.
        if(isClose) return;
        typeMain = LessonContentType.EX5.name();
        super.initActions();

        mModel = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class).readByServerId(model.getValue().getGroup());
        // A saved position of 0 is treated as none. nextInt(size) yields 0 to size - 1.
        numberWord = mSettings.getLastPosition()!=0 && mModel.getSentenceRusList().size()>mSettings.getLastPosition() ? mSettings.getLastPosition() : r.nextInt(mModel.getSentenceRusList().size());
        // The chosen index and fragment number 2 are stored so the same sentence can be resumed
        // later.
        mSettings.setLastPosition(numberWord);
        mSettings.setLastFragment(2);
        List<SentenceEng> listEng = mModel.getSentenceRusList().get(numberWord).getSentenceEngList();
        // sortArrayPosition sorts the entity's own split list in place and returns that same list.
        listSentence =  sortArrayPosition(listEng.get(0).getSplits());

        // Defaults to the main parts, so without a separate conformity variant both target strings
        // are identical.
        listSentComfor = sortArrayPosition(listEng.get(0).getSplits());
        // Takes the first English variant whose conformity value is 2; this is only checked when
        // there is more than one variant.
        if (listEng.size()>1) for(SentenceEng entity : listEng) if (entity.getConformity().longValue() == COMFORMITY) {
            listSentComfor = sortArrayPosition(entity.getSplits());
            break;
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps at positions past the adapter's item count are dropped before getItem is
                // called.
                if (position >= mAdapter.getCount()) {
                    return;
                }

                itemElement(mAdapter.getItem(position));
            }

        });
        setHeader();
        initFooter();
    }

    /**
     * After the answer is complete, a tap only replays the part's audio and underlines it in the
     * header if it has a comment; returning true stops itemElement.
     */
    protected boolean itElStart(SentenceComment item) {
        if (textAnswer.toString().equalsIgnoreCase(textModelEnEqual.toString()) ||
                textAnswer.toString().equalsIgnoreCase(textModelEnEqualComformity.toString())
                ) {
            playWord(item.getSentence().getMp3Id());
            if (! "".equals(item.getSentence().getComment()))
                ((HeaderWordsAndGrammar) header).underlineWord(item);
            return true;
        }
        return false;
    }

    protected void itemElement(SentenceComment item) {
        if(itElStart(item)) return;
        // Parts already used are hidden and ignore further taps.
        if (!item.isShowPart())
            return;

        // Tapping a part that is already selected only removes it from selGenParts; textAnswer and
        // cntCorrect stay as they are.
        if (selGenParts.contains(item.getSentence())) {
            selGenParts.remove(item.getSentence());
        } else {
            long correctFlag =  isCorrectString(item.getSentence());
            if (correctFlag!=NOT_MATCH) {
                corVariant = correctFlag;
                cntCorrect++;
                playWord(item.getSentence().getMp3Id());
                item.setShowComment(true);
                item.setShowArticle(false);
                item.setShowPart(false);
                mAdapter.notifyDataSetChanged();
                selGenParts.add(item.getSentence());
                textAnswer.append(item.getWord() + " ");
                List<SentenceComment> lSt = new ArrayList<SentenceComment>();
                // The header is redrawn from whichever variant matched, so its word slots follow
                // the order the user is building.
                for (VariantSentenceComment elem : listGenPartCor ) {
                    lSt.add(correctFlag==BUITYFULL ? elem.getComment() : elem.getCommentTwo());
                }
                ((HeaderWordsAndGrammar) header).setTextAnswer(lSt, cntCorrect, (int) corVariant-1);
            } else {
                initCountError(item);
            }
        }
        itElEnd();
    }

    /**
     * Empties the grid once the answer is complete and anchors the header above the footer; the
     * cast requires llHeader to sit in a RelativeLayout.
     */
    protected void cleadAdapter () {
        listGenPart.clear();
        mAdapter.notifyDataSetChanged();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llHeader.getLayoutParams();
        lp.addRule(RelativeLayout.ABOVE, R.id.llFooter);
        llHeader.setLayoutParams(lp);
    }

    protected TextView getWordPosition() {
        return ((HeaderWordsAndGrammar) header).getWordPosition();
    }

    protected TextView getWordTime() {
        return ((HeaderWordsAndGrammar) header).getWordTime();
    }

    /**
     * Runs after every tap; it acts only when the built answer matches either target string,
     * ignoring case.
     */
    protected void itElEnd (){

        if (textAnswer.toString().equalsIgnoreCase(textModelEnEqual.toString()) ||
                textAnswer.toString().equalsIgnoreCase(textModelEnEqualComformity.toString())
                ) {
            cleadAdapter();
            mCountDownTimer.cancel();
            ((HeaderWordsAndGrammar) header).addEndSymbol();
            playFull();
            ((FooterWordsAndGrammar) footer).setComformity(correctVariant==BUITYFULL ? 0 : 1);
            // The one-second delay lets the full sentence start playing; isAdded prevents
            // navigation from a fragment that has already been detached.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded()) return;
                    VoiceService.getInstance().stopMedia();
                    if (Cache.isTransportMode()) startNextFragment();
                    else startSpeechFragment();
                }
            }, TimeUnit.SECONDS.toMillis(1));

        }
    }

    /**
     * Wrong taps on an article or the dash only play the "no" sound and are never counted.
     */
    protected void initCountError (SentenceComment item) {
        if ("-".equalsIgnoreCase(item.getWord()) ||
                "a".equalsIgnoreCase(item.getWord()) ||
                "an".equalsIgnoreCase(item.getWord()) ||
                "the".equalsIgnoreCase(item.getWord())) {
            VoiceService.getInstance().playNo(getActivity());
        } else {
            cntError++;
            // Only the first counted error plays the sound; from the second one on, each counted
            // wrong tap marks the answer and calls errorAnswer.
            if (cntError == 1) {
                VoiceService.getInstance().playNo(getActivity());
            }
            if (cntError>1) {
                isAnswer = true;
                errorAnswer();
            }
        }
    }

    protected void playWord(long idMedia) {
        VoiceService.getInstance().playMedia(idMedia);
    }

    /**
     * Plays on a background thread: it waits 700 ms, stops any part audio still playing, then
     * plays the first English variant's recording, including after a conformity answer.
     */
    private void playFull() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    Log.e(TotalRecallWordsAndGrammarFragment.class.getSimpleName(), e.getMessage(),e);
                    // Restores the interrupt flag; playback still goes ahead after an interrupted
                    // sleep.
                    Thread.currentThread().interrupt();
                }
                VoiceService.getInstance().stopMedia();
                SentenceEng entity = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0);
                VoiceService.getInstance().playMedia(entity.getMp3Id().longValue());

            }
        }).start();
    }

    @Override
    protected void initTimer() {
        wordTime = ((HeaderWordsAndGrammar) header).getWordTime();
        wordTime.setVisibility(View.VISIBLE);
        // len is the part count of the first English variant, taken before super.initTimer runs.
        len = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0).getSplits().size();
        ((HeaderWordsAndGrammar) header).getWordTime().setVisibility(View.VISIBLE);
        super.initTimer();
    }

    @Override
    public void onClick(View v) {

    }



    /**
     * Returns which variant the tapped part continues, or NOT_MATCH; cntCorrect is first clamped
     * to the last position in listGenPartCor.
     */
    private long isCorrectString(SentenceSplit split) {
        if (cntCorrect >= listGenPartCor.size()) cntCorrect = listGenPartCor.size()-1;
        SentenceSplit splitMain = listGenPartCor.get(cntCorrect).getComment().getSentence();
        SentenceSplit splitConformity = listGenPartCor.get(cntCorrect).getCommentTwo().getSentence();
        // Lets the user skip an expected article: with main "the cat" and cntCorrect 0, tapping
        // "cat" makes isBuityfull accept "the" and advance to 1; itemElement then accepts "cat",
        // advancing to 2, with textAnswer "the cat ".
        if (isAticle(splitMain) && corVariant != COMFORMITY && isBuityfull(split, listGenPartCor.get(cntCorrect + 1).getComment().getSentence()))
            return BUITYFULL;
        else if (isAticle(splitConformity) && corVariant == COMFORMITY && isComformity(split, listGenPartCor.get(cntCorrect + 1).getCommentTwo().getSentence())) {
            corVariant = COMFORMITY;
            return COMFORMITY;
        } else return isCorrectStringEnd(split, splitMain, splitConformity);
    }

    /**
     * The dash is treated like an article, both here and in initCountError.
     */
    private boolean isAticle(SentenceSplit split){
        return "-".equalsIgnoreCase(split.getWord()) ||
                "a".equalsIgnoreCase(split.getWord()) ||
                "an".equalsIgnoreCase(split.getWord()) ||
                "the".equalsIgnoreCase(split.getWord());
    }

    /**
     * On a match it reveals the article's slot in both variants, hides the article's main tile,
     * appends the article and advances cntCorrect past it; the tapped word itself is then handled
     * by itemElement.
     */
    private boolean isBuityfull(SentenceSplit split, SentenceSplit splitNext) {
        if (splitNext.getWord().equalsIgnoreCase(split.getWord())) {
            cntCorrect++;
            playWord(split.getMp3Id());
            VariantSentenceComment vrnt = listGenPartCor.get(cntCorrect - 1);
            SentenceComment com = vrnt.getComment();
            SentenceComment conf = vrnt.getCommentTwo();
            if (isAticle(split)){
                com.setShowArticle(false);
                com.setShowComment(true);
                conf.setShowArticle(false);
                conf.setShowComment(true);
            }else{
                com.setShowArticle(true);
                com.setShowComment(true);
                conf.setShowArticle(true);
                conf.setShowComment(true);
            }
            com.setShowPart(false);
            listGenPartCor.set(cntCorrect - 1, vrnt);
            mAdapter.notifyDataSetChanged();
            selGenParts.add(split);
            textAnswer.append(com.getSentence().getWord() + " ");
            return true;
        }else return false;
    }

    /**
     * Mirror of isBuityfull for the conformity order: it hides the conformity-side tile of the
     * skipped article and appends the conformity word.
     */
    private boolean isComformity(SentenceSplit split, SentenceSplit splitNext) {
        if (splitNext.getWord().equalsIgnoreCase(split.getWord())) {
            cntCorrect++;
            playWord(split.getMp3Id());
            VariantSentenceComment vrnt = listGenPartCor.get(cntCorrect - 1);
                SentenceComment conf = vrnt.getCommentTwo();
                SentenceComment com = vrnt.getComment();

            if (isAticle(split)){
                conf.setShowArticle(false);
                conf.setShowComment(true);

                com.setShowArticle(false);
                com.setShowComment(true);
            }else{
                conf.setShowArticle(true);
                conf.setShowComment(true);
                com.setShowArticle(true);
                com.setShowComment(true);
            }
            conf.setShowPart(false);
            listGenPartCor.set(cntCorrect - 1, vrnt);
            mAdapter.notifyDataSetChanged();
            selGenParts.add(split);
            textAnswer.append(conf.getSentence().getWord() + " ");
            return true;
        } else return false;
    }

    /**
     * In main mode a word passes only if textAnswer plus that word occurs inside the target
     * string; a word that fits only the conformity order switches corVariant to COMFORMITY.
     */
    private long isCorrectStringEnd(SentenceSplit split, SentenceSplit splitMain, SentenceSplit splitConformity) {

        if (corVariant == BUITYFULL) {
            // indexOf is a substring test, not a prefix test. Example: with target "i see the sea
            // ", an empty answer and the word "see", "see" is found, so it passes.
            if (splitMain.getWord().equalsIgnoreCase(split.getWord()) && textModelEnEqual.indexOf(textAnswer + splitMain.getWord())!=-1) {
                corVariant = BUITYFULL;
                return corVariant;
            } else if (splitConformity.getWord().equalsIgnoreCase(split.getWord()) && textModelEnEqualComformity.indexOf(textAnswer + splitConformity.getWord())!=-1) {
                corVariant = COMFORMITY;
                return corVariant;
            }
            else return NOT_MATCH;
        } else {
            // In conformity mode only the expected word is compared, and the built text is not
            // checked.
            if (splitConformity.getWord().equalsIgnoreCase(split.getWord())) {
                return COMFORMITY;
            }
            else return NOT_MATCH;
        }
    }

    /**
     * The 5000 ms countdown ignores ticks; the button calls onFinish directly while isStopTmBtn is
     * still false, which reveals the tiles, and the flag then makes the timer's own later finish
     * do nothing.
     */
    protected void initFooter() {
        CountDownTimer tm = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (isStopTmBtn)return;
                updateScreen();
            }
        };
        ((FooterWordsAndGrammar) footer).initBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.onFinish();
                isStopTmBtn = true;
            }
        }, false);
        tm.start();
    }

    /**
     * Skipped when the fragment is no longer attached to an activity; otherwise it shows the
     * shuffled tiles, hides the button and starts the answer timer.
     */
    protected void updateScreen() {
        if (getActivity() == null)return;
        mAdapter = new PartGridAdapter(getActivity(),listGenPart);
        gridView.setAdapter(mAdapter);
        ((FooterWordsAndGrammar) footer).hideBtn();
        startTimer();
    }

    /**
     * The footer and header are each built only once; later calls only refresh the header model.
     */
    protected void setHeader() {
        if (footer == null) {
            footer = new FooterWordsAndGrammar(getActivity(),mNavigationHandler);
            ((FooterWordsAndGrammar) footer).setModel(mModel.getSentenceRusList().get(numberWord), numberWord, 0,
                    model.getValue().getGroup(), model.getValue().getId(), getString(R.string.writing_words_grammar_second_upper_case));
            ((FooterWordsAndGrammar) footer).setWeekNumber(weekNumber);
            llFooter.removeAllViews();
            llFooter.addView(footer);
        }

        if (header == null) {
            header = new HeaderWordsAndGrammar(getActivity(), false);
            wordPosition = getWordPosition();
            llHeader.removeAllViews();
            llHeader.addView(header);
            // Example: with 3 main parts and 4 conformity parts, position 3 pairs the conformity
            // part with itself, while textModelEnEqual receives only 3 words.
            for(int i=0;i<Math.max(listSentence.size(), listSentComfor.size());i++) {
                // A variant shorter than the other pairs the other's parts with the parts past its end.
                SentenceSplit main = i < listSentence.size() ? listSentence.get(i) : listSentComfor.get(i);
                SentenceSplit comfor = i < listSentComfor.size() ? listSentComfor.get(i) : listSentence.get(i);
                if (i < listSentence.size()) textModelEnEqual.append(main.getWord()+" ");
                if (i < listSentComfor.size()) textModelEnEqualComformity.append(comfor.getWord()+" ");
                SentenceComment comment = new SentenceComment(main);
                SentenceComment commentTwo = new SentenceComment(comfor);
                VariantSentenceComment vrnt = new VariantSentenceComment(comment, commentTwo);
                listGenPartCor.add(vrnt);
                // The grid offers the main variant's parts. A conformity word can be tapped
                // only if some main part carries the same word, or it is added below.
                if (i < listSentence.size()) listGenPart.add(comment);
            }
            // A longer conformity variant also gets a tile for each of its words that no main part carries.
            listGenPart.addAll(SentenceComment.partsOnlyIn(listSentComfor, listSentence));
            long seed = System.nanoTime();
            // The nanoTime seed gives a different tile order on each build.
            Collections.shuffle(listGenPart, new Random(seed));
            // The grid starts empty, so nothing can be tapped until updateScreen swaps in
            // listGenPart.
            mAdapter = new PartGridAdapter(getActivity(), new ArrayList<SentenceComment>());
            gridView.setAdapter(mAdapter);
        }

        ((HeaderWordsAndGrammar) header).setModel(mModel.getSentenceRusList().get(numberWord));
    }

    @EventBusReceiver
    public void onEvent(CorrectAnswerEvent object) {
        // The follow-up speech screen either moves on to the next exercise or has the footer run
        // the variant fragment.
        if (object.getMode() == SpeechWordGrammarFragment.WORD_GRAMMAR_NEXT) {
            startNextFragment();
        } else {
            ((FooterWordsAndGrammar) footer).runVariantFragment(false);
        }
    }

    /**
     * Passes the sentence, group and position to the speech exercise, flagged as coming from this
     * words-and-grammar screen.
     */
    private void startSpeechFragment() {
        Bundle param = new Bundle();
        param.putBoolean("phraseRus", true);
        param.putBoolean("isColorCutWord", false);
        param.putLong("group_id", model.getValue().getGroup());
        param.putInt("word_number", numberWord);
        param.putInt("word_number_max", mModel.getSentenceRusList().size());
        param.putInt("week_number", weekNumber);
        param.putInt("mode", SpeechWordGrammarFragment.WORD_GRAMMAR_FRAGMENT);
        param.putLong("value_id", model.getValue().getId());
        // 0 if the main order was built and 1 for the conformity order.
        param.putInt("comformity", corVariant==BUITYFULL ? 0 : 1);
        param.putString("title",getString(R.string.writing_words_grammar_second_upper_case));
        mNavigationHandler.openFragment(SpeechWordGrammarFragment.class, true, param);
    }

    @Override
    protected void openNextScreen(Bundle param) {
        // Marks the fragment closed so that initActions returns early if it runs again.
        isClose = true;
        mNavigationHandler.openFragment(TotalRecallCheckWordsFragment.class, true,  param);
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too.
     */
    protected List<SentenceSplit> sortArrayPosition(List<SentenceSplit> list) {
        Collections.sort(list, new PhraseComparator());
        return list;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_words_and_grammar;
    }
}
