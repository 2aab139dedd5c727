/*
 * Binds one vocabulary-word lesson item to a list row. It shows the first word's English,
 * transcription and optional Russian as coloured HTML, an optional image loaded from local
 * storage, and an overlay that covers the row while it is locked. The lock state comes from the
 * lesson items before this one, through isVisible, updateEx and initLastVisible, and once it is
 * true it is written back to the model. The view fields are filled in mapViews and then used by
 * every updateView. Taps on the image and the text are published on the default EventBus, and a
 * text tap also plays the word's audio, but only on an unlocked row.
 */
package by.soldalio.translating.adapter.holder;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.event.ClickElementListEvent;
import by.soldalio.translating.event.ClickImageEvent;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.util.CorrectExUtil;
import by.soldalio.translating.util.StorageManager;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;

public class SimHolder extends BaseHolder {

    /**
     * The three views are looked up once in mapViews and rebound on each updateView; shadowWar is
     * the overlay laid over a locked row.
     */
    private TextView mTextView;
    private ImageView imgMain;
    private RelativeLayout shadowWar;


    public SimHolder(View view) {
        super(view);
    }


    @Override
    protected void mapViews(View convertView) {
        super.mapViews(convertView);
        imgMain = (ImageView) convertView.findViewById(R.id.imgMain);
        mTextView = (TextView) convertView.findViewById(R.id.title);
        shadowWar = (RelativeLayout) convertView.findViewById(R.id.shadowWar);
    }

    /**
     * Derives the unlock state from the preceding items. When the previous item is HTML and
     * positionRoot is above 1, the item two back decides: an EX1 by its completed exercise count,
     * any other type by its stored visible flag. The result then passes through updateEx, which
     * may replace it using the previous item alone.
     */
    private boolean isVisible() {
        boolean visible = false;
        if (mLessonContentPrev.getTypeStr().equals(LessonContentType.HTML.name())) {
            if (positionRoot > 1) {
                if (mLessonContentPrevTwo.getTypeStr().equals(LessonContentType.EX1.name())) {
                    int completeCount = mLessonContentPrevTwo.getCompleteCount();
                    int maxCount = mLessonContentPrevTwo.getExercises().size();
                    if (completeCount >= maxCount) {
                        visible = true;
                    }
                    if (!visible) {
                        visible = initLastVisible(maxCount, mLessonContentPrevTwo);
                    }

                } else {
                    visible = mLessonContentPrevTwo.getVisible();
                }
            }
        }
        return updateEx( visible );
    }

    /**
     * Recounts completion exercise by exercise with CorrectExUtil instead of trusting the stored
     * completeCount, and returns true once the number passing reaches maxCount. With an empty
     * exercise list maxCount is 0, so 0 >= 0 makes the result true.
     */
    private boolean initLastVisible(int maxCount, LessonContent mLessonContentOne) {
        boolean visible = false;
        int completeCount = 0;
        for (LessonContent less : mLessonContentOne.getExercises()) {
            if (CorrectExUtil.isCompliteEx(less)) {
                ++completeCount;
            }
        }
        if (completeCount >= maxCount) {
            visible = true;
        }
        return visible;
    }

    /**
     * The previous item can override the value passed in. An EX1 recomputes it from its own
     * exercises, first from the stored count and then by a recount, discarding the earlier result.
     * A SIM takes whether its value status is COMPLETE. Other types return the value unchanged.
     * Example: an EX1 with completeCount 2 and 3 exercises gives false, then true only if all 3
     * pass the recount.
     */
    private boolean updateEx(boolean visible) {
        if (mLessonContentPrev.getTypeStr().equals(LessonContentType.EX1.name())) {
            int completeCount = mLessonContentPrev.getCompleteCount();
            int maxCount = mLessonContentPrev.getExercises().size();
            if (completeCount >= maxCount) {
                visible = true;
            } else {
                visible = false;
            }
            if (!visible) {
                visible = initLastVisible(maxCount, mLessonContentPrev);
            }
        }
        if( mLessonContentPrev.getTypeStr().equals(LessonContentType.SIM.name()) ){
            visible = mLessonContentPrev.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE);
        }

        return visible;
    }

    @Override
    public void updateView(LessonContent content, final int position) {
        super.updateView(content, position);
        // The OR short-circuits: once the model is marked visible the predecessors are not
        // examined again, and writing the flag back keeps the row unlocked on later binds.
        visible = model.getVisible() || isVisible();
        model.setVisible(visible);
        // Only the first vocabulary word is shown; an empty word list throws here.
        final VocabWord vocab = model.getValue().getVocabWords().get(0);
        int lvl= vocab.getLevel() ;
        // English and transcription share one font colour; the Russian part, with its leading
        // dash, is appended only when a translation is present.
        final String viewText = "<font color=\"#fff200\">" + vocab.getEnglish() + " "
                + vocab.getTranscription() + "</font>" +
                (vocab.getRussian() != null ? "<font color=\"#ffffff\"> - " + vocab.getRussian() + "</font>" : "");

        // A null or empty image id hides the image; otherwise the file path is the storage root
        // plus the id as a file name.
        if (model.getImageId() == null || model.getImageId().isEmpty()) {
            imgMain.setVisibility(View.GONE);
        } else {
            imgMain.setVisibility(View.VISIBLE);
            final File imageFile = new File(StorageManager.getRootPath() + "/" + model.getImageId());
            Picasso.with(mContext).load(imageFile).into(imgMain);
            imgMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event carries the image file, the word's media id and the same rendered
                    // text used for the title.
                    EventBus.getDefault().post(new ClickImageEvent(imageFile, vocab.getMediaId(),
                            Html.fromHtml(viewText.trim())));
                }
            });
        }

        mTextView.setText(Html.fromHtml(viewText.trim()));
        // The overlay is shown while the row is locked and removed once it is unlocked; its layout
        // params are reset to fill the parent on each bind.
        shadowWar.setVisibility(visible ? View.GONE : View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        shadowWar.setLayoutParams(lp);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
        // Indents by word level plus one: level 0 gives one indent_medium, and level 2 gives
        // three.
        layoutParams.leftMargin = (lvl+1)*mContext.getResources().getDimensionPixelSize(R.dimen.indent_medium);

        mTextView.setLayoutParams(layoutParams);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickItem(vocab);
            }
        });
    }


    private void onClickItem(final VocabWord vocab) {
        // Reads the visible flag left by the last updateView, so taps on a locked row do nothing.
        if (!visible) {
            return;
        }
        // Sends the item id, its root position and the first word's server id narrowed to int,
        // then plays the word's audio by its media id.
        EventBus.getDefault().post( new ClickElementListEvent(model.getId(), positionRoot,
                model.getValue().getVocabWords().get(0).getServerId().intValue()));
        VoiceService.getInstance().playMedia(vocab.getMediaId());
    }
}
