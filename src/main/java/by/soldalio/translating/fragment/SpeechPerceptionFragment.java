/*
 * Runs a timed three-choice listening exercise. It loads a sentence group by the id in the
 * arguments, plays sound for the current sentence, and puts that sentence's first English value in
 * a random box. Two other distinct English values from the group go in the remaining boxes. A
 * 7-second countdown starts for each question. A tap records the box number and compares it with
 * the correct one: a match cancels the timer and opens CheckWordsSecondFragment, while a wrong tap
 * or a timeout shows a loss dialog whose dismissal finishes the activity.
 */
package by.soldalio.translating.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.view.ToolbarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Класс описывает работу Speech Perception
 */
public class SpeechPerceptionFragment extends ExampleFragment implements View.OnClickListener {

    private TextView cntrOne;
    private TextView cntrTwo;
    private TextView cntrThree;
    private TextView wordTime;
    private ImageView bNext;
    /**
     * True once a tap or a timeout has happened; errorAnswer does nothing while it is false, and
     * startTimer clears it for each question.
     */
    private boolean isAns = false;
    private Random mRandom = new Random();
    /**
     * 1-based box (1 to 3) that holds the correct answer, drawn in setModel.
     */
    private int correctVariant = 1;
    /**
     * Box used by the previous question, read from the "correctVariant" argument; setModel redraws
     * until the new box differs, so the answer never sits in the same box twice in a row.
     */
    private int correctVariantOld = 1;
    /**
     * 1-based box the user tapped; it starts at 0, which no drawn box number equals.
     */
    private int selectedVar = ANSWER_COUNT_MIN - 1;
    private static final int ANSWER_COUNT = 3;
    private static final int ANSWER_COUNT_MIN = 1;
    private CountDownTimer cntDownTimer;
    /**
     * Countdown length in seconds; the timer is built from TIME_MAX * 1000 ms with 1000 ms ticks.
     */
    private static final int TIME_MAX = 7;
    private TextView wordPosition;

    @Override
    public void initToolbar(ToolbarView mToolbar) {
        super.initToolbar(mToolbar);
        this.mToolbar.setText(R.string.speech_perception_second_upper_case);
    }

    @Override
    protected void mapViews(View view) {
        bNext = (ImageView) view.findViewById(R.id.btnNext);
        cntrOne = (TextView) view.findViewById(R.id.containerOne);
        cntrTwo = (TextView) view.findViewById(R.id.containerTwo);
        cntrThree = (TextView) view.findViewById(R.id.containerThree);
        wordPosition = (TextView) view.findViewById(R.id.wordPosition);
        wordTime = (TextView) view.findViewById(R.id.wordTime);
    }

    @Override
    protected void initActions() {

        // Everything that needs mModel runs inside this block, because without arguments the group
        // is not loaded here.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getLong("group_id");
            valueId = arguments.getLong("value_id");
            weekNumber = arguments.getInt("week_number");
            numberWord = arguments.getInt("word_number");
            correctVariantOld = arguments.getInt("correctVariant");
            mModel = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class)
                    .readByServerId(groupId);
            // Count of sentences in the group; it bounds the random picks in setModel and the
            // position label, e.g. numberWord 0 of 12 shows "1 из 12".
            numberWordMax = mModel.getSentenceRusList().size();
            wordPosition.setText(String.valueOf(numberWord + 1) + " из " + numberWordMax);

