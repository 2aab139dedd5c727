/*
 * Displays one lesson of a week as a list of HTML pages, vocabulary (SIM) rows and exercise
 * groups, and unlocks rows step by step as the user taps them. InitListTask reads the lesson's
 * rows from the database off the UI thread and folds each run of consecutive exercises into one
 * synthetic EX1 group row. It then expands each SIM row into one row per vocabulary word, derives
 * each row's visibility from the row before it, and hands the result to the adapter and the
 * listRoot field. A ClickElementListEvent passes through the HTML, SIM and exercise handlers,
 * which mark following rows visible, save them and start a new InitListTask. When isShowEx8 is
 * set, the week's end rows and EX8 rows are appended, and the toolbar menu can reset the lesson's
 * progress and subtract its finished exercises from the week.
 */
package by.soldalio.translating.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.LessonListAdapter;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.event.ClickElementListEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.UpdateListEvent;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.PositionUtil;
import by.soldalio.translating.view.ToolbarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Click handlers read and change listRoot, positionIndex and the adapter's rows on the UI thread,
 * while InitListTask's background step reads listRoot's size and fills listId, listEx8 and
 * listEnd.
 */
public class LessonListFragment extends BaseFragment {

    /**
     * Argument keys; initToolbar reads the lesson id, title, week number and week-position flag
     * with them.
     */
    public static final String KEY_LESSON_ID = "lesson_id";
    public static final String KEY_WEEK_NUMBER = "week_number";
    public static final String KEY_WEEK_NUMBER_REAL = "week_number_real";
    public static final String EXTRA_TITLE = "title";
    public static final String KEY_WEEK_POSITION = "week_position";

    private ListView listView;

    private LessonListAdapter mAdapter;
    private RelativeLayout loadingView;

    /**
     * Lesson whose rows are loaded; it stays 0 when the fragment has no arguments.
     */
    private int lessonId;

    /**
     * Read from the KEY_WEEK_POSITION argument. When true, the week's end rows and EX8 rows are
     * appended after the lesson, and exercises flagged in-the-end stay inside their exercise
     * groups.
     */
    private boolean isShowEx8 = false;

    /**
     * split lesson into lesson content and exercise to simple handle
     */
    private List<LessonContent> listRoot = new ArrayList<>();

    /**
     * for week
     */
    private List<LessonContent> listEx8 = new ArrayList<>();

    /**
     * End-of-week rows for the lessons in listId, fetched while empty and again on each
     * UpdateListEvent when isShowEx8 is set; refreshProgress resets these rows too.
     */
    private List<LessonContent> listEnd = new ArrayList<>();

    /**
     * Lesson ids of the current week, fetched only while the list is empty.
     */
    private List<Long> listId = new ArrayList<>();

    /**
     * Holds the first visible list row, written before each click and when state is saved, so
     * onPostExecute can scroll back to it after a reload.
     */
    private PositionUtil positionUtil = PositionUtil.getInstance();

    private LessonDBService lessonDBService = DaoServiceFactory.getInstance().getService(LessonDBService.class);

