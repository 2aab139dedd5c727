/*
 * Shows one Russian sentence with the English translation the caller chose (index comformity), and
 * lists the others as rows that play their audio when tapped. Arguments arrive under the KEY_ and
 * TAG_ keys, and the sentence is read from the group by word_number. OK either posts
 * CorrectAnswerEvent(WORD_GRAMMAR_NEXT), which TranslationOnTheFlyFragment handles by moving on,
 * or closes this fragment. With close_root set, the event is also posted when the view is
 * destroyed, unless OK already posted it.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.event.CorrectAnswerEvent;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VariantSpeechFragment extends BaseCorrectVariantFragment implements View.OnClickListener {
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_WORD_NUMBER = "word_number";
    public static final String KEY_WORD_NUMBER_MAX = "word_number_max";
    public static final String TAG_WORD = "word";
    /**
     * Index of the chosen translation in getSentenceEngList; TranslationOnTheFlyFragment passes
     * its correctNumber under this key.
     */
    public static final String TAG_COMFORMITY = "comformity";
    public static final String TAG_CLOSE_ROOT = "close_root";
    private TextView word;
    protected long groupId;
    private TextView wordSpeech;
    private LinearLayout mListVariant;
    private ImageView buttonOk;
    private TextView wordPosition;
    private boolean isCloseRoot = false;
    protected int comformity = 0;
    private List<SentenceEng> phraseEngList = new ArrayList<>();

    @Override
    protected void mapViews(View view) {
        word = (TextView) view.findViewById(R.id.word);
        wordSpeech = (TextView) view.findViewById(R.id.wordSpeech);
        mListVariant = (LinearLayout) view.findViewById(R.id.listVariant);
        buttonOk = (ImageView) view.findViewById(R.id.buttonOk);
        wordPosition = (TextView) view.findViewById(R.id.wordPosition);
    }

    @Override
    protected void initActions() {
        buttonOk.setOnClickListener(this);
        wordSpeech.setOnClickListener(this);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getLong(KEY_GROUP_ID);
            // When true, OK or else destroying the view posts CorrectAnswerEvent(102), once, which
            // moves the calling screen to its next sentence.
            isCloseRoot = bundle.getBoolean(TAG_CLOSE_ROOT);
            int wordNumber = bundle.getInt(KEY_WORD_NUMBER);
            int wordMax = bundle.getInt(KEY_WORD_NUMBER_MAX);
            weekNumber = bundle.getInt("week_number");
            valueId = bundle.getLong("value_id");
            comformity = bundle.getInt(TAG_COMFORMITY);
            // One-based; hidden when word_number_max is 0, which is also what a missing key gives.
            wordPosition.setText(String.valueOf(wordNumber + 1) + " из "
                    + wordMax);
            if (wordMax == 0) {
               wordPosition.setVisibility(View.GONE);
            }

            // word_number must be a valid index in the group's sentence list.
            SentenceRus sentenceRus = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class)
                    .readByServerId(groupId).getSentenceRusList().get(wordNumber);
            word.setText(sentenceRus.getValue());

            phraseEngList = sentenceRus.getSentenceEngList();
            // comformity must be a valid translation index.
            wordSpeech.setText(phraseEngList.get(comformity).getValue());
            List<SentenceEng> list = new ArrayList<>();
            // Every translation except the chosen one becomes a row.
            for (int i = 0; i < phraseEngList.size(); i++) {
                if(i != comformity)
                    list.add(phraseEngList.get(i));
            }

            initVariants(list);

        }
        touchScreen();
    }

    private void initVariants(List<SentenceEng> listPhrases) {
        for (final SentenceEng phrases : listPhrases) {
            // Each row keeps its own SentenceEng, so a tap plays that translation's audio.
            View item = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_variant, null, false);
            ((TextView) item.findViewById(R.id.text1)).setText(phrases.getValue());
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VoiceService.getInstance().playMedia(phrases.getMp3Id());
                }
            });
            mListVariant.addView(item);
        }

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_variant_speech;
    }

    @Override
    public void onDestroyView() {
        // Posted here so leaving without OK still advances the caller; touchOk clears the flag
        // once it has posted.
        if (isCloseRoot) {
            EventBus.getDefault().post(new CorrectAnswerEvent(SpeechWordGrammarFragment.WORD_GRAMMAR_NEXT));
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonOk:
            touchOk();
            break;
        case R.id.wordSpeech:
            // Replays the chosen translation.
            VoiceService.getInstance().playMedia(phraseEngList.get(comformity).getMp3Id());
            break;

        default:
            break;
        }
    }

    private void touchOk() {
        if(isCloseRoot) {
            // Posted here, so onDestroyView must not post it again.
            isCloseRoot = false;
            EventBus.getDefault().post(new CorrectAnswerEvent(SpeechWordGrammarFragment.WORD_GRAMMAR_NEXT));
        } else{
            // Without close_root, OK only closes this fragment.
            mNavigationHandler.closeFragment(this);
        }

    }
}