            initStatus();
            saveProgress();
            // setModel reads mModel, numberWord and numberWordMax, so it must follow their
            // assignment above.
            setModel();
            super.initActions();
        }

        bNext.setOnClickListener(this);
        // The Next button gets a listener but starts hidden; its click opens the same next screen
        // as a correct answer.
        bNext.setVisibility(View.GONE);

        cntrOne.setOnClickListener(this);
        cntrTwo.setOnClickListener(this);
        cntrThree.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_speech_perception;
    }


    /**
     * Builds a fresh CountDownTimer for each question and clears isAns so the new question accepts
     * an answer.
     */
    private void startTimer() {
        isAns = false;

        initTimer();
        cntDownTimer.cancel();
        cntDownTimer.start();
    }

    /**
     * The loop below ends only once three distinct strings are collected, so the group must hold
     * at least three distinct first English values; picks equal to text already in the list are
     * skipped.
     */
    private void setModel() {
        final String correct = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0).getValue();
        // nextInt(3) + 1 gives 1 to 3; with correctVariantOld 2, draws of 2 are rejected until 1
        // or 3 comes up.
        do correctVariant = mRandom.nextInt(ANSWER_COUNT) + 1; while (correctVariant == correctVariantOld);

        List<String> tmpLst = new ArrayList<>();
        tmpLst.add(correct);

        while (tmpLst.size() < ANSWER_COUNT) {

            int i = mRandom.nextInt(numberWordMax);
            String s = mModel.getSentenceRusList().get(i).getSentenceEngList().get(0).getValue();

            if (!tmpLst.contains(s)) {
                tmpLst.add(s);
            }
        }

        // Index 0 is the correct text; indexes 1 and 2 fill the other two boxes in list order.
        final String variant2nd = tmpLst.get(1);
        final String variant3rd = tmpLst.get(2);

        switch (correctVariant) {
            case 1:
                cntrOne.setText(correct);
                cntrTwo.setText(variant2nd);
                cntrThree.setText(variant3rd);
                break;
            case 2:
                cntrOne.setText(variant2nd);
                cntrTwo.setText(correct);
                cntrThree.setText(variant3rd);
                break;
            case 3:
                cntrOne.setText(variant2nd);
                cntrTwo.setText(variant3rd);
                cntrThree.setText(correct);
                break;
            default:
                correctVariant = 1;
                cntrOne.setText(correct);
                cntrTwo.setText(variant2nd);
                cntrThree.setText(variant3rd);
                break;
        }


        // Sound for the correct English text is requested before the countdown starts.
        playBackSound();
        playPartIndian(correct);
        startTimer();
    }


    /**
     * Uses selectedVar set by onClick. Setting isAns first lets errorAnswer pass its guard on a
     * wrong tap.
     */
    protected void chckCorrectAns(int containerNumber) {
        isAns = true;

        if (selectedVar == correctVariant) {
            // On a match the timer stops and the two other boxes become unclickable, so no further
            // tap is handled before navigation.
            cntDownTimer.cancel();
            switch (containerNumber) {
                case R.id.containerOne: {
                    cntrTwo.setClickable(false);
                    cntrThree.setClickable(false);
                    break;
                }
                case R.id.containerTwo: {
                    cntrOne.setClickable(false);
                    cntrThree.setClickable(false);
                    break;
                }
                case R.id.containerThree: {
                    cntrTwo.setClickable(false);
                    cntrOne.setClickable(false);
                    break;
                }
            }
            startCheckWordsFragment();
        } else {
            errorAnswer();
        }
    }


    private void initTimer() {
        wordTime.setVisibility(View.VISIBLE);
        cntDownTimer = new CountDownTimer(TIME_MAX * 1000, 1000) //7 сек
        {
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, e.g. 6500 ms gives 6, shown as "осталось
                // 06 сек"; values above 9 are shown without a leading zero.
                final int seconds = (int) millisUntilFinished / 1000;
                wordTime.setText("осталось " + (seconds > 9 ? seconds : "0" + seconds) + " сек");
            }

            public void onFinish() {
                // Skips the UI work when the fragment is no longer attached.
                if (getActivity() == null) return;
                wordTime.setText("Время вышло");
                // Setting isAns lets errorAnswer run; zeroStar saves the progress before the loss
                // dialog opens.
                isAns = true;
                wordTime.setVisibility(View.GONE);
                zeroStar();
                errorAnswer();
                // errorAnswer has already read sentence numberWord for the dialog, so this
                // decrement only affects later uses of the index.
                numberWord--;
            }
        };
    }

    /**
     * Hands the current state to the next screen; correctVariant becomes that screen's
     * "correctVariant" argument, which feeds correctVariantOld next time.
     */
    private void startCheckWordsFragment() {
        wordTime.setVisibility(View.GONE);
        VoiceService.getInstance().stopMedia();

        final Bundle bundle = new Bundle();
        bundle.putInt("week_number", weekNumber);
        bundle.putInt("word_number", numberWord);
        bundle.putLong("group_id", groupId);
        bundle.putLong("value_id", valueId);
        bundle.putLong("lesson_id", lessonId);
        bundle.putInt("correctVariant", correctVariant);
        mNavigationHandler.openFragment(CheckWordsSecondFragment.class, true, bundle);
    }

    private void errorAnswer() {
        // Returns early unless a tap or a timeout has set isAns.
        if (!isAns) return;
        cntDownTimer.cancel();
        // Dismissing the dialog closes the info dialog and finishes the activity, if the
        // navigation handler is still set.
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogUtil.cancelInfoDialog();
                if (mNavigationHandler != null) {
                    mNavigationHandler.finishActivity();
                }
            }
        };

        // The dialog shows the Russian sentence, its first English translation and that
        // translation's mp3 id.
        String word1 = mModel.getSentenceRusList().get(numberWord).getValue();

        SentenceRus sRus = mModel.getSentenceRusList().get(numberWord);
        SentenceEng sEng = sRus.getSentenceEngList().get(0);
        String word2 = sEng.getValue();

        long file = sEng.getMp3Id();
        DialogUtil.showLoseInfoDialog(getActivity(), getString(R.string.speech_perception_incorrect), onDismissListener, word1, word2, file);
    }


    @Override
    public void onClick(View v) {
        // Box numbers 1 to 3 match the numbering setModel uses for correctVariant.
        switch (v.getId()) {
            case R.id.containerOne: {
                selectedVar = 1;
                chckCorrectAns(R.id.containerOne);
                break;
            }
            case R.id.containerTwo: {
                selectedVar = 2;
                chckCorrectAns(R.id.containerTwo);
                break;
            }
            case R.id.containerThree: {
                selectedVar = 3;
                chckCorrectAns(R.id.containerThree);
                break;
            }
            case R.id.btnNext: {
                startCheckWordsFragment();
                break;
            }

        }
    }

    /**
     * Marks the exercise COMPLETE and saves it; only the timeout path calls this.
     */
    private void zeroStar() {
        status = ExerciseValue.Status.COMPLETE;
        saveProgress();
    }

}
