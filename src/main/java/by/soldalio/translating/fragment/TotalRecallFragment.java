/*
 * Runs a timed three-choice answer screen for one week's lesson content. initActions restores
 * saved progress, reads the content for weekNumber and typeMain, and picks an item, reusing a
 * stored index when one is saved. startTimer gives the user len * TIME_MAX seconds. A tap goes
 * through onClick to checkCorrectAnswer: the right slot opens the next screen, while a wrong slot
 * or a timeout shows a dialog with the expected sentence and then finishes the activity. Settings
 * is shared across these steps: it is saved when the view goes away or an answer is wrong, and
 * cleared on success or close. Subclasses supply typeMain, the layout and the shown text.
 */
package by.soldalio.translating.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.view.ToolbarView;

import java.util.List;
import java.util.Random;

public class TotalRecallFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Seconds allowed per unit of len; with len 4 the countdown runs (int)(4 * 1.5) = 6 seconds.
     */
    protected static final float TIME_MAX = 1.5f;
    /**
     * Together with ANSWER_COUNT_MIN, nextInt(ANSWER_COUNT) + ANSWER_COUNT_MIN picks a slot from 1
     * to 3.
     */
    protected static final int ANSWER_COUNT = 3;
    protected static final int ANSWER_COUNT_MIN = 1;
    protected TextView mWordTextView;
    protected TextView containerOne;
    protected TextView containerTwo;
    protected TextView containerThree;
    protected TextView wordPosition;

    protected String typeMain;
    protected CountDownTimer mCountDownTimer;
    protected LessonContent model;
    protected List<LessonContent> listContent;
    private int maxSize;
    protected int numberWord;
    protected TextView wordTime;
    protected SentenceGroup mModel;
    /**
     * 1-based slot (1 to 3) that holds the correct text; it is compared with selectedVariant,
     * which onClick sets from the tapped view.
     */
    protected int correctVariant = 1;
    protected int selectedVariant = 0;
    protected int numberWordMax;
    protected String correctString = "";
    protected Random r = new Random();
    /**
     * False while a countdown is live and nothing has been answered; errorAnswer does nothing
     * unless this is true.
     */
    protected boolean isAnswer = false;
    /**
     * Set once navigation to the next screen begins, so repeated correct taps open it only once.
     */
    protected boolean isClose = false;
    protected Settings mSettings;
    protected Random mRandom = new Random();
    /**
     * Multiplier for TIME_MAX when initTimer sizes the countdown.
     */
    protected int len = 4;

    @Override
    protected int getLayoutResourceId() {
        return 0;
    }

    @Override
    protected void mapViews(View rootView) {
        wordTime = (TextView) rootView.findViewById(R.id.wordTime);
        wordPosition = (TextView) rootView.findViewById(R.id.wordPosition);
        mWordTextView = (TextView) rootView.findViewById(R.id.txtContainer);
        containerOne = (TextView) rootView.findViewById(R.id.txtAnswerFirst);
        containerTwo = (TextView) rootView.findViewById(R.id.txtAnswerSecond);
        containerThree = (TextView) rootView.findViewById(R.id.txtAnswerThird);
    }

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);
        mToolbar.setText(R.string.speech_perception_second_upper_case);
        mToolbar.showCloseIcon();
        mToolbar.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettings.clear();
                if (mNavigationHandler != null) {
                    mNavigationHandler.finishActivity();
                }
            }
        });
    }

    @Override
    protected void initActions() {
        // Saved progress must be restored before initModel reads the last id from it.
        mSettings = Settings.getInstance(getActivity());
        mSettings.restore();
        Bundle args = getArguments();
        if (args != null) {
            weekNumber = args.getInt("week_number");
            // typeMain must already be set by the subclass, because it filters the content read
            // here.
            listContent = DaoServiceFactory.getInstance().getService(LessonDBService.class).readByWeekType(weekNumber, typeMain);
            // Bound for a fresh random pick. With 5 items nextInt(5) gives 0..4; with one item
            // nextInt(1) always gives 0.
            maxSize = listContent.size() > 1 ? listContent.size() : 1;
            initModel();
        }
        touchScreen();
    }

    protected void startTimer() {
        // The body runs on the UI thread, so this can be called from any thread; isAnswer is reset
        // and any earlier timer is cancelled, so only one countdown is ever live.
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

    protected void initTimer() {
        wordTime.setVisibility(View.VISIBLE);
        // The product is truncated to whole seconds before scaling: (int)(4 * 1.5) = 6 gives 6000
        // ms, ticking once a second.
        mCountDownTimer = new CountDownTimer((int) (len * TIME_MAX) * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Values below 10 get a leading zero, so 5000 ms remaining shows as 05.
                int seconds = (int) millisUntilFinished / 1000;
                wordTime.setText("осталось " + (seconds > 9 ? seconds : "0" + seconds) + " сек");
            }

            @Override
            public void onFinish() {
                // Skips the rest when the fragment is no longer attached, since the dialog needs
                // an activity.
                if (getActivity() == null) {
                    return;
                }

                wordTime.setText("Время вышло");
                // isAnswer is set before errorAnswer is called, because errorAnswer returns early
                // otherwise.
                isAnswer = true;
                wordTime.setVisibility(View.GONE);
                errorAnswer();
            }
        };
    }

    protected void errorAnswer() {
        // Acts only after an answer or a timeout; while a countdown is running unanswered, this
        // returns at once.
        if (!isAnswer)
            return;

        mCountDownTimer.cancel();
        // Progress is saved before the dialog, so the current item is kept for a later start.
        mSettings.save();
        // Closing the dialog also ends the activity.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogUtil.cancelInfoDialog();
                if (mNavigationHandler != null) {
                    mNavigationHandler.finishActivity();
                }
            }
        };

        // The dialog shows the Russian sentence at numberWord, its first English translation and
        // that translation's audio id.
        String russianValue = mModel.getSentenceRusList().get(numberWord).getValue();
        String engValue = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0).getValue();
        SentenceEng sentenceEng = mModel.getSentenceRusList().get(numberWord).getSentenceEngList().get(0);
        long idMp3 = sentenceEng.getMp3Id();
        DialogUtil.showLoseInfoDialog(getActivity(),getString(R.string.speech_perception_incorrect), listener, russianValue, engValue, idMp3);
    }

    protected void initModel() {
        // A stored id of 0 counts as none, so index 0 is always redrawn at random; any other
        // stored id is reused and stored again. For example, a stored 3 loads listContent.get(3).
        int lastId = mSettings.getLastId() != 0 ? mSettings.getLastId() : r.nextInt(maxSize);
        mSettings.setLastId(lastId);
        model = listContent.get(lastId);
    }

    @Override
    public void onDestroyView() {
        // Stops audio and saves progress whenever the view is torn down, so a started item can be
        // resumed.
        VoiceService.getInstance().stopMedia();
        mSettings.save();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Maps each answer view to its 1-based slot before checking.
        switch (v.getId()) {
            case R.id.txtAnswerFirst:
                selectedVariant = 1;
                checkCorrectAnswer(R.id.txtAnswerFirst);
                break;
            case R.id.txtAnswerSecond:
                selectedVariant = 2;
                checkCorrectAnswer(R.id.txtAnswerSecond);
                break;
            case R.id.txtAnswerThird:
                selectedVariant = 3;
                checkCorrectAnswer(R.id.txtAnswerThird);
                break;
        }
    }


    protected void checkCorrectAnswer(int id) {
        // Marking the answer first lets errorAnswer run for a wrong pick.
        isAnswer = true;
        if (selectedVariant == correctVariant) {
            // The timer is cancelled so onFinish cannot also report a timeout, and the other two
            // slots stop taking taps.
            mCountDownTimer.cancel();
            switch (id) {
                case R.id.txtAnswerFirst:
                    containerTwo.setClickable(false);
                    containerThree.setClickable(false);
                    break;
                case R.id.txtAnswerSecond:
                    containerOne.setClickable(false);
                    containerThree.setClickable(false);
                    break;
                case R.id.txtAnswerThird:
                    containerTwo.setClickable(false);
                    containerOne.setClickable(false);
                    break;
            }
            startNextFragment();
        } else {
            errorAnswer();
        }
    }

    protected void startNextFragment() {
        // Progress is cleared on every call, even when isClose already blocks a second navigation.
        mSettings.clear();
        if (isClose) {
            return;
        }

        isClose = true;
        wordTime.setVisibility(View.GONE);
        VoiceService.getInstance().stopMedia();
        Bundle args = new Bundle();
        args.putInt("week_number", weekNumber);
        openNextScreen(args);
    }

    protected void openNextScreen(Bundle args) {
        // Opens TotalRecallCheckWordsSecondFragment with the week number that startNextFragment
        // put in args.
        mNavigationHandler.openFragment(TotalRecallCheckWordsSecondFragment.class, true, args);
    }

    /**
     * A random index below size for a distractor; a draw that lands on the answer moves on to the
     * next index.
     */
    protected int distractorIndex(int answer, int size) {
        // Example with size 5 and answer 4: a draw of 4 becomes (4 + 1) % 5 = 0, while a draw of 2
        // stays 2.
        int drawn = mRandom.nextInt(size);
        return drawn == answer ? (drawn + 1) % size : drawn;
    }

    /**
     * Puts the HTML-stripped correct string in slot correctVariant and the two HTML-stripped
     * alternatives in the remaining slots, in order.
     */
    protected void initText(String one, String two) {
        String oneStr = Html.fromHtml(one).toString();
        String twoStr = Html.fromHtml(two).toString();
        String correctStr = Html.fromHtml(correctString).toString();
        // Any value other than 2 or 3 falls to default and is reset to 1, so later clicks compare
        // against the slot that was actually filled.
        switch (correctVariant) {
            default:
                correctVariant = 1;
                containerOne.setText(correctStr);
                containerTwo.setText(oneStr);
                containerThree.setText(twoStr);
                break;
            case 2:
                containerOne.setText(oneStr);
                containerTwo.setText(correctStr);
                containerThree.setText(twoStr);
                break;
            case 3:
                containerOne.setText(oneStr);
                containerTwo.setText(twoStr);
                containerThree.setText(correctStr);
                break;
        }
    }
}
