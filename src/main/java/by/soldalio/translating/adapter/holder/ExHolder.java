/*
 * Builds a row of exercise tiles for one lesson content whose children are exercises. For each
 * tile it decides whether the tile is unlocked and whether it is added at all. updateView walks
 * the exercises in order, and each step looks back at the previous exercise or the previous row.
 * The checks depend on Cache transport mode and on each exercise's status, statusOld, word counts
 * and in-the-end flag. Changes to visibility or the end flag are persisted through
 * LessonContentDBService. A shadow sized to the tile grid covers the row unless the first exercise
 * and the previous row are unlocked. Tapping an unlocked tile opens ExerciseActivity through the
 * navigation handler.
 */
package by.soldalio.translating.adapter.holder;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.fragment.BaseFragment;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.NotCompleteExerciseDBService;
import by.soldalio.translating.view.ExerciseItemView;

import com.wefika.flowlayout.FlowLayout;

public class ExHolder extends BaseHolder {

    private LessonContentDBService mLessonContentDBService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
    private NotCompleteExerciseDBService mNotCompleteExerciseDBService = DaoServiceFactory.getInstance().getService(NotCompleteExerciseDBService.class);
    protected FlowLayout edtContent;
    protected RelativeLayout shadowWar;
    private BaseFragment.NavigationHandler mNavigationHandler;
    /**
     * Kept so startScreen can pass it to the exercise screen.
     */
    private int weekNumber;

    public ExHolder(View view) {
        super(view);
    }


    @Override
    protected void mapViews(View view) {
        super.mapViews(view);
        edtContent = (FlowLayout) view.findViewById(R.id.edtContent);
        shadowWar = (RelativeLayout) view.findViewById(R.id.shadowWar);
    }

    /**
     * Handles exercise i and returns the flag carried to exercise i+1. An exercise accepted by
     * isLessonEnd gets no tile, and its return comes from initPrevSeven. Otherwise, unlock starts
     * from the previous row, is replaced for i > 0 by the check against exercise i-1, and is
     * finally applied to this tile only. The normal path returns false, so the next exercise does
     * not inherit it.
     */
    private boolean updateViewI(Long id, boolean firstType, int i, boolean isFirstMic) {
        LessonContent lc = model.getExercises().get(i);
        if (isLessonEnd(lc, id, isFirstMic, i)) {
            return initPrevSeven(i, firstType);
        }
        // At i == 0 the tile follows a previous HTML or SIM row's visibility. Any other previous
        // type, or no previous row, gives false.
        boolean secondType = mLessonContentPrev != null && (mLessonContentPrev.getTypeStr().equals(LessonContentType.HTML.name())
                || mLessonContentPrev.getTypeStr().equals(LessonContentType.SIM.name())) ? mLessonContentPrev.getVisible() : false;
        if (i > 0) {
            boolean initPrevVisible = initPrevVisible(lc, model.getExercises().get(i - 1), isFirstMic);
            secondType = isCheckSevenSeven(model.getExercises().get(i - 1), lc, initPrevVisible);
        }
        if (!firstType) {
            firstType = isCompletePrevExSeven(i, secondType);
        }
        addItemView(getExerciseItemView(model.getExercises().get(i), firstType), lc, id, isFirstMic);
        return false;
    }

    /**
     * For i > 0 with an EX7 predecessor, returns true when that EX7 is COMPLETE now, was finished
     * before (statusOld COMPLETE), or is in the end. Any other case keeps secondType.
     */
    private boolean isCompletePrevExSeven(int i, boolean secondType) {
        if (i == 0) {
            return secondType;
        }
        LessonContent lessonContent = model.getExercises().get(i - 1);
        if (!lessonContent.getLessonContentType().equals(LessonContentType.EX7)) {
            return secondType;
        }
        boolean isCompleteOldWindow = lessonContent.getValue().getStatusOld() != null && lessonContent.getValue().getStatusOld().equals(ExerciseValue.Status.COMPLETE.name()) ? true : false;
        boolean isCompleteWindow = lessonContent.getValue().getStatus() != null && lessonContent.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE) ? true : false;

