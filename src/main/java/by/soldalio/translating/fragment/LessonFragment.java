/*
 * Shows the lessons of one week as a list and sends a tap on a row to WorkModeActivity,
 * LessonListFragment or TotalRecallActivity. initActions starts InitListTask, which reads the week
 * and its lessons from the database off the UI thread. In workData it works out which lessons are
 * unlocked, saves them back, and appends a synthetic "total recall" row. Its onPostExecute stores
 * the lessons in listRoot and builds the adapter in initListView, so listRoot and listModel must
 * stay index-aligned. The popup menu's remove item runs RemoveTask, which deletes the week and
 * leaves the screen; both tasks rely on weekNumber, which the shown code sets only from the
 * arguments in initToolbar.
 */
package by.soldalio.translating.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import by.soldalio.translating.R;
import by.soldalio.translating.TotalRecallActivity;
import by.soldalio.translating.WorkModeActivity;
import by.soldalio.translating.adapter.LessonAdapter;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.LessonModel;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.util.CorrectExUtil;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.PositionUtil;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.view.ToolbarView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Загружает список{@link by.soldalio.translating.model.LessonModel} названий уроков
 * в зависимости от выбраной недели и представляет их в ListView
 * {@link by.soldalio.translating.adapter.LessonAdapter } <br/>
 * При нажатии на отдельную строчку ListView, в зависимости от условий,
 * перенаправляет пользователя на {@link by.soldalio.translating.fragment.LessonListFragment}
 * или {@link by.soldalio.translating.WorkModeActivity}
 */

public class LessonFragment extends BaseFragment {

    /**
     * Request code for WorkModeActivity; onActivityResult reacts only to it, opening the lesson
     * list on RESULT_CODE_NEXT and doing nothing on RESULT_CODE_CLOSE.
     */
    public static final int REQUEST_CODE = 2045;
    public static final int RESULT_CODE_NEXT = 2046;
    public static final int RESULT_CODE_CLOSE = 2047;

    private RelativeLayout loadingView;
    /**
     * Seeded from the KEY_WEEK_POSITION argument but recomputed on every tap in onItemLesson, then
     * passed on under the same key.
     */
    private boolean isShowEx8;
    private String title;
    /**
     * Parallel to listModel: index i in both lists describes the same row, and after a non-empty
     * load the last entry of each is the total recall row.
     */
    private List<Lesson> listRoot = new ArrayList<>();
    private List<LessonModel> listModel = new ArrayList<>();
    private ListView listView;
    private LessonAdapter mAdapter;
    /**
     * Index of the last opened lesson in listRoot; startWorkScreen uses it, and onActivityResult
     * falls back to it.
     */
    private int mSelectLesson = 0;
    public static final String KEY_WEEK_NUMBER_REAL = "week_number_real";
    public static final String KEY_WEEK_POSITION = "week_position";
    public static final String KEY_WEEK_NUMBER = "week_number";
    public static final String KEY_TITLE = "title";
    private Week model;
    private String totalRecTitle;
    private LessonDBService dbService = DaoServiceFactory
            .getInstance()
            .getService(LessonDBService.class);
    /**
     * Count of real lessons read from the database, taken before the total row is appended, so a
     * row whose position equals it is the total row; with 5 lessons, rows 0–4 are lessons and row
     * 5 is the total.
     */
    private int finalMaxSize;
    /**
     * True when the week's Ex8 percentage reaches 100; it unlocks the total row and shows the
     * next-week dialog after every load.
     */
    private boolean lastWeekComplite = false;
    private WeekDBService weekDBService = DaoServiceFactory
            .getInstance()
            .getService(WeekDBService.class);
    /**
     * Only used for the isShowEx8 check and as an extra for WorkModeActivity; navigation and
     * database reads use weekNumber.
     */
    private int weekNumberReal;


