/*
 * Shows a word and its speech text taken from the arguments, plays the given mp3 and closes itself
 * three seconds later.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.service.VoiceService;

import java.util.concurrent.TimeUnit;

public class CorrectListenFragment extends BaseCorrectVariantFragment{
    public static final String TAG_WORD = "word";
    public static final String TAG_WORD_SPEECH = "wordSpeech";
    private TextView word;
    private TextView wordSpeech;
    protected long idMp3;

    @Override
    protected void mapViews(View rootView) {
        word = (TextView) rootView.findViewById(R.id.word);
        wordSpeech = (TextView) rootView.findViewById(R.id.wordSpeech);
    }

    @Override
    protected void initActions() {
        Bundle args = getArguments();
        if (args != null) {
            word.setText(args.getString(TAG_WORD));
            wordSpeech.setText(args.getString(TAG_WORD_SPEECH));

            valueId = args.getLong("value_id");
            idMp3 = args.getLong("idMp3");
            weekNumber = args.getInt("week_number");

            playListen();
        }
        // Runs even without arguments, in which case nothing plays and no close is scheduled.
        touchScreen();
    }

    private void playListen(){
        VoiceService.getInstance().playMedia(idMp3);

        // The delay counts from the start of playback, not from its end; the isAdded check skips
        // closing a fragment that is no longer attached.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                timeEnd();
            }
        }, TimeUnit.SECONDS.toMillis(3));
    }

    private void timeEnd() {
        mNavigationHandler.closeFragment(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_correct_listen;
    }
}