        return isCompleteOldWindow || isCompleteWindow || lessonContent.getInTheEnd() ? true : false;
    }

    /**
     * removeAllViews clears tiles left from an earlier bind of this recycled view. When the first
     * exercise is EX8, the parent content gets a fresh NOT_STARTED value and only that first
     * exercise gets a tile, always unlocked. Otherwise every exercise runs through updateViewI
     * against the first exercise's lesson id, with isMicMode passed as isFirstMic.
     */
    public void updateView(BaseFragment.NavigationHandler navigationHandler, LessonContent content, int positionRoot, int weekNumber, int width, boolean isMicMode) {
        super.updateView(content, positionRoot);
        this.weekNumber = weekNumber;
        mNavigationHandler = navigationHandler;
        boolean firstType = false;
        edtContent.removeAllViews();

        if (model.getExercises().get(0).getTypeStr().equals(LessonContentType.EX8.name())) {
            model.setValue(initDefaultValue());
            ExerciseItemView child = getExerciseItemView(model.getExercises().get(0), true);
            // getExerciseItemView returns null when the exercise has zero words, for example an
            // EX8 with no not-complete records.
            if (child != null) {
                edtContent.addView(child);
            }
        } else {
            Long id = model.getExercises().get(0).getLessonId();
            for (int i = 0; i < model.getExercises().size(); i++) {
                firstType = updateViewI(id, firstType, i, isMicMode);
            }
        }

        initShadow(width);
    }

    /**
     * Flag carried forward after an exercise hidden as lesson end. A true incoming flag passes
     * through, and i == 0 gives false. Otherwise it is true only when exercise i is an EX7 in the
     * end, exercise i-1 is visible, and initPrevSevenPrev accepts exercise i-1.
     */
    private boolean initPrevSeven(int i, boolean firstType) {
        if (firstType) {
            return firstType;
        }
        if (i == 0) {
            return false;
        }
        LessonContent l = model.getExercises().get(i);
        LessonContent prevL = model.getExercises().get(i - 1);
        firstType = l.getTypeStr().equals(LessonContentType.EX7.name()) && l.getInTheEnd() ? true : false;

        if (firstType && prevL.getVisible()) {
            firstType = initPrevSevenPrev(prevL);
        } else {
            firstType = false;
        }
        return firstType;
    }

    /**
     * True when all words are done and the exercise is not EX7. For example, an EX1 with maxCount
     * 10 and 10 done words gives true.
     */
    private boolean initPrevSevenPrev(LessonContent l) {
        return l.getMaxCount() <= l.getValue().getCompleteWordCount() && !l.getTypeStr().equals(LessonContentType.EX7.name()) ? true : false;
    }

    /**
     * An EX7 after an unfinished EX7 stays locked, for example when the previous one has 3 of 5
     * words done. In transport mode, an EX7 after a visible EX7 that is in the end unlocks. All
     * other cases use initPrevVisible.
     */
    private boolean isCheckSevenSeven(LessonContent lContentPrev, LessonContent content, boolean initPrevVisible) {
        if (lContentPrev.getValue().getCompleteWordCount() < lContentPrev.getMaxCount() && lContentPrev.getTypeStr().equals(LessonContentType.EX7.name()) &&
                content.getTypeStr().equals(LessonContentType.EX7.name())) {
            return false;
        }
        return isEndNextPrevSeven(content, lContentPrev) && Cache.isTransportMode() ? true : initPrevVisible;
    }

    private boolean isEndNextPrevSeven(LessonContent lessonContent, LessonContent prevLC) {
        return prevLC.getInTheEnd() && prevLC.getVisible() && prevLC.getTypeStr().equals(LessonContentType.EX7.name())
                && lessonContent.getTypeStr().equals(LessonContentType.EX7.name());
    }

    /**
     * measure(0, 0) uses unspecified specs, so the FlowLayout reports its natural height. That
     * height is multiplied by ceil(size / 3), and twice the top/bottom margin is added. For
     * example, 7 exercises give 3 times the measured height plus two margins. A lone mic-type
     * exercise gets height 0.
     */
    private void initShadow(int width) {
        edtContent.measure(0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int height = ((int) Math.ceil(model.getExercises().size() / 3d) * edtContent.getMeasuredHeight()) + (mContext.getResources().getDimensionPixelSize(R.dimen.ex_margin_top_bottom) * 2);
        params.height = model.getExercises().size() == 1 && isExerciseMic(model.getExercises().get(0)) ? 0 : height;
        params.width = width;
        shadowWar.setLayoutParams(params);
        // With a SIM previous row, that row must be visible and COMPLETE. Any other previous row
        // only needs to be visible. With no previous row this is false, so the shadow stays
        // visible.
        boolean fillHtmlStatus = mLessonContentPrev != null ? (mLessonContentPrev.getTypeStr().equals(LessonContentType.SIM.name())) ?
                mLessonContentPrev.getVisible() && mLessonContentPrev.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE) :
                mLessonContentPrev.getVisible() : false;

        shadowWar.setVisibility(model.getExercises().get(0).getVisible() && fillHtmlStatus ? View.GONE : View.VISIBLE);
    }

    /**
     * A hidden exercise gives false. A visible one gives true when its statusOld is set and not
     * NOT_STARTED, or when its done words reach maxCount.
     */
    private boolean isCorrectFirst(LessonContent content) {
        if (content.getVisible()) {
            boolean correctFirst = content.getValue().getStatusOld() != null ? !content.getValue().getStatusOld().equals(ExerciseValue.Status.NOT_STARTED.name()) : false;
            return correctFirst || (content.getValue().getCompleteWordCount() >= content.getMaxCount()) ? true : false;
        }
        return content.getVisible();
    }

    private ExerciseValue initDefaultValue() {
        ExerciseValue value = new ExerciseValue();
        value.setCompleteWordCount(1);
        value.setCompleteWordCount(0);
        value.setStatus(ExerciseValue.Status.NOT_STARTED);
        return value;
    }

    /**
     * Tile word count: maxCount for EX1 to EX7, and the number of not-complete records read from
     * the database for EX8. Any other type gives 0, which makes getExerciseItemView return null.
     */
    private int getWordCount(LessonContent content) {
        switch (content.getLessonContentType()) {
            case EX1:
            case EX2:
            case EX4:
            case EX3:
            case EX5:
            case EX7:
            case EX6:
                return content.getMaxCount();
            case EX8:
                return mNotCompleteExerciseDBService.readByExerciseValueId(content.getValue().getId()).size();
        }
        return 0;
    }

    private ExerciseItemView getExerciseItemView(LessonContent content, boolean visible) {
        ExerciseItemView view = (ExerciseItemView) View.inflate(mContext, R.layout.item_exercise, null);
        int maxNumber = getWordCount(content);

        if (maxNumber == 0) {
            return null;
        }

        boolean isMic = false;

        // Only EX1, EX7 and EX8 can be blocked. In transport mode, a tile with words left is
        // blocked at once. A finished tile fails isCompliteCorrect and is blocked too, so every
        // mic-type tile is blocked in transport mode. Outside transport mode none is.
        if (isExerciseMic(content)) {
            isMic = (content.getValue().getCompleteWordCount() == null ? 0 : content.getValue().getCompleteWordCount()) < maxNumber ?
                    Cache.isTransportMode() : false;


            if (Cache.isTransportMode()) {
                if (!isCompliteCorrect(content)) {
                    isMic = true;
                }
            }
        }

        view.setModel(content, maxNumber, isMic, visible);


        // The first unlock is saved, so later binds read the exercise as visible.
        if (visible && !content.getVisible()) {
            content.setVisible(visible);
            mLessonContentDBService.save(content);
        }

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
        final boolean finalIsMic = isMic;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(v, maxNumber, finalIsMic);
            }
        });
        return view;
    }

    /**
     * A fully done exercise is reset by saveSecontIn even when its tile is locked. Locked tiles
     * are then ignored, and mic-blocked tiles only show the work-mode toast.
     */
    private void onClickItem(View v, int maxNumber, boolean isMicMode) {
        LessonContent lessonContent = ((ExerciseItemView) v).getModel();
        boolean fillWord = (lessonContent.getValue().getCompleteWordCount() == null ? 0 : lessonContent.getValue().getCompleteWordCount()) >= maxNumber;

        if (fillWord) {
            saveSecontIn(lessonContent);
        }

        if (!lessonContent.getVisible()) {
            return;
        }

        if (isMicMode) {
            Toast.makeText(mContext, R.string.work_mode_error, Toast.LENGTH_LONG).show();
            return;
        }

        startScreen(lessonContent);
    }

    /**
     * A finished status (COMPLETE or one to three stars) is copied into statusOld, and
     * completeWordCount is zeroed so the exercise can be done again. status itself is left as it
     * was, and any other status changes nothing.
     */
    private void saveSecontIn(LessonContent lessonContent) {
        ExerciseValue.Status status = lessonContent.getValue().getStatus();
        if (status == ExerciseValue.Status.COMPLETE || status == ExerciseValue.Status.ONE_STARS
                || status == ExerciseValue.Status.TWO_STARS || status == ExerciseValue.Status.THREE_STARS) {
            lessonContent.getValue().setStatusOld(status.name());
            lessonContent.getValue().setCompleteWordCount(0);
            mLessonContentDBService.save(lessonContent);
        }
    }

    private void startScreen(LessonContent lessonContent) {
        Bundle bundle = new Bundle();
        bundle.putString("type", lessonContent.getLessonContentType().name());
        bundle.putInt("week_number", weekNumber);
        bundle.putLong("content_id", lessonContent.getId());
        // A missing group is sent as 0.
        bundle.putLong("group_id", lessonContent.getValue().getGroup() != null ? lessonContent.getValue().getGroup() : 0L);
        bundle.putLong("lesson_id", lessonContent.getLessonId());

        Intent intent = new Intent(mContext, ExerciseActivity.class);
        intent.putExtras(bundle);
        mNavigationHandler.openActivity(intent, true);
    }

    /**
     * Exercise types treated as microphone exercises.
     */
    protected boolean isExerciseMic(LessonContent content) {
        switch (content.getLessonContentType()) {
            case EX1:
            case EX7:
            case EX8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decides whether an exercise is hidden as the lesson's end. In transport mode this holds for
     * a visible, unstarted EX1 or EX7 of the first exercise's lesson with mic mode off, and that
     * exercise is flagged and saved. It also holds for any EX7 already in the end. Outside
     * transport mode, a visible in-the-end exercise of that lesson qualifies when mic mode is off.
     */
    private boolean isLessonEnd(LessonContent content, Long id, boolean isFirstMic, int i) {
        if (Cache.isTransportMode()) {
            if (isFirstSeven(content) && isSecondCorrect(content, id, isFirstMic) && content.getVisible() && isCompliteCorrect(content)) {
                saveLessonEnd(content, i);
                return true;
            } else if (content.getInTheEnd() && content.getTypeStr().equals(LessonContentType.EX7.name())) {
                return true;
            }
        } else if (content.getInTheEnd() && isSecondCorrect(content, id, isFirstMic) && content.getVisible()) {
            return true;
        }
        return false;
    }

    private void saveLessonEnd(LessonContent content, int i) {
        model.getExercises().get(i).setInTheEnd(true);
        content.setInTheEnd(true);
        mLessonContentDBService.save(content);
    }

    /**
     * Unlock state for lc from its predecessor prevLC. A null completeCount on prevLC is set to 0
     * first. The isCorrectFirst result is dropped when prevLC is a visible EX1 or EX7 in transport
     * mode and lc is unstarted. The two following steps can then raise or override it.
     */
    private boolean initPrevVisible(LessonContent lc, LessonContent prevLC, boolean isFirstMic) {
        if (prevLC.getCompleteCount() == null) {
            prevLC.setCompleteCount(0);
        }
        boolean correctFirst = isCorrectFirst(prevLC);
        boolean correctFirstSeven = isFirstSeven(prevLC) && isCompliteCorrect(lc) && prevLC.getVisible();
        return initEndPrevVisible(lc, prevLC, correctFirstSeven ? false : correctFirst, isFirstMic);
    }

    private boolean initEndPrevVisible(LessonContent lc, LessonContent prevLC, boolean correctFirst, boolean isFirstMic) {
        // Transport mode also unlocks when prevLC has any statusOld other than NOT_STARTED, or has
        // all words done, even if prevLC is hidden.
        if (Cache.isTransportMode()) {
            String status = prevLC.getValue().getStatusOld() != null ? prevLC.getValue().getStatusOld() : ExerciseValue.Status.NOT_STARTED.name();
            if (!correctFirst && (!status.equals(ExerciseValue.Status.NOT_STARTED.name()) || prevLC.getValue().getCompleteWordCount() >= prevLC.getMaxCount())) {
                correctFirst = true;
            }
        }
        return initEndSecondPrevVisible(lc, prevLC, correctFirst, isFirstMic);
    }

    private boolean initEndSecondPrevVisible(LessonContent lc, LessonContent prevLC, boolean correctFirst, boolean isFirstMic) {
        // A visible predecessor in the end unlocks anything except EX8. In mic mode, a predecessor
        // that never started (no statusOld and status NOT_STARTED) forces false.
        correctFirst = prevLC.getInTheEnd() && prevLC.getVisible() && !lc.getTypeStr().equals(LessonContentType.EX8.name()) ? true : correctFirst;
        return prevLC.getValue().getStatusOld() == null && prevLC.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED) && isFirstMic ? false : correctFirst;
    }

    /**
     * A tile that passes all three checks is not shown, and its exercise is flagged in the end and
     * saved instead. A null view (zero words) adds nothing.
     */
    private void addItemView(ExerciseItemView view, LessonContent lc, Long id, boolean isFirstMic) {
        if (view != null) {
            if (isThirthCorrect(view, lc) && isSecondCorrect(lc, id, isFirstMic) && isCompliteCorrect(lc)) {
                lc.setInTheEnd(true);
                mLessonContentDBService.save(lc);
            } else {
                edtContent.addView(view);
            }
        }
    }

    /**
     * Transport mode, tile visible, and the exercise either in the end or EX1/EX7.
     */
    private boolean isThirthCorrect(ExerciseItemView v, LessonContent lc) {
        return Cache.isTransportMode() && v.getModel().getVisible() && (v.getModel().getInTheEnd() || isFirstSeven(lc));
    }

    /**
     * Same lesson as the first exercise, and mic mode off.
     */
    private boolean isSecondCorrect(LessonContent lc, Long id, boolean isFirstMic) {
        return lc.getLessonId().equals(id) && !isFirstMic;
    }

    /**
     * True only when completeWordCount is below maxCount and statusOld is absent or NOT_STARTED.
     * For example, 2 of 5 words with no statusOld gives true, and 5 of 5 gives false.
     */
    private boolean isCompliteCorrect(LessonContent lc) {
        String status = lc.getValue().getStatusOld() != null ? lc.getValue().getStatusOld() : ExerciseValue.Status.NOT_STARTED.name();
        if (lc.getMaxCount() <= lc.getValue().getCompleteWordCount() || !status.equals(ExerciseValue.Status.NOT_STARTED.name())) {
            return false;
        }
        return true;
    }

    private boolean isFirstSeven(LessonContent model) {
        return (model.getTypeStr().equals(LessonContentType.EX1.name()) || model.getTypeStr().equals(LessonContentType.EX7.name()))
                && Cache.isTransportMode();
    }
}