    @Override
    protected void mapViews(View view) {
        loadingView = (RelativeLayout) view.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.listView);
        totalRecTitle = getString(R.string.total_recal);
        // The boolean result is ignored; the call is made only so that a resolvable Play services
        // error shows its dialog.
        isGooglePlayServicesAvailable();

    }

    /**
     * Проверяет доступность Google Play services на устройстве
     * и при исправимой ошибке показывает диалог.
     */
    private boolean isGooglePlayServicesAvailable() {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int result = api.isGooglePlayServicesAvailable(getActivity());

        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(getActivity(), result, 2404)
                        .show();
            }

            // Unresolvable errors also return false, but no dialog is shown for them.
            return false;
        }

        return true;
    }

    /**
     * Позволяет инициализировать toolbar.
     * На основе принятых аргументов устанавливаем необходимы атрибуты логики.
     *
     * @param toolbar {@link ToolbarView}
     */
    @Override
    public void initToolbar(ToolbarView toolbar) {
        super.initToolbar(toolbar);
        Bundle b = getArguments();
        // Without arguments, title stays null, the other fields keep their defaults and the
        // toolbar text is left unchanged.
        if (null != b) {
            weekNumber = b.getInt(KEY_WEEK_NUMBER);
            isShowEx8 = b.getBoolean(KEY_WEEK_POSITION);
            weekNumberReal = b.getInt(KEY_WEEK_NUMBER_REAL);
            title = b.getString(KEY_TITLE);
            mToolbar.setText(title);
        }
        mToolbar.showCloseMenuIcon();
        mToolbar.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        mToolbarShadow.setVisibility(View.GONE);
    }

    /**
     * Позволяет отрисовать popupMenu для возможного удаления недели
     *
     * @param v {@link View}
     */

    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.menu_lesson);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return itemMenuClick(item, popupMenu);
            }
        });

        popupMenu.show();
    }

    private boolean itemMenuClick(MenuItem item, PopupMenu popupMenu) {
        boolean handle = false;
        int id = item.getItemId();
        if (id == R.id.action_remove) {
            handle = true;
            popupMenu.dismiss();
            // Clears both toolbar listeners so the user cannot navigate or reopen the menu while
            // the removal runs; the screen is then left through onBackPressed.
            mToolbar.setNavigationOnClickListener(null);
            mToolbar.setCloseOnClickListener(null);
            RemoveTask removeTask = new RemoveTask();
            removeTask.execute();
        }

        return handle;
    }

    class RemoveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Deletes the week's lessons by number, then the Week record itself; model is the Week
            // that InitListTask read.
            dbService.removeWeek(weekNumber);
            weekDBService.remevoWeek(model);
            return true;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // With the week deleted, backing out returns the user to the previous screen instead
            // of showing an empty list.
            getActivity().onBackPressed();
        }
    }

    /**
     * Позволяет запустить to-do-тасу в AsyncTask'e {@link InitListTask}
     */
    @Override
    protected void initActions() {
        // Runs on first display and again from onResumeFromBackStack, so the list is reloaded each
        // time the user comes back after finishing an exercise.
        loadingView.setVisibility(View.VISIBLE);
        touchScreen();
        VoiceService.getInstance().stopMedia();
        InitListTask initListTask = new InitListTask();
        initListTask.execute();
    }

    /**
     * Позволяет выяснить, будет ли доступен следующий урок.
     *
     * @param lesson         {@link LessonContent}
     * @param contentVisible boolean
     * @param exStarted      boolean
     * @return boolean
     */

    public boolean initVisible(LessonContent lesson, boolean contentVisible, boolean exStarted) {
        // Decision table: an exercise is visible only if it is correctly started or marked
        // started, and its own flag is set; a SIM item needs its flag plus COMPLETE status or a
        // started mark; anything else uses its own flag. Example: an exercise with maxCount 10, 12
        // words complete, a status other than NOT_STARTED and contentVisible false gives false.
        boolean visible = true;
        if (lesson.isExercise()) {
            if (isCorrectStart(lesson) || exStarted) {
                if (contentVisible)
                    visible = true;
                else
                    visible = false;
            } else {
                visible = false;
            }
        } else {
            if (lesson.getTypeStr().equals(LessonContentType.SIM.name())) {
                if (lesson.getVisible()
                        && (lesson.getValue().getStatus().equals(ExerciseValue.Status.COMPLETE)
                        || exStarted))
                    visible = true;
                else
                    visible = false;
            } else {
                visible = lesson.getVisible();
            }
        }

        return visible;
    }

    /**
     * Поеволяет выяснить, правильно ли запущен экран.
     *
     * @param lesson {@link LessonContent}
     * @return boolean
     */

    private boolean isCorrectStart(LessonContent lesson) {
        // Counts as started when enough words are complete and the status has left NOT_STARTED, or
        // when getInTheEnd is set. Example: maxCount 20 with 15 complete is false unless
        // getInTheEnd is true.
        return (lesson.getMaxCount() <= lesson.getValue().getCompleteWordCount()
                && !lesson.getValue().getStatus().equals(ExerciseValue.Status.NOT_STARTED))
                || lesson.getInTheEnd();
    }

    /**
     * Позволяет инициазировать LessonAdapter, либо переинициализировать при помощи setObject
     */

    public void initListView() {

        // The loading task can finish after the fragment is detached, when no activity is
        // available.
        if (getActivity() == null) {
            return;
        }
        // The first load creates the adapter and its click listener; later loads reuse it, and
        // setObjects is needed because InitListTask builds a new listModel list each time.
        if (mAdapter == null) {
            mAdapter = new LessonAdapter(getActivity(), listModel);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemLesson(position);
                }
            });
        } else {
            mAdapter.setObjects(listModel);
            mAdapter.notifyDataSetChanged();
        }
        // Shown on every reload while the week stays complete, not just once.
        if (lastWeekComplite) {
            DialogUtil.showNextWeekDialog(getActivity());
        }

        loadingView.setVisibility(View.GONE);
    }

    /**
     * Постоянные (неизменяемые) данные для выброра экрана
     *
     * @param lesson {@link LessonContent}
     * @return boolean
     */

    private boolean isScreenFirst(LessonContent lesson) {
        // EX1–EX3, together with the types in isScreenSecond, are the content types for which
        // initExSpeach sends the user to WorkModeActivity.
        return lesson.getLessonContentType() == LessonContentType.EX1
                || lesson.getLessonContentType() == LessonContentType.EX2
                || lesson.getLessonContentType() == LessonContentType.EX3;
    }

    /**
     * Постоянные (неизменяемые) данные для выброра экрана
     *
     * @param lesson {@link LessonContent}
     * @return boolean
     */
    private boolean isScreenSecond(LessonContent lesson) {
        return lesson.getLessonContentType() == LessonContentType.EX5
                || lesson.getLessonContentType() == LessonContentType.EX7
                || lesson.getLessonContentType() == LessonContentType.EX8;
    }

    /**
     * Открывает выбранный урок (или итоговый экран), либо предупреждает,
     * что сначала нужно пройти предыдущий урок
     *
     * @param position int
     */

    public void onItemLesson(int position) {
        // position covers the appended total row, so it can equal finalMaxSize.
        LessonModel listItem = listModel.get(position);
        // workData makes the first lesson always visible, so a hidden row has a position of at
        // least 1 and position - 1 in the warning toast is valid.
        if (listItem.isVisible()) {
            // Only the appended total row has a position equal to finalMaxSize.
            if (position != finalMaxSize) {

                boolean isContainSpeach = initExSpeach(position);
                mSelectLesson = position;
                // True only for the last real lesson; with 5 lessons, only position 4.
                isShowEx8 = (finalMaxSize - 1) == mSelectLesson
                        || (weekNumberReal == 1 && (finalMaxSize - 1) == mSelectLesson);
                // открыть на соотв. уроке
                boolean completePrevWeeks = weekDBService.isCompletePrevWeeks(weekNumber);
                // The work screen opens when the lesson contains one of the listed exercise types,
                // is the last lesson, or all earlier weeks are complete; otherwise the lesson's
                // content list opens.
                if (isContainSpeach || isShowEx8 || completePrevWeeks) {
                    startWorkScreen();
                } else {
                    startLessonListFragment(listRoot.get(mSelectLesson));
                }
            } else {
                startTotalScreen();

            }

        } else {
            // get previous lesson
            Toast.makeText(getActivity(),
                    getString(R.string.warning_lesson, listModel.get(position - 1).getName()),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Позволяет в заданом элементе списка найти соответсвие {@link LessonContentType}
     * и {@link #isScreenFirst(LessonContent)} и {@link #isScreenSecond(LessonContent)}
     *
     * @param position int
     * @return boolean
     */
    private boolean initExSpeach(int position) {
        // Stops at the first matching content; an empty content list returns false.
        boolean exInit = false;
        List<LessonContent> exList = listRoot.get(position).getLessonContents();

        for (LessonContent exItem : exList) {
            exInit = isScreenFirst(exItem) || isScreenSecond(exItem);
            if (exInit) {
                break;
            }
        }

        return exInit;
    }

    /**
     * Запускает {@link WorkModeActivity}
     */

    private void startWorkScreen() {
        Intent workModeIntent = new Intent(getActivity(), WorkModeActivity.class);
        // Extras read by WorkModeActivity; lesson_id is sent as the Lesson's Long id.
        workModeIntent.putExtra("fragmentModeLast", lastWeekComplite);
        workModeIntent.putExtra(KEY_WEEK_NUMBER_REAL, weekNumberReal);
        workModeIntent.putExtra(KEY_WEEK_NUMBER, weekNumber);
        workModeIntent.putExtra(KEY_WEEK_POSITION, isShowEx8);
        workModeIntent.putExtra("lesson_id", listRoot.get(mSelectLesson).getId());

        // Started through the activity with REQUEST_CODE, the code that onActivityResult matches.
        getActivity().startActivityForResult(workModeIntent, REQUEST_CODE);

    }

    /**
     * Запуск {@link by.soldalio.translating.TotalRecallActivity}
     */
    private void startTotalScreen() {
        Intent totalIntent = new Intent(getActivity(), TotalRecallActivity.class);
        Bundle arg = new Bundle();
        arg.putInt(KEY_WEEK_NUMBER, weekNumber);
        totalIntent.putExtras(arg);

        mNavigationHandler.openActivity(totalIntent, true);
    }


    /**
     * Позволяет при возврате к LessonFragment останавливать отсчёт времени
     * и позволяет переинициализировать список LessonModel
     */
    @Override
    public void onResumeFromBackStack() {
        mNavigationHandler.stopServiceTime();
        // Resets the shared position to 0 before the list is rebuilt.
        PositionUtil.getInstance().setPosition(0);
        initActions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_CODE_NEXT:
                        Lesson lesson;
                        try {
                            // Without result data the last tapped lesson is reused; otherwise the
                            // lesson is reread by the returned id, and any failure, such as
                            // missing extras, falls back to the tapped lesson and is logged.
                            if (null == data) {
                                lesson = listRoot.get(mSelectLesson);
                            } else {
                                Bundle b = data.getExtras();
                                lesson = dbService.readById(b.getLong("lesson_id"));
                            }
                        } catch (Exception e) {
                            lesson = listRoot.get(mSelectLesson);
                            Log.e(getClass().getSimpleName(), e.getMessage(), e);
                        }
                        startLessonListFragment(lesson);

                        break;
                    // Close means the user stays on this list; nothing is reloaded here.
                    case RESULT_CODE_CLOSE:
                        break;
                }

                break;
        }
    }

    private void startLessonListFragment(Lesson lesson) {
        PositionUtil.getInstance().setPosition(0);

        Bundle arg = new Bundle();
        arg.putString(LessonFragment.KEY_TITLE, title);
        // The week number comes from the lesson, not from this fragment's field, and lesson_id is
        // narrowed to an int here, while WorkModeActivity receives a long.
        arg.putInt(LessonFragment.KEY_WEEK_NUMBER, lesson.getWeekNumber());
        arg.putBoolean(LessonFragment.KEY_WEEK_POSITION, isShowEx8);
        arg.putInt("lesson_id", lesson.getId().intValue());

        mNavigationHandler.openFragment(LessonListFragment.class, true, arg);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_lesson;
    }


    class InitListTask extends AsyncTask<Void, Void, List<Lesson>> {

        @Override
        protected List<Lesson> doInBackground(Void... params) {
            // Runs on a background thread; if no Week is found, lastWeekComplite keeps its
            // previous value.
            model = weekDBService.readByWeekNumber(weekNumber);
            if (null != model) {
                lastWeekComplite = CorrectExUtil.getPersentEx8(model) >= 100;
            }

            if (Settings.getInstance(getActivity()).isTestTimeCorrect()) {
                // showTime touches the UI, so it is posted to the UI thread from this background
                // method.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Settings.getInstance(getActivity()).showTime();
                    }
                });
            }

            List<Lesson> list = dbService.readByWeekNumber(weekNumber);
            finalMaxSize = list.size();
            // A new list on every load keeps rows from doubling on reload; the adapter keeps the
            // old list until initListView runs.
            listModel = new ArrayList();
            workData(list);

            // Persists the visibility that workData copied into the Lesson objects, so unlocked
            // lessons stay unlocked later.
            dbService.saveAll(list);

            // An empty week gets no end marker and no total row.
            if (finalMaxSize > 0) {
                listModel.get(listModel.size() - 1).setEnd(true);

                // Synthetic lesson with no id, added to list only to keep listRoot aligned with
                // listModel; its row visibility comes from lastWeekComplite, not from this false
                // flag.
                Lesson allLesson = new Lesson();
                allLesson.setName(totalRecTitle);
                allLesson.setWeekNumber(weekNumber);
                allLesson.setVisible(false);

                list.add(allLesson);

                LessonModel lessonAll = new LessonModel();
                lessonAll.setName(allLesson.getName());
                lessonAll.setVisible(lastWeekComplite);

                listModel.add(lessonAll);
            }

            return list;
        }

        protected void workData(List<Lesson> list) {
            // Carries the previous lesson's unlock result forward; starting at true makes the
            // first lesson always visible.
            boolean visibleOld = true;
            for (Lesson lesson : list) {
                LessonModel l = new LessonModel();
                l.setName(lesson.getName());
                // A locked lesson inherits the previous lesson's result and stores it in the
                // Lesson for saveAll; a lesson already visible stays visible.
                if (!lesson.getVisible()) {
                    l.setVisible(visibleOld);
                    lesson.setVisible(visibleOld);
                } else {
                    l.setVisible(true);
                }

                // A lesson with no contents leaves visibleOld unchanged, so the next lesson
                // inherits the earlier result.
                if (null != lesson.getLessonContents()) {

                    // Judges the lesson by its last content, or by the one before it if the last
                    // is HTML. Example: with 4 contents and an HTML last one, index 2 is used;
                    // with a single HTML content, prevIndex is -1 and index 0 is used.
                    LessonContent lastEx = lesson.getLessonContents().get(lesson.getLessonContents().size() - 1);
                    if (lastEx.getLessonContentType().equals(LessonContentType.HTML)) {
                        int prevIndex = lesson.getLessonContents().size() - 2;
                        lastEx = lesson.getLessonContents().get(prevIndex > 0 ? prevIndex : 0);
                    }
                    boolean visible = lastEx.getVisible();
                    boolean exStarted = false;
                    // A null old status counts as not started; otherwise the stored name is
                    // compared with NOT_STARTED.
                    if (null != lastEx.getValue().getStatusOld()) {
                        exStarted = !lastEx.getValue().getStatusOld().equals(ExerciseValue.Status.NOT_STARTED.name());
                    }

                    visibleOld = initVisible(lastEx, visible, exStarted);
                }
                listModel.add(l);
            }


        }

        @Override
        protected void onPostExecute(List<Lesson> list) {
            super.onPostExecute(list);
            // Assigned on the UI thread before initListView, so taps always index the list that
            // the adapter shows.
            listRoot = list;
            initListView();

        }
    }
}