    private LessonContentDBService mLessonContentDBService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);

    private ExerciseValueDBService mExerciseValueDBService = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);

    /**
     * Adapter row of the last click. isCorrectHtml advances it while walking a run of HTML rows,
     * and the value is kept until the next click.
     */
    private int positionIndex = 0;

    /**
     * Position count carried by the click event; isCorrectSim looks it up in the clicked SIM row's
     * value list to tell whether the last entry was reached.
     */
    private int positionIndexClick = 0;

    /**
     * Limits the low-volume check to the first click this fragment instance handles.
     */
    private boolean isFirstCheckVolume = true;

    @Override
    public void initToolbar(ToolbarView localToolbar) {
        super.initToolbar(localToolbar);
        Bundle bundle = getArguments();
        if (bundle != null) {
            lessonId = bundle.getInt(KEY_LESSON_ID);
            String title = bundle.getString(EXTRA_TITLE);
            weekNumber = bundle.getInt(KEY_WEEK_NUMBER);
            isShowEx8 = bundle.getBoolean(KEY_WEEK_POSITION);
            mToolbar.setText(title);
        }
        mToolbar.showCloseMenuIcon();
        mToolbar.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
    }

    private void showPopupMenu(View view) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.menu_lessons);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return itemMenuClick(menuItem, popupMenu);
            }
        });
        popupMenu.show();
    }

    /**
     * Only action_remove is handled: the menu is dismissed and a confirmation dialog opens, and
     * true tells PopupMenu the click was consumed. Any other item returns false.
     */
    private boolean itemMenuClick(MenuItem menuItem, PopupMenu popupMenu) {
        boolean b = false;
        if (menuItem.getItemId() == R.id.action_remove) {
            popupMenu.dismiss();
            // Confirming resets the lesson through refreshProgress before closing the dialog;
            // cancelling only closes it.
            DialogUtil.showCustomQuestionDialog(getActivity(), getString(R.string.dialog_exercise_list) + " <font color='#F1C40F'><b>данную вкладку</b></font> заново?", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshProgress();
                    DialogUtil.cancelQuestionDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtil.cancelQuestionDialog();
                }
            });
            b = true;
        }
        return b;
    }

    @Override
    protected void mapViews(View v) {
        listView = (ListView) v.findViewById(R.id.listView);
        loadingView = (RelativeLayout) v.findViewById(R.id.loadingView);
        // The loading view stays up until onPostExecute has installed the first list.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initActions() {
        touchScreen();
        initList();
    }

    /**
     * Stops voice playback before the first load; click handlers reload through initListView,
     * which leaves playback running.
     */
    private void initList() {
        VoiceService.getInstance().stopMedia();
        new InitListTask().execute();
    }

    /**
     * Each call starts a new InitListTask that rebuilds the whole list from the database, so rows
     * saved by the click handlers appear once it finishes.
     */
    private void initListView() {
        new InitListTask().execute();
    }

    /**
     * A row matches only when its stored type text equals the enum constant's name exactly.
     */
    private boolean isCorrectType(LessonContent lessonContent, LessonContentType type) {
        if (lessonContent.getTypeStr().equals(type.name())) {
            return true;
        }
        return false;
    }

    /**
     * Handles the row after a clicked word when that row is HTML: it is saved visible, then the
     * row two past the click is checked. A hidden row there is unlocked (an exercise group through
     * its first exercise), and if it is HTML the row after it is unlocked as well. For example,
     * clicking word row 4 with HTML at 5, a hidden HTML at 6 and any row at 7 saves rows 5, 6 and
     * 7 as visible and reloads. Returns false only for non-HTML rows.
     */
    private boolean isCorHtml(LessonContent lessonContent) {
        // go to next html if exists
        if (!isCorrectType(lessonContent, LessonContentType.HTML)) {
            return false;
        }
        saveLesson(lessonContent, 0, true);
        LessonContent nextLessonContent;
        // With no row two past the click, only this HTML row is unlocked before reloading.
        if (listRoot.size() <= positionIndex + 2) {
            initListView();
            return true;
        }
        nextLessonContent = listRoot.get(positionIndex + 2);
        boolean nextVisible = nextLessonContent.getVisible();
        if (!nextVisible) {
            if (isCorrectType(nextLessonContent, LessonContentType.EX1)) {
                saveLesson(nextLessonContent.getExercises().get(0), 0, true);
            } else {
                mAdapter.getItem(positionIndex + 2).setVisible(true);
                saveLesson(nextLessonContent, 0, true);
            }
        }
        // A row two ahead that was hidden has just been shown, so the list is reloaded.
        if (listRoot.size() <= positionIndex + 3 || nextVisible) {
            // A row two ahead that was already visible ends the step with nothing further unlocked
            // and no reload.
            if (!nextVisible) {
                initListView();
            }
            return true;
        }
        if (isCorrectType(nextLessonContent, LessonContentType.HTML)) {
            LessonContent thriLesContent = listRoot.get(positionIndex + 3);
            mAdapter.getItem(positionIndex + 3).setVisible(true);
            saveLesson(thriLesContent, 0, true);
        }
        initListView();
        return true;
    }

    /**
     * For a clicked HTML row followed by more HTML, walks forward saving each hidden HTML row as
     * visible until the first non-HTML row, which is shown and ends the walk. For example, HTML at
     * 2, 3 and 4 followed by a word row at 5: clicking 2 saves 3 and 4 and shows 5. When the next
     * row is not HTML, isCorrectEndHtml decides. A clicked HTML that is the last row changes
     * nothing but returns true, so the other handlers are skipped.
     */
    private boolean isCorrectHtml(LessonContent lessonContent) {
        // go to HTML if contains
        // or go to HTML with ex
        // or show exercise if ex not complete
        if (!isCorrectType(lessonContent, LessonContentType.HTML)) {
            return false;
        }
        if (listRoot.size() <= positionIndex + 1) {
            return true;
        }
        LessonContent nextLessonContent = listRoot.get(positionIndex + 1);
        if (isCorrectType(nextLessonContent, LessonContentType.HTML)) {
            // if next lesson content has type html
            do {
                positionIndex++;
                lessonContent = listRoot.get(positionIndex);
                if (!isCorrectType(lessonContent, LessonContentType.HTML)) {
                    // show next lessonContent if next lesson content exist but content not html
                    mAdapter.getItem(positionIndex).setVisible(true);
                    listRoot.get(positionIndex).setVisible(true);
                    initListView();
                    return true;
                }
                saveLessonH(lessonContent);
            } while (listRoot.size() > positionIndex + 1);
            //  if next lesson content has type html
            initListView();
            return true;
        } else {
            return isCorrectEndHtml(lessonContent, nextLessonContent);
        }
    }

    /**
     * Writes a row only while it is hidden and keeps its completeCount, so rows already unlocked
     * are not saved again.
     */
    private void saveLessonH(LessonContent lessonContent) {
        if (!lessonContent.getVisible()) {
            saveLesson(lessonContent, lessonContent.getCompleteCount(), true);
        }
    }

    /**
     * Sets the flags on the given row object and persists it; the adapter is not notified here, so
     * the change shows after the next InitListTask.
     */
    private void saveLesson(LessonContent lessonContent, int completeCount, boolean visible) {
        lessonContent.setVisible(visible);
        lessonContent.setCompleteCount(completeCount);
        mLessonContentDBService.save(lessonContent);
    }

    /**
     * Handles a clicked HTML row whose next row is not HTML. The next row is flagged visible in
     * the adapter; an exercise group then gets its first exercise saved as visible. Any other next
     * row is saved visible with the clicked row's completeCount when the row after it is hidden.
     * Both paths reload, except when the next row is the last one, which is only flagged in the
     * adapter.
     */
    private boolean isCorrectEndHtml(LessonContent lessonContent, LessonContent nextLessonContent) {
        // if next content is ex or next is end lesson
        if (listRoot.size() < positionIndex + 2) {
            return true;
        }
        mAdapter.getItem(positionIndex + 1).setVisible(true);
        if (nextLessonContent.getTypeStr().equals(LessonContentType.EX1.name())) {
            // if ex next contains
            saveLesson(nextLessonContent.getExercises().get(0), 0, true);
            initListView();
            return true;
        }
        // if next is exit lesson
        if (!(listRoot.size() <= positionIndex + 2)) {
            LessonContent nextNextLessonContent;
            nextNextLessonContent = listRoot.get(positionIndex + 2);
            if (!nextNextLessonContent.getVisible()) {
                saveLesson(nextLessonContent, lessonContent.getCompleteCount(), true);
            }
            initListView();
            return true;
        }
        return true;
    }

    /**
     * Finds where positionIndexClick sits in the clicked word row's SIM value list. Before the
     * last entry, isCorrectThirthSim unlocks what follows. On the last entry the row is marked
     * COMPLETE and saved with completeCount set to that index plus one, then isUpdateSim may
     * unlock a following word. For example, with three entries and a click matching the third, i
     * is 2 and the row is saved with completeCount 3. A click value absent from a non-empty list
     * gives -1 and takes the first path.
     */
    private boolean isCorrectSim(LessonContent lessonContent) {
        // if sim not end show next sim and as and if sim end go to next lesson if exists
        // and show exercise if exit contains and not ready
        if (!isCorrectType(lessonContent, LessonContentType.SIM)) {
            return false;
        }
        int size = lessonContent.getValue().getSIMValue().size();
        int i = lessonContent.getValue().getSIMValue().indexOf(positionIndexClick);
        if (i < size - 1) {
            return isCorrectThirthSim(lessonContent);
        } else {
            lessonContent.getValue().setStatus(ExerciseValue.Status.COMPLETE);
            saveLesson(lessonContent, i+1, true);
        }
        try {
            // With no row after the clicked one the lookup throws and is only logged, so the
            // reload still happens.
            isUpdateSim(listRoot.get(positionIndex + 1), lessonContent);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        initListView();
        return true;
    }

    /**
     * Decides on the row right after a clicked word that is not the last entry: an exercise group
     * gets its first exercise unlocked, reloading only if it was hidden, an HTML row goes to
     * isCorHtml, and a SIM word goes to isUpdateSim. Any other type returns false, so onEvent
     * falls through to isCorrectEx.
     */
    private boolean isCorrectThirthSim(LessonContent lessonContent) {
        LessonContent thriLesContent;
        thriLesContent = listRoot.get(positionIndex + 1);
        if (thriLesContent.getTypeStr().equals(LessonContentType.EX1.name())) {
            // if ex next contains
            if (!thriLesContent.getExercises().get(0).getVisible()) {
                saveLesson(thriLesContent.getExercises().get(0), 0, true);
                initListView();
            }
            return true;
        } else if (isCorHtml(thriLesContent)) {
            return true;
        } else {
            if (isCorrectType(thriLesContent, LessonContentType.SIM)) {
                // update next word?
                isUpdateSim(thriLesContent, lessonContent);
                initListView();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles clicks on rows that are neither SIM nor HTML, which are the exercise groups. A
     * following HTML row is saved visible with completeCount 0 and no reload; a following word row
     * is saved visible with its count kept, then the list is reloaded. Other followers return
     * false and nothing changes.
     */
    private boolean isCorrectEx(LessonContent lessonContent) {
        // go to next lesson content if it is html or sim
        if (isCorrectType(lessonContent, LessonContentType.SIM) || isCorrectType(lessonContent, LessonContentType.HTML)) {
            return false;
        }
        // An exercise row that is last has no next row to show.
        if (listRoot.size() <= positionIndex + 1) {
            return true;
        }
        LessonContent nextLessonContent = listRoot.get(positionIndex + 1);
        mAdapter.getItem(positionIndex + 1);
        if (isCorrectType(nextLessonContent, LessonContentType.HTML)) {
            saveLesson(nextLessonContent, 0, true);
            return true;
        }
        if (isCorrectType(nextLessonContent, LessonContentType.SIM)) {
                // next lesson
                saveLesson(nextLessonContent, nextLessonContent.getCompleteCount(), true);
                initListView();
                return true;
        }
        return false;
    }

    @EventBusReceiver
    public void onEvent(ClickElementListEvent event) {
        positionIndex = event.getPosition();
        positionIndexClick = event.getPositionCount();
        LessonContent lessonContent = mAdapter.getItem(positionIndex);
        if (isFirstCheckVolume) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The dialog opens when the music stream's volume index is below 6; it is not shown
            // again even if the volume stays low.
            if (currentVolume < 6) {
                DialogUtil.showVolumeDialog(getActivity());
            }
            isFirstCheckVolume = false;
        }
        // save position list before click
        positionUtil.setPosition(listView.getFirstVisiblePosition());
        // The toast reflects the list as it was before this click is applied.
        isPageComplite();
        if (mAdapter.getCount() == 1) {
            // if first lesson show next
            lessonContent.setVisible(true);
            lessonContent.setCompleteCount(0);
            mLessonContentDBService.save(lessonContent);
            return;
        }
        if (listRoot.size() < positionIndex + 1) {
            LessonContent sibling = mAdapter.getItem(positionIndex + 1);
            sibling.setVisible(true);
        }
        if (isCorrectHtml(lessonContent)) {
            return;
        }
        if (isCorrectSim(lessonContent)) {
            return;
        }
        if (isCorrectEx(lessonContent)) {
            return;
        }
    }

    /**
     * Shows the next-page toast when the last row of listRoot counts as finished. That is a
     * visible HTML row, a word row with COMPLETE status, or an exercise group whose last exercise
     * is in-the-end or has reached a maxCount above 0. Other row types give no toast. It needs a
     * non-empty listRoot and runs on each click and after each reload.
     */
    public void isPageComplite() {
        boolean isToast = true;
        LessonContent last = listRoot.get(listRoot.size() - 1);
        switch (last.getLessonContentType()) {
            case EX1: {
                LessonContent ex = last.getExercises().get(last.getExercises().size() - 1);
                if ((ex.getValue().getCompleteWordCount() < ex.getMaxCount() || ex.getMaxCount() <= 0) && !ex.getInTheEnd()) {
                    isToast = false;
                }
                break;
            }
            case HTML:
                isToast = last.getVisible();
                break;
            case SIM:
                isToast = last.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE);
                break;
            default:
                isToast = false;
                break;
        }
        if (isToast) {
            Toast.makeText(getActivity(), R.string.warning_next_page, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the row after the clicked word is also a word row and the row after that is missing or
     * hidden, the clicked row's completeCount goes up by one and the next word is saved visible.
     * Example: words at rows 0, 1 and 2 with row 2 hidden; clicking row 0, whose count is its word
     * index 0, saves it with 1 and saves row 1 visible. HTML and exercise followers change
     * nothing.
     */
    private void isUpdateSim(LessonContent nextLessonContent, LessonContent lessonContent) {
        // update next word?
        if (isCorrectType(nextLessonContent, LessonContentType.SIM)) {
            if (positionIndex + 2 >= listRoot.size() || !listRoot.get(positionIndex + 2).getVisible()) {

                lessonContent.setCompleteCount(lessonContent.getCompleteCount() + 1);
                mLessonContentDBService.save(lessonContent);

                nextLessonContent.setVisible(true);
                nextLessonContent.setCompleteCount(nextLessonContent.getCompleteCount());
                mLessonContentDBService.save(nextLessonContent);
            }
        }
        if (isCorrectType(nextLessonContent, LessonContentType.HTML)) {
            // do nothing
        }
        if (isCorrectType(nextLessonContent, LessonContentType.EX1)) {
            // do nothing
        }
    }

    @EventBusReceiver
    public void onEvent(UpdateListEvent eventUpdate) {
        super.onEvent(eventUpdate);
        if (isShowEx8) {
            listEx8 = getEx8XontentList();
            if (listId.isEmpty()) {
                listId = lessonDBService.getLessonListId(weekNumber);
            }
            listEnd = mLessonContentDBService.readEndList(listId);
        }
        initListView();
    }

    @Override
    protected void refreshProgress() {
        loadingView.setVisibility(View.VISIBLE);
        List<LessonContent> contentList = mLessonContentDBService.readByLessonId(weekNumber, lessonId);
        contentList.addAll(listEnd);
        int completeExerciseCount = 0;
        for (LessonContent lessonContent : contentList) {
            lessonContent.setVisible(false);
            lessonContent.setCompleteCount(0);
            if (lessonContent.isExercise()) {
                boolean isStatusOld = lessonContent.getValue().getStatusOld() != null;
                if (isStatusOld) {
                    isStatusOld =
                            !lessonContent.getValue().getStatusOld()
                                    .equals(ExerciseValue.Status.NOT_STARTED.name());
                }
                if (!lessonContent.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED) || isStatusOld) {
                   completeExerciseCount++;
                }
                lessonContent.getValue().setCompleteWordCount(0);
                lessonContent.getValue().setStatus(ExerciseValue.Status.NOT_STARTED);
                lessonContent.getValue().setStatusOld(null);
                // Exercise values are saved through their own service; other rows only have their
                // value's status changed on the object before the row is saved.
                mExerciseValueDBService.save(lessonContent.getValue());

            } else {
                lessonContent.getValue().setStatus(ExerciseValue.Status.NOT_STARTED);
            }
            mLessonContentDBService.save(lessonContent);
        }
        //minus progress week
        WeekDBService weekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        Week week = weekDBService.readByWeekNumber(weekNumber);
        week.setCompleteExerciseCount(week.getCompleteExerciseCount() - completeExerciseCount);
        // A total exercise count of 0 is stored as 1, so the week keeps a non-zero total.
        week.setAllExerciseCount(week.getAllExerciseCount() == 0 ? 1 : week.getAllExerciseCount());
        weekDBService.saveCheck(week);
        mAdapter = null;
        initListView();
        listView.setSelection(0);
        loadingView.setVisibility(View.GONE);
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_lessons_list;
    }

    /**
     * Returns the EX8 rows for the lessons of the current week, or a new empty list when the week
     * has no lessons; the cached listId is not touched.
     */
    private List<LessonContent> getEx8XontentList() {
        List<Long> idL = lessonDBService.getLessonListId(weekNumber);
        if (!idL.isEmpty()) {
            return mLessonContentDBService.readListLessonEX8(weekNumber, idL);
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new row object per source row with the same id, type, order, lesson id, flags and
     * counts, so visibility changes on a clone don't reach the source row. The value and exercise
     * list are handed to the clone's setters as the objects taken from the source row.
     */
    public static List<LessonContent> cloneList(List<LessonContent> list) {
        List<LessonContent> clone = new ArrayList<LessonContent>(list.size());
        for (LessonContent item : list) {
            LessonContent lessonContent = new LessonContent(item.getId(), item.getTypeStr(), item.getOrder(), item.getLessonId(), item.getVisible(), item.getInTheEnd(), item.getCompleteCount(), item.getMaxCount());
            lessonContent.setImageId(item.getImageId());
            lessonContent.setValue(item.getValue());
            lessonContent.setExercises(item.getExercises());
            clone.add(lessonContent);
        }
        return clone;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save position list
        positionUtil.setPosition(listView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * Size of the displayed list when the current task started; onPostExecute keeps the adapter
     * only when the new list has the same size.
     */
    private int finalMaxSize;

    /**
     * Rebuilds the list in two passes in doInBackground, getLessonContentList grouping exercises
     * and updateList expanding SIM rows and fixing visibility, then installs it on the UI thread
     * in onPostExecute. Each initListView call starts a separate task.
     */
    private class InitListTask extends AsyncTask<Void, Void, List<LessonContent>> {

        /**
         * The grouped list this task builds off the UI thread. The fragment's listRoot, which
         * clicks index, is replaced only in onPostExecute.
         */
        private List<LessonContent> listRoot;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<LessonContent> doInBackground(Void... lessonContents) {
            // synchronization list sim as and exercise into one list
            finalMaxSize = LessonListFragment.this.listRoot.size();
            // The task's listRoot holds the grouped list, with lesson content plus synthetic
            // exercise groups. The update helpers read this field through indexOf and getIndex, so
            // they see the same list that is passed to updateList.
            listRoot = getLessonContentList();
            return updateList(listRoot);
        }

        @Override
        protected void onPostExecute(List<LessonContent> lessonS) {
            // The rows are cloned before the fragment and adapter get them. With an unchanged size
            // and an existing adapter the adapter receives the new list and is notified; otherwise
            // a new adapter is created and attached.
            super.onPostExecute(lessonS);
            listRoot = cloneList(lessonS);
            LessonListFragment.this.listRoot = listRoot;
            if (finalMaxSize == listRoot.size() && mAdapter != null) {
                mAdapter.setModels(listRoot);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter = new LessonListAdapter(getActivity(), listRoot, mNavigationHandler, weekNumber, isShowEx8);
                listView.setAdapter(mAdapter);
            }
            isPageComplite();
            loadingView.setVisibility(View.GONE);

            // An already scrolled list makes its own position the saved one; at the top, a
            // non-zero saved position is selected after a 100 ms delay.
            if (listView.getFirstVisiblePosition() != 0) {
                // init position lesson
                positionUtil.setPosition(listView.getFirstVisiblePosition());
            } else {
                if (positionUtil.getPosition() == 0) {
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the screen in the meantime.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(positionUtil.getPosition());
                            }
                        });
                    }
                }, 100);

            }
        }

        /**
         * Fills listId, listEx8 and listEnd from the database while they are empty, then appends
         * each end row not already in result. Appended rows are hidden, except the first row of
         * listEnd, which copies the visibility of result's last row at that moment. The flags are
         * set on the cached objects in listEnd.
         */
        private void addEndList(List<LessonContent> result) {
            if (listId.isEmpty()) {
                listId = lessonDBService.getLessonListId(weekNumber);
            }
            if (listEx8.isEmpty()) {
                listEx8 = getEx8XontentList();
            }
            if (listEnd.isEmpty()) {
                listEnd = mLessonContentDBService.readEndList(listId);
            }
            for (LessonContent lessonContent : listEnd) {
                if (!result.contains(lessonContent)) {
                    lessonContent.setVisible(false);
                    if (listEnd.indexOf(lessonContent) == 0) {
                        lessonContent.setVisible(result.get(result.size() - 1).getVisible());
                    }
                    result.add(lessonContent);
                }
            }
        }

        /**
         * With isShowEx8 the end rows and then all cached EX8 rows are appended after the lesson's
         * rows; the EX8 rows are hidden except the first, which follows the row before it.
         */
        private List<LessonContent> initListPlusEx8 () {
            List<LessonContent> result = mLessonContentDBService.readByLessonId(weekNumber, lessonId);
            if (isShowEx8) {
                addEndList(result);
                LessonContent last;
                for (LessonContent lessonContent : listEx8) {
                    lessonContent.setVisible(false);
                    if (listEx8.indexOf(lessonContent) == 0) {
                        last = result.get(result.size() - 1);
                        lessonContent.setVisible(last.getVisible());
                    }
                }
                result.addAll(listEx8);
            }
            return result;
        }

        /**
         * Looks at the flat row after index i. A started EX1–EX7 row that has reached maxCount
         * words raises the group's completeCount. A non-exercise row stops grouping with -1.
         * Otherwise the row joins the group unless it is in-the-end while isShowEx8 is false, and
         * i + 1 is returned either way, so a left-out row is still consumed.
         */
        private int addNextExercise(LessonContent lessonContent, int i, List<LessonContent> resultMain) {
            LessonContent exercise;
            exercise = resultMain.get(i + 1);
            if ((isExerciseNot8(exercise) && (!exercise.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED)) &&
                    (exercise.getMaxCount() <= exercise.getValue().getCompleteWordCount()))) {
                    lessonContent.setCompleteCount(lessonContent.getCompleteCount()+1);
            }
            if (!exercise.isExercise()) {
                return -1;
            }
            if ((!exercise.getInTheEnd() && !isShowEx8) || isShowEx8) {
                lessonContent.getExercises().add(exercise);
            }
            return i + 1;
        }

        /**
         * Here result is the flat source list and resultMain the grouped output. The group is
         * shown only when its last exercise is visible and either COMPLETE or at maxCount words.
         * If this throws, for instance on a group left empty because its only exercise was an
         * in-the-end row, the error is logged and both the group and the next flat row are shown.
         */
        private int addLesson (LessonContent lessonContent, int i, List<LessonContent> result, List<LessonContent> resultMain) {
            LessonContent siblingContent;
            try {
                int nextIndex;
                while (i + 1 < result.size() && (nextIndex = addNextExercise(lessonContent, i, result)) != -1) {
                    i = nextIndex;
                }
                lessonContent.setVisible(false);
                siblingContent = lessonContent.getExercises().get(lessonContent.getExercises().size() - 1);
                if (siblingContent.getVisible() && (siblingContent.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE) ||
                        siblingContent.getValue().getCompleteWordCount() >= siblingContent.getMaxCount())) {
                    lessonContent.setVisible(true);
                }
            } catch (Exception e) {
                Log.e(LessonListFragment.class.getSimpleName(), e.getMessage(), e);
                LessonContent next;
                if (i + 1 < result.size()) {
                    next = result.get(i + 1);
                    next.setVisible(true);
                }
                lessonContent.setVisible(true);
            }
            return addLesNewList(lessonContent, i, result, resultMain);
        }

        /**
         * A visible HTML flat row just before index i shows the group; for a one-exercise group
         * this is the row right before it. With flat rows HTML(0, visible) and EX2(1), i is 1 and
         * the group becomes visible. Groups with no exercises are not added.
         */
        private int addLesNewList(LessonContent lessonContent, int i, List<LessonContent> result, List<LessonContent> resultMain) {
            LessonContent prev;
            if (i > 0) {
                prev = result.get(i - 1);
                if (prev.getTypeStr().equals(LessonContentType.HTML.name())) {
                    if (prev.getVisible()) {
                        lessonContent.setVisible(true);
                    }
                }
            }
            if (!lessonContent.getExercises().isEmpty()) {
                // does not create empty exercise block
                resultMain.add(lessonContent);
            }
            return i;
        }

        /**
         * An HTML row after an exercise is hidden while that exercise's maxCount exceeds its word
         * count and its exercise list is non-empty, and shown otherwise; after any other row it
         * copies that row's visibility. Non-exercise rows go to result and null is returned, while
         * exercise rows are returned so the caller starts a group.
         */
        private LessonContent getLessonContentListI (List<LessonContent> resultMain, List<LessonContent> result, int i) {
            LessonContent prev;
            LessonContent lessonContent = resultMain.get(i);
            if (i > 0 && lessonContent.getTypeStr().equals(LessonContentType.HTML.name())) {
                prev = resultMain.get(i - 1);
                if (prev.isExercise()) {
                    if (prev.getMaxCount() > prev.getValue().getCompleteWordCount() && !prev.getExercises().isEmpty()) {
                        lessonContent.setVisible(false);
                    } else {
                        lessonContent.setVisible(true);
                    }
                } else {
                    lessonContent.setVisible(prev.getVisible());
                }
            }
            if (!lessonContent.isExercise()) {
                result.add(lessonContent);
                return null;
            } else {
                return lessonContent;
            }
        }

        // return correct list
        private List<LessonContent> getLessonContentList () {
            // add exercise to lesson content
            List<LessonContent> resultMain = initListPlusEx8();
            List<LessonContent> result = new ArrayList<>();
            LessonContent lessonContent;

            for (int i = 0; i < resultMain.size(); i++) {
                lessonContent = getLessonContentListI(resultMain, result, i);
                if (lessonContent != null) {
                    // Each run of exercises is wrapped in a new row typed EX1 that keeps them in
                    // its exercise list and counts qualifying ones in its completeCount.
                    LessonContent lessonSib = new LessonContent();
                    lessonSib.setLessonContentType(LessonContentType.EX1);
                    LessonContent sibling = resultMain.get(i);
                    lessonSib.setCompleteCount(0);
                    // Together these checks keep the first exercise unless it is in-the-end while
                    // isShowEx8 is false.
                    if (!sibling.getInTheEnd()) {
                        lessonSib.getExercises().add(sibling);
                    }
                    if (sibling.getInTheEnd() && isShowEx8) {
                        lessonSib.getExercises().add(sibling);
                    }
                    // The first exercise counts toward the group once it is started. Later ones,
                    // in addNextExercise, must also reach maxCount words.
                    if (isExerciseNot8(sibling) && (!sibling.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED))) {
                        lessonSib.setCompleteCount(lessonSib.getCompleteCount()+1);
                    }
                    // addLesson returns the last flat index it consumed, so the loop's increment
                    // moves to the first row after the group.
                    i = addLesson(lessonSib, i, resultMain, result);
                }
            }
            return result;
        }

        /**
         * A SIM row with words gets maxCount set to its word count and takes visibility from the
         * previous output row when it is not first in listRoot. It is then replaced in result by
         * one row per word, and a SIM row without words is dropped. Other rows go to addNoSimUpd.
         */
        private boolean initLessUpd(LessonContent lessonContent, List<LessonContent> result) {
            if (lessonContent.getTypeStr().equals(LessonContentType.SIM.name())) {
                List<VocabWord> vocabWords = lessonContent.getValue().getVocabWords();
                if (vocabWords.isEmpty()) {
                    return true;
                }
                // A missing count is treated as 0 so word rows can compare their index with it.
                if (lessonContent.getCompleteCount() == null) {
                    lessonContent.setCompleteCount(0);
                }
                lessonContent.setMaxCount(vocabWords.size());
                if (listRoot.indexOf(lessonContent) > 0) { // if not first lesson
                    initVisible(lessonContent, result.get(result.size() - 1));
                }
                LessonContent simContentTemporary;
                for (int i = 0; i < vocabWords.size(); i++) {
                    simContentTemporary = getContentTemporary(vocabWords.get(i), lessonContent, i);
                    result.add(simContentTemporary);
                }
            } else {
                addNoSimUpd(lessonContent, result);
            }
            return false;
        }

        /**
         * An exercise group whose completeCount has reached its number of exercises shows the next
         * row of listRoot; for example, two exercises and completeCount 2 unlock the row after the
         * group. An HTML row takes visibility from the previous output row, or is shown as the
         * first row, and a visible one is marked COMPLETE. Every non-SIM row is appended.
         */
        private void addNoSimUpd(LessonContent lessonContent, List<LessonContent> result) {
            if ((lessonContent.getTypeStr().equals(LessonContentType.EX1.name()))) {
                int completeCount = lessonContent.getCompleteCount();
                int exerciseCount = lessonContent.getExercises().size();
                int position = listRoot.indexOf(lessonContent) + 1;
                if (position <= listRoot.size() - 1 && completeCount >= exerciseCount) {
                    listRoot.get(position).setVisible(true);
                }
                addNoSimEx(result, lessonContent);
            }
            if ((lessonContent.getTypeStr().equals(LessonContentType.HTML.name()))) {
                int position = getIndex(lessonContent);
                if (position != -1) {
                    if (position > 0) {
                        initVisible(lessonContent, result.get(result.size() - 1));
                    } else {
                        lessonContent.setVisible(true);
                    }
                }
                if (lessonContent.getVisible()) {
                    lessonContent.getValue().setStatus(ExerciseValue.Status.COMPLETE);
                }
            }
            result.add(lessonContent);
        }

        /**
         * The group and its first exercise copy the last output row's visibility, and a hidden
         * word row before them keeps them hidden. An empty result leaves them unchanged, and a
         * group without exercises only logs the error.
         */
        private void addNoSimEx(List<LessonContent> result, LessonContent lessonContent) {
            if (!result.isEmpty()) {
                LessonContent prevContent = result.get(result.size() - 1);
                boolean isVisible = prevContent.getVisible();
                if (!isVisible && prevContent.getTypeStr().equals(LessonContentType.SIM.name())) {
                    if (prevContent.getVisible() &&
                            (prevContent.getValue().getSIMValue().size() <= prevContent.getCompleteCount())) {
                        isVisible = true;
                    } else {
                        isVisible = false;
                    }
                }
                lessonContent.setVisible(isVisible);
                try {
                    // set visible for first ex
                    lessonContent.getExercises().get(0).setVisible(isVisible);
                } catch (Exception e) {
                    Log.e(LessonListFragment.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }

        /**
         * Returns the first position in listRoot whose row has the same id, taking a row with a
         * null id as a match, or -1 when none matches.
         */
        private int getIndex(LessonContent lessonContent) {
            int position = -1;
            for (LessonContent sib : listRoot) {
                if (sib.getId() != null && !sib.getId().equals(lessonContent.getId())) {
                    continue;
                }
                position = listRoot.indexOf(sib);
                break;
            }
            return position;
        }

        /**
         * After all rows are converted, the first two output rows are forced visible, and the
         * third too when the second is HTML, so a list starting HTML, HTML, word shows all three.
         * At least one output row is expected.
         */
        private List<LessonContent> updateList (List < LessonContent > listRoot) {
            // show only words that are past time
            List<LessonContent> result = new ArrayList<>();
            for (LessonContent lessonContent : listRoot) {
                initLessUpd(lessonContent, result);
            }
            result.get(0).setVisible(true);
            if (result.size() > 1) {
                result.get(1).setVisible(true);
                if (result.get(1).getLessonContentType().equals(LessonContentType.HTML)) {
                    if (result.size() > 2) {
                        result.get(2).setVisible(true);
                    }
                }
            }
            return result;
        }

        /**
         * After a word row only a COMPLETE status shows this row; after HTML it copies that row's
         * visibility; after a group, initDefault decides.
         */
        private void initVisible(LessonContent lessonContent, LessonContent siblingContent) {
            switch (siblingContent.getLessonContentType()) {
                case SIM: lessonContent.setVisible(siblingContent.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE)); break;
                case HTML: lessonContent.setVisible(siblingContent.getVisible()); break;
                default: initDefault(lessonContent, siblingContent); break;
            }
        }

        /**
         * Uses the previous group's last exercise: the row is hidden only when that exercise is
         * unfinished (below maxCount words or NOT_STARTED), has no old status besides NOT_STARTED
         * and is not in-the-end. With maxCount 10, 4 words done, started, no old status and not
         * in-the-end, the row is hidden; at 10 words it shows.
         */
        private void initDefault(LessonContent lessonContent, LessonContent siblingContent){
            List<LessonContent> contents = siblingContent.getExercises();
            LessonContent last;
            last = contents.get(siblingContent.getExercises().size() - 1);
            boolean isStatusOld = last.getValue().getStatusOld() != null;
            if (isStatusOld) {
                isStatusOld = !last.getValue().getStatusOld().equals(ExerciseValue.Status.NOT_STARTED.name());
            }
            lessonContent.setVisible(!((last.getMaxCount() > last.getValue().getCompleteWordCount()
                    || last.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED)) && !isStatusOld && !last.getInTheEnd()));
        }

        /**
         * Each word row carries its word index as completeCount and a new value holding only that
         * word. It is visible when the index is at most the source's completeCount and the source
         * is visible: with completeCount 1, words 0 and 1 show and word 2 stays hidden.
         */
        private LessonContent getContentTemporary (VocabWord word, LessonContent
        contentOld, int i){
            LessonContent simContentTemporary = new LessonContent();
            simContentTemporary.setId(contentOld.getId());
            simContentTemporary.setLessonId(contentOld.getLessonId());
            simContentTemporary.setOrder(contentOld.getOrder());
            simContentTemporary.setTypeStr(contentOld.getTypeStr());
            simContentTemporary.setCompleteCount(i);
            simContentTemporary.setVisible(i <= contentOld.getCompleteCount() && contentOld.getVisible());
            ExerciseValue value = new ExerciseValue();
            value.setId(contentOld.getValue().getId());
            value.setIntArrayStr(contentOld.getValue().getIntArrayStr());
            value.setStatus(contentOld.getValue().getStatus());
            value.setCompleteWordCount(contentOld.getValue().getCompleteWordCount());
            value.setLessonContentId(contentOld.getValue().getLessonContentId());
            List<VocabWord> words = new ArrayList<>();
            words.add(word);
            value.setVocabWords(words);
            simContentTemporary.setValue(value);
            simContentTemporary.setImageId(word.getSource());
            return simContentTemporary;
        }

        /*
        * exercise types EX1..EX7, not 8
        * */
        private boolean isExerciseNot8(LessonContent lessonContent) {
            boolean isSib;
            switch (lessonContent.getLessonContentType()) {
                case EX1:
                case EX2:
                case EX3:
                case EX4:
                case EX5:
                case EX6:
                case EX7:
                    isSib = true;
                    break;
                default:
                    isSib = false;
                    break;
            }
            return isSib;
        }
    }
}
