/*
 * Binds an HTML text row, optionally marked as audio or video, and locks it behind a shadow
 * depending on the row before it. updateView first sets the row's visibility from
 * mLessonContentPrev, which setModel must supply for rows after the first. updateViewEnd then
 * fills the text, the labels and the shadow. Tapping the text of an unlocked row posts a
 * ClickElementListEvent on the default EventBus.
 */
package by.soldalio.translating.adapter.holder;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.event.ClickElementListEvent;

import de.greenrobot.event.EventBus;

public class HtmlHolder extends BaseHolder {

    protected TextView text;
    protected TextView vAudio;
    protected TextView vVideo;
    protected RelativeLayout shadowWar;

    public HtmlHolder(View view) {
        super(view);
    }

    @Override
    protected void mapViews(View view) {
        super.mapViews(view);
        text = (TextView) view.findViewById(R.id.title);
        vAudio = (TextView) view.findViewById(R.id.vAudio);
        vVideo = (TextView) view.findViewById(R.id.vVideo);
        shadowWar = (RelativeLayout) view.findViewById(R.id.shadowWar);
    }

    /**
     * The previous row is an exercise group, so this row follows that group's last exercise. It
     * stays locked only while that exercise is unfinished (words left or NOT_STARTED), was never
     * finished before, and is not in the end.
     */
    private void itemDefault() {
        LessonContent content = mLessonContentPrev.getExercises().get(mLessonContentPrev.getExercises().size() - 1);
        boolean isCompleteOldWindow = content.getValue().getStatusOld() != null ? !content.getValue().getStatusOld().equals(ExerciseValue.Status.NOT_STARTED.name()) : false;

        model.setVisible((content.getMaxCount() > content.getValue().getCompleteWordCount() || content.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED))
                && !isCompleteOldWindow && !content.getInTheEnd() ? false : true);
    }

    @Override
    public void updateView(LessonContent content, int i) {
        super.updateView(content, i);
        // Row 0 is always unlocked. Later rows stay locked after a hidden previous row, copy a
        // visible previous HTML row, and need COMPLETE on a visible previous SIM row.
        if (positionRoot > 0) {
            if (mLessonContentPrev.getVisible()) {
                switch (mLessonContentPrev.getLessonContentType()) {
                    case HTML:
                        model.setVisible(mLessonContentPrev.getVisible());
                        break;
                    case SIM:
                        model.setVisible(mLessonContentPrev.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE));
                        break;
                    default:
                        itemDefault();
                        break;
                }
            } else {
                model.setVisible(false);
            }
        } else {
            model.setVisible(true);
        }
        updateViewEnd();
    }

    private void updateViewEnd() {
        // An audio or video label shows only when its flag equals 1; a null flag hides it. Both
        // labels show the same src.
        vAudio.setVisibility(model.getValue().getIsAudio() != null && model.getValue().getIsAudio() == 1 ? View.VISIBLE :
                View.GONE);
        vAudio.setText(model.getValue().getSrc());
        vVideo.setVisibility(model.getValue().getIsVideo() != null && model.getValue().getIsVideo() == 1 ? View.VISIBLE :
                View.GONE);
        vVideo.setText(model.getValue().getSrc());

        // Source newlines are removed before parsing, and foreground colour spans are stripped
        // from the copy. A trailing "\n\n" left after parsing is cut from the displayed text.
        Spanned htmlSp = Html.fromHtml(model.getValue().getText().replace("\n", ""));

        Spannable s = new SpannableStringBuilder(htmlSp);
        ForegroundColorSpan[] foregroundSpansToRemove = htmlSp.getSpans(0, htmlSp.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : foregroundSpansToRemove) {
            s.removeSpan(span);
        }
        if (s.toString().endsWith("\n\n")) {
            text.setText(s.subSequence(0, s.length() - 2));
        } else {
            text.setText(s);
        }

        text.setOnClickListener(listener);
        shadowWar.setVisibility(!model.getVisible() ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        shadowWar.setLayoutParams(params);
    }

    /**
     * Ignores taps on locked rows and on rows without an id. The event carries the id, the row
     * position and 0.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!model.getVisible() || model.getId() == null) {
                return;
            }
            EventBus.getDefault().post(new ClickElementListEvent(model.getId(), positionRoot, 0));
        }
    };


}
