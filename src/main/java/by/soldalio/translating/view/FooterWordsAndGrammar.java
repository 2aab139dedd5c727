/*
 * Footer under a words-and-grammar exercise, with a next button and a title row that opens
 * VariantSpeechFragment. setModel stores the navigation values and lists the Russian phrase,
 * followed by each English sentence, in phraseVariant. initBtn then shows the bar and wires the
 * next button. Through runVariantFragment it shows the title row only when isTr holds and there
 * are at least two English sentences. A tap on the row packs the stored values into a Bundle for
 * the navigation handler.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.fragment.BaseFragment;
import by.soldalio.translating.fragment.VariantSpeechFragment;

import java.util.ArrayList;
import java.util.List;

public class FooterWordsAndGrammar extends LinearLayout {
    private ImageView btnNext;
    private LinearLayout llTitle;
    private LinearLayout llMain;

    private ArrayList<String> phraseVariant = new ArrayList<String>();
    private int comformity = 0;

    private BaseFragment.NavigationHandler mNavigationHandler;

    protected long valueId;
    protected long groupId;

    private int weekNumber;
    private String title;
    private int numberWord;
    private int numberWordMax;

    public FooterWordsAndGrammar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mapView();
    }

    public FooterWordsAndGrammar(Context context) {
        super(context);
        mapView();
    }

    public FooterWordsAndGrammar(final Context context, final BaseFragment.NavigationHandler navigationHandler) {
        super(context);
        // Only this constructor sets the handler that the title row's click uses.
        mNavigationHandler = navigationHandler;
        mapView();
    }

    public void mapView() {
        // attachToRoot is true, so the inflated views become children of this layout and the
        // lookups below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.footer_words_and_grammar, this, true);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        llTitle = (LinearLayout) findViewById(R.id.llTitle);
        llMain = (LinearLayout) findViewById(R.id.llMain);
        initView();
    }

    private void initView(){
        // Both rows start INVISIBLE, keeping their space, until initBtn or runVariantFragment
        // changes them.
        llMain.setVisibility(View.INVISIBLE);
        llTitle.setVisibility(View.INVISIBLE);
    }

    public void setWeekNumber(int weekNumber) {
        this.weekNumber = weekNumber;
    }

    public void setModel(SentenceRus modelR, int numberWord, int numberWordMax, long groupId, long valueId, String title) {
        this.numberWord = numberWord;
        this.numberWordMax = numberWordMax;
        this.groupId = groupId;
        this.valueId = valueId;
        this.title = title;
        List<SentenceEng> model = modelR.getSentenceEngList();
        // Cleared so that a repeated setModel call does not keep variants from the previous
        // sentence.
        if (!phraseVariant.isEmpty()) phraseVariant.clear();
        phraseVariant.add(modelR.getValue());
        for (SentenceEng s : model) {
            phraseVariant.add(s.getValue());
        }
    }

    public void initBtn(OnClickListener onClickListener, boolean isTr) {
        runVariantFragment(isTr);
        llMain.setVisibility(View.VISIBLE);
        btnNext.setOnClickListener(onClickListener);
    }

    public void hideBtn() {
        // GONE frees the bar's space, and dropping the listener stops the hidden button from
        // reacting.
        llMain.setVisibility(View.GONE);
        btnNext.setOnClickListener(null);
    }

    public void setComformity(int comformity) {
        // Only stored here; it is sent as comformity when the title row opens the fragment.
        this.comformity = comformity;
    }

    public void runVariantFragment(boolean isTr) {
        // Needs the Russian phrase plus two or more English sentences: one Russian and two English
        // give size 3 and show the row, while one English sentence gives size 2 and hides it.
        if (phraseVariant.size() > 2 && isTr) {
            llTitle.setVisibility(View.VISIBLE);
            llTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fields are read at tap time, so a later setModel or setWeekNumber call
                    // changes what is sent.
                    Bundle bundle = new Bundle();
                    bundle.putLong("group_id", groupId);
                    bundle.putBoolean("close_root", false);
                    bundle.putInt("word_number", numberWord);
                    bundle.putInt("word_number_max", numberWordMax);
                    bundle.putInt("comformity", comformity);
                    bundle.putLong("value_id", valueId);
                    bundle.putInt("week_number", weekNumber);
                    bundle.putString("title", title);
                    mNavigationHandler.openFragment(VariantSpeechFragment.class, true, bundle);
                }
            });
        } else {
            llTitle.setVisibility(View.INVISIBLE);
            llTitle.setOnClickListener(null);
        }
    }

}
