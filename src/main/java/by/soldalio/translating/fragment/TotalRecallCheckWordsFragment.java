package by.soldalio.translating.fragment;

import android.content.DialogInterface;
import android.view.View;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.util.DialogUtil;

import java.util.List;

/**
 * EX4 word check: the English word is shown and played, and the user picks its Russian translation
 * from three options.
 */
public class TotalRecallCheckWordsFragment extends TotalRecallFragment {
    protected List<VocabWord> mVocabWords;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_check_words;
    }

    @Override
    protected void initActions() {
        if (isClose) return;
        // Set before super.initActions, which reads the lesson type.
        typeMain = LessonContentType.EX4.name();
        super.initActions();
        wordPosition.setVisibility(View.GONE);
        VocabWordGroupDBService mVocabWordGroupDBService = DaoServiceFactory.getInstance().getService(VocabWordGroupDBService.class);
        initModel();
        mVocabWords = mVocabWordGroupDBService.readByServerId(weekNumber, model.getValue().getGroup()).getVocabWords();
        // A model whose group has no words gives way to the week's models in order, since setModel
        // indexes into this list. With no words in any group the review closes.
        for (int i = 0; mVocabWords.isEmpty() && i < listContent.size(); i++) {
            mSettings.setLastId(i);
            model = listContent.get(i);
            mVocabWords = mVocabWordGroupDBService.readByServerId(weekNumber, model.getValue().getGroup()).getVocabWords();
        }
        if (mVocabWords.isEmpty()) {
            mNavigationHandler.finishActivity();
            return;
        }

        setModel();

        containerOne.setOnClickListener(this);
        containerTwo.setOnClickListener(this);
        containerThree.setOnClickListener(this);

    }

    @Override
    protected void errorAnswer() {
        // Does nothing until an answer has been given. Settings are saved and the timer is stopped
        // before the loss dialog, and dismissing the dialog closes the activity.
        if (!isAnswer) {
            return;
        }
        mSettings.save();
        this.mCountDownTimer.cancel();
        DialogInterface.OnDismissListener onCancelListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogUtil.cancelInfoDialog();
                if (mNavigationHandler != null) {
                    mNavigationHandler.finishActivity();
                }
            }
        };
        DialogUtil.showLoseInfoDialog(getActivity(), getString(R.string.variant_incorrect), onCancelListener);
    }

    private void setModel() {

        numberWordMax = mVocabWords.size();
        // Resumes the saved index when it is non-zero and in range. Otherwise it picks a random
        // index from 0 to size-1. For example, 5 words with saved 0 picks from 0 to 4.
        numberWord = (mSettings.getLastPosition() != 0 && numberWordMax > mSettings.getLastPosition()) ?
                mSettings.getLastPosition() : r.nextInt(numberWordMax);
        mSettings.setLastPosition(numberWord);
        VocabWord rus = mVocabWords.get(numberWord);
        VoiceService.getInstance().playMedia(rus.getMediaId());
        mWordTextView.setVisibility(View.VISIBLE);
        mWordTextView.setText(rus.getEnglish());
        mSettings.setLastFragment(1);
        correctString = rus.getRussian();
        // The slot (0 to 2) that holds the correct answer.
        correctVariant = mRandom.nextInt(ANSWER_COUNT);

        // A distractor that lands on the current word moves on to the next word.
        String helpVar = mVocabWords.get(distractorIndex(numberWord, numberWordMax)).getRussian();
        String helpVar2 = mVocabWords.get(distractorIndex(numberWord, numberWordMax)).getRussian();
        initText(helpVar, helpVar2);

        startTimer();
    }
}
