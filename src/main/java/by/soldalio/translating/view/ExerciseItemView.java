/*
 * Draws one numbered exercise button in a lesson list. setModel turns the content type EX1 to EX8
 * into the number 1 to 8 and compares completed words with the required count to choose a star
 * status. It then either draws the plain numbered button through updComplete and initViews, or
 * lets updImage show the green button with a star image. A saved old status name, when present,
 * replaces the computed status. onFinishInflate must have run before setModel.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;

public class ExerciseItemView extends LinearLayout {
    private LessonContent mModel;

    private TextView txtContent;
    private TextView txtContentGreen;
    private ImageView imgStars;
    private ImageView imgMicContent;
    private ImageView imgMicGreen;
    private RelativeLayout btnContentGreen;
    private RelativeLayout btnContent;
    private RelativeLayout shadowWar;

    /**
     * Status that updImage draws; set anew by each setModel call and possibly replaced from the
     * saved old status.
     */
    private ExerciseValue.Status status;

    public ExerciseItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ExerciseItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtContent = (TextView) findViewById(R.id.txtContent);
        txtContentGreen = (TextView) findViewById(R.id.txtContentGreen);
        imgStars = (ImageView) findViewById(R.id.imgStars);
        imgMicContent = (ImageView) findViewById(R.id.imgMicContent);
        imgMicGreen = (ImageView) findViewById(R.id.imgMicGreen);
        btnContentGreen = (RelativeLayout) findViewById(R.id.btnContentGreen);
        btnContent = (RelativeLayout) findViewById(R.id.btnContent);
        shadowWar = (RelativeLayout) findViewById(R.id.shadowWar);
    }

    private int initPosition() {
        // Types outside EX1 to EX8 keep this default of 1.
        int pos = 1;
        switch (mModel.getLessonContentType()) {
            case EX1:
                pos = 1;
                break;
            case EX2:
                pos = 2;
                break;
            case EX3:
                pos = 3;
                break;
            case EX4:
                pos = 4;
                break;
            case EX5:
                pos = 5;
                break;
            case EX6:
                pos = 6;
                break;
            case EX7:
                pos = 7;
                break;
            case EX8:
                pos = 8;
                break;
        }
        return pos;
    }

    public void setModel(LessonContent model, int wordCount, boolean isMic, boolean visible) {
        this.mModel = model;
        int pos = initPosition();

        // Zero is treated as one, so an exercise with no words still needs a completed word; e.g.
        // 0 required and 0 done leaves NOT_STARTED.
        wordCount = (wordCount == 0) ? 1 : wordCount;
        int countComplete = 0;
        // A missing completed count counts as zero.
        if (mModel.getValue().getCompleteWordCount() != null)
            countComplete = mModel.getValue().getCompleteWordCount();
        String statusOld = mModel.getValue().getStatusOld();
        // The value's stored status is used only once all words are done; e.g. 3 of 5 gives
        // NOT_STARTED, while 5 of 5 gives the stored status.
        status = (countComplete >= wordCount) ? mModel.getValue().getStatus() : ExerciseValue.Status.NOT_STARTED;

        // A true result means the plain button is already drawn; updImage would redraw the button
        // from status, so it is skipped.
        if (updComplete(statusOld, countComplete, wordCount, isMic, visible, pos)) {
            return;
        }
        updImage(pos);
    }

    /**
     * Returns true only after initViews drew the plain button. That happens when not all words are
     * done and there is no saved status name, meaning the saved value is null or the text "null"
     * in any case.
     */
    private boolean updComplete(String statusOld, int countComplete, int wordCount, boolean isMic, boolean visible, int pos) {
        if (statusOld != null) {
            if (!"null".equalsIgnoreCase(statusOld)) {
                // A saved name wins even when words remain; valueOf throws
                // IllegalArgumentException for a name the enum lacks.
                status = ExerciseValue.Status.valueOf(statusOld);
                shadowWar.setVisibility(visible ? View.GONE : View.VISIBLE);
                // Here the mic follows isMic alone, while initViews also needs visible.
                imgMicContent.setVisibility(isMic ? View.VISIBLE : View.GONE);
                imgMicGreen.setVisibility(isMic ? View.VISIBLE : View.GONE);
            } else if (countComplete < wordCount) {
                initViews(isMic, visible, pos);
                return true;
            }
        } else {
            if (countComplete < wordCount) {
                initViews(isMic, visible, pos);
                return true;
            } else {
                // updImage shows the green button for every status but NOT_STARTED.
                imgMicGreen.setVisibility(isMic && status != ExerciseValue.Status.NOT_STARTED ? View.VISIBLE : View.GONE);
            }
        }
        return false;
    }

    /**
     * Plain numbered button. The mic shows only when isMic and visible are both true, and the shadow
     * hides when visible is true.
     */
    private void initViews(boolean isMic, boolean visible, int pos) {
        btnContent.setVisibility(View.VISIBLE);
        btnContentGreen.setVisibility(View.GONE);
        txtContent.setText(String.valueOf(pos));
        imgMicContent.setVisibility(isMic && visible ? View.VISIBLE : View.GONE);
        shadowWar.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void updImage(int pos) {
        switch (status) {
            // Covers NOT_STARTED and every status without its own case, showing the plain numbered
            // button.
            default:
                btnContent.setVisibility(View.VISIBLE);
                btnContentGreen.setVisibility(View.GONE);
                txtContent.setText(String.valueOf(pos));
                break;
            case ONE_STARS:
                initView(pos);
                imgStars.setImageResource(R.drawable.star_one);
                break;
            case TWO_STARS:
                initView(pos);
                imgStars.setImageResource(R.drawable.star_two);
                break;
            case THREE_STARS:
                initView(pos);
                imgStars.setImageResource(R.drawable.star_three);
                break;
            case COMPLETE:
                initView(pos);
                imgStars.setImageResource(R.drawable.star_zero);
                break;
        }
    }

    /**
     * Green counterpart of the plain button: swaps which button is visible and numbers the green
     * one, leaving the mic and shadow as the caller set them.
     */
    private void initView(int pos) {
        btnContentGreen.setVisibility(View.VISIBLE);
        btnContent.setVisibility(View.GONE);
        txtContentGreen.setText(String.valueOf(pos));
    }

    public LessonContent getModel() {
        return mModel;
    }

}
