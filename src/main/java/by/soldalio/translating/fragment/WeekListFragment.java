/*
 * Lists the weeks stored in the local database, downloads a chosen week through
 * DownloadFullService, and opens a downloaded week in LessonFragment. It keeps payment and time
 * state in Settings in step with the server through RoboSpice requests. loadingMap is the shared
 * lock: while any week is marked as downloading, further downloads and opening are refused.
 * Download progress arrives two ways: as broadcasts caught by the receiver from initBrodCast, and
 * as event-bus events that update the progress dialog or report an error. Whenever Settings
 * reports both isTimePay and isTestEnd, each user action goes to ChoosePayFragment.
 */
package by.soldalio.translating.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.soldalio.translating.BaseFragmentNavigatorActivity;
import by.soldalio.translating.EnterCodeActivity;
import by.soldalio.translating.InfoActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.TimeActivity;
import by.soldalio.translating.adapter.WeekListAdapter;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.db.CopyDbUtil;
import by.soldalio.translating.event.ErrorWeekEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.event.PayDialog;
import by.soldalio.translating.event.UpdateDialogEvent;
import by.soldalio.translating.event.UpdateListEvent;
import by.soldalio.translating.service.DownloadFullService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.service.request.CancelPayRequest;
import by.soldalio.translating.service.request.GetPaidWeeksRequest;
import by.soldalio.translating.service.request.SavePayRequest;
import by.soldalio.translating.service.request.SetTimeRequest;
import by.soldalio.translating.service.response.GetPaidWeek;
import by.soldalio.translating.service.response.SetTime;
import by.soldalio.translating.util.CorrectExUtil;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.PositionUtil;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.view.ToolbarView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import retrofit.client.Response;

public class WeekListFragment extends BaseFragment {

    /**
     * The receiver built in initBrodCast listens only for intents with this action.
     */
    public static final String BROADCAST_ACTION = "by.soldalio.translating.fragment.servicebackbroadcast";

    /**
     * PARAM_STATUS value that makes the receiver reload the list from the database.
     */
    public static final String PARAM_LOADING = "paramLoading";

    /**
     * PARAM_STATUS value that makes the receiver call setTime and then initMap.
     */
    public static final String PARAM_FINISH = "paramFinish";

    /**
     * Extra key that carries the week's server id to DownloadFullService.
     */
    public static final String PARAM_WEEK_NUMBER = "weekNumberService";

    public static final String PARAM_STATUS = "paramStatus";

    /**
     * Argument flag: when it is true, initActions calls savePay(false). updateScreenStack sets it
     * when it reopens this fragment as the root.
     */
    public static final String TAG_UPDATE = "update";
    protected Button requestExerciseButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on flag is set on the hosting activity's window, not on this fragment's
        // view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void initToolbar(ToolbarView toolbarView) {
        super.initToolbar(toolbarView);

        mToolbar.setText(R.string.app_name);
        mToolbar.hideNavigationIcon();
        mToolbar.hideCloseIcon();
        mToolbarShadow.setVisibility(View.GONE);
    }


    /**
     * One-button information dialog. It is shown when the arguments contain TAG_SHOW_DIALOG, or on
     * a back-stack resume while isShowPay is set.
     */
    private void showPayDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        alert.setTitle(R.string.push_title);
        alert.setMessage(R.string.dialog_pay);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }


    public static final String TAG_SHOW_DIALOG = "dialogpay";
    /**
     * Keys are week server ids; a value is true while that week is downloading.
     * containsValue(true) blocks itemSelect and doDownloadWeek. The flags are cleared by initMap,
     * by the progress dialog's dismiss listener, and by updateStatusWeek with LOADING.
     */
    private HashMap<Integer, Boolean> loadingMap = new HashMap<Integer, Boolean>();
    private LogsUtil logsUtil = LogsUtil.getInstance();
    /**
     * Created at most once by initBrodCast and unregistered in onDestroy.
     */
    private BroadcastReceiver br;
    /**
     * The download progress dialog: showAlertDialog creates it, and updateDialog writes the
     * service's messages into it.
     */
    private AlertDialog dialog;
    private WeekDBService mWeekDBService;

    public void exportDatabse() {
        CopyDbUtil.exportDatabse(getActivity());
    }

    protected ListView listView;

    protected WeekListAdapter weekListAdapter;

    /**
     * Replaced by a fresh database read on every refreshList call.
     */
    protected List<Week> weeks;

    private void openSite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://courses.example/"));
        startActivity(browserIntent);
    }

    /**
     * Assigned in mapViews before any listener or request callback reads it.
     */
    Settings settings;

    public void reSaveOldDB() {
        // On IOException only a log entry is written and no toast appears.
        try {
            CopyDbUtil.copyExternalDataBase(getActivity());
            Toast.makeText(getActivity(), "База загружена", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(WeekListFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    protected void mapViews(View rootView) {
        settings = Settings.getInstance(getActivity());
        // EnterCodeActivity is started on top, and the rest of this method still runs, so the list
        // is wired underneath it.
        if (settings.isShowCode()) {
            startActivity(new Intent(getActivity(), EnterCodeActivity.class));
        }
        listView = (ListView) rootView.findViewById(R.id.weekListView);
        requestExerciseButton = (Button) rootView.findViewById(R.id.requestExerciseButton);
        rootView.findViewById(R.id.requestExerciseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This is the paid-access gate that itemSelect and doDownloadWeek repeat: both
                // flags true sends the user to ChoosePayFragment.
                if (settings.isTimePay() && settings.isTestEnd()) {
                    mNavigationHandler.openFragment(ChoosePayFragment.class, true, new Bundle());
                } else {
                    // f stays true only if no week is PENDING or LOADING. For example, when every
                    // week is NOT_LOADED the user gets the error toast instead of TimeActivity.
                    boolean f = true;
                    for (Week w : weeks) {
                        if (w.getStatus() == Week.Status.PENDING || w.getStatus() == Week.Status.LOADING) {
                            f = false;
                            break;
                        }
                    }
                    if (f) {
                        Toast.makeText(getActivity(), R.string.week_time_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getActivity(), TimeActivity.class);
                        startActivity(intent);
                    }

                }
            }
        });
        // The label follows the same gate as the click handler; successLoad sets it again after
        // the server answers.
        requestExerciseButton.setText(settings.isTimePay() && settings.isTestEnd() ? R.string.week_exercise_pay : R.string.week_exercise_request);

        rootView.findViewById(R.id.btnHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(WeekListFragment.this.getActivity(), R.style.AppCompatAlertDialogStyle);

                // The hint text is formatted with the partner code from Settings.
                alert.setMessage(WeekListFragment.this.getString(R.string.hint_content_week_select,settings.getCodePartnerForDialog()));
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The message view is looked up only after show(), because the dialog creates its
                // views then. That view is then enlarged to 18sp.
                AlertDialog dialog = alert.show();
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        });

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_week_list;
    }

    @Override
    protected void initActions() {
        // The DB service must be fetched before refreshList, which reads all weeks through it.
        mWeekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        checkPermmissions();
        refreshList();

        if (getArguments() != null && getArguments().containsKey(TAG_SHOW_DIALOG)) {
            showPayDialog();
        }

        // This groups as (arguments present and TAG_UPDATE true) or isShowPay. Either one sends
        // savePay(false), and isShowPay is cleared straight after.
        if (getArguments() != null && getArguments().getBoolean(TAG_UPDATE, false) || isShowPay) {
            savePay(false);
            isShowPay = false;
        }
    }

    @EventBusReceiver
    public void onEvent(UpdateListEvent updateListEvent) {
        // Only UPDATE_AFTER_PAY is handled. It sets isShowPay so the next back-stack resume shows
        // the pay dialog, and sends the pay update now.
        if (updateListEvent.equals(UpdateListEvent.UPDATE_AFTER_PAY)) {
            isShowPay = true;
            savePay(false);
        }
    }

    private void checkPermmissions() {
        // Runtime permissions apply only from API 23. If any of the three is rejected, all three
        // are requested together with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseFragmentNavigatorActivity) getActivity()).initPermission();

            List<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.WAKE_LOCK);

            List<String> reject = ((BaseFragmentNavigatorActivity) getActivity()).checkPermission(permissions);
            if (!(reject.isEmpty())) {
                ((BaseFragmentNavigatorActivity) getActivity()).requestPermissions(permissions, 1);
            }
        }
    }

    private void initList() {
        // initMap must run before the adapter is built. It gives every week a false flag in
        // loadingMap and resets a leftover LOADING_PROGRESS status to NOT_LOADED.
        initMap();
        weekListAdapter = new WeekListAdapter(getActivity(), weeks, new WeekListAdapter.OnWeekDownloadClickListener() {
            @Override
            public void onDownloadClick(int serverId, int position) {
                // Without a connection the tap is ignored with no message.
                if (!NetworkUtil.isNetworkConnection(getActivity())) {
                    return;
                }
                doDownloadWeek(serverId, position);
            }

            @Override
            public void onInfoClick(int mWeekNumber, int position) {
                if (!NetworkUtil.isNetworkConnection(getActivity())) {
                    return;
                }
                // The title comes from the row position, while the id extra is the week number the
                // adapter passes in.
                String mTitle = weeks.get(position).getName();
                Intent itn = new Intent(getActivity(), InfoActivity.class);
                itn.putExtra("id", mWeekNumber);
                itn.putExtra("name", mTitle);
                startActivity(itn);
            }
        });
        listView.setAdapter(weekListAdapter);
        listView.setOnItemClickListener(listener);

    }

    private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemSelect(position);
        }
    };

    public void itemSelect(int position) {
        // A running download blocks opening any week, not just the one being downloaded.
        if (loadingMap.containsValue(true)) {
            Toast.makeText(getActivity(), R.string.error_not_loading_week, Toast.LENGTH_SHORT).show();
            return;
        }
        Week week = weekListAdapter.getItem(position);
        if (settings.isTimePay() && settings.isTestEnd()) {
            mNavigationHandler.openFragment(ChoosePayFragment.class, true, new Bundle());
        } else {
            // A LOADING week below 100 percent falls through to isWeekDownloaded, which opens it
            // as well, since only NOT_LOADED fails that check. The first argument to doOpenWeek is
            // the 1-based row, so row 0 opens as week 1.
            if (week.getStatus() == Week.Status.NOT_LOADED || week.getStatus() == Week.Status.LOADING_PROGRESS) {
                // Weeks that are not downloaded cannot be opened from the list
            } else if (week.getStatus() == Week.Status.LOADING && CorrectExUtil.getPersentEx8(week) >= 100) {
                doOpenWeek(position + 1, week.getServerId(), week.getName());
            } else if (isWeekDownloaded(week)) {
                doOpenWeek(position + 1, week.getServerId(), week.getName());
            }
        }
    }

    /**
     * Returns true only when a previous row exists, is not NOT_LOADED, and its getPersentEx8 value
     * is below 100; position 0 always gives false.
     */
    private boolean isPrevWeekComplite(int position) {
        if (position < 1) {
            return false;
        }
        Week week = weekListAdapter.getItem(position - 1);
        return (week.getStatus() != Week.Status.NOT_LOADED) && (CorrectExUtil.getPersentEx8(week) < 100);
    }


    protected boolean isWeekDownloaded(Week week) {
        return week.getStatus() != Week.Status.NOT_LOADED;
    }

    protected void showAlertDialog(boolean noLoader) {
        // With noLoader false an existing dialog is kept. With true, as doDownloadWeek passes, a
        // new dialog is always built and replaces the stored reference.
        if (dialog != null && !noLoader) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setTitle(R.string.dialog_load_title);
        alert.setCancelable(false);
        alert.setMessage(R.string.dialog_load_content);

        // Dismissing the progress dialog clears every download flag, which unblocks downloading
        // and opening again.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (Integer k : loadingMap.keySet()) {
                    loadingMap.put(k, false);
                }
            }
        });
        dialog = alert.show();
    }

    /**
     * Any progress dialog is dismissed first, so its dismiss listener clears loadingMap before the
     * user can retry.
     */
    protected void showErrorDialog(final int week) {
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setTitle(R.string.dialog_load_error_title);

        alert.setPositiveButton(R.string.dialog_load_error_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Retries the download with the same server id; the -1 position is not used
                // because doDownloadWeek finds the row itself.
                doDownloadWeek(week, -1);
            }
        });
        alert.setNegativeButton(R.string.dialog_load_error_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    protected void updateDialog(String text) {
        if (dialog != null) {
            dialog.setMessage(text);
            // Only this exact completion text makes the dialog cancelable and dismisses it, which
            // also clears the loading flags.
            if (text.equals("The download is complete.")) {
                dialog.setCancelable(true);
                dialog.dismiss();
            }
        }
    }

    @EventBusReceiver
    public void onEvent(final UpdateDialogEvent anyEvent) {
        // The dialog is only touched on the UI thread, whichever thread delivers the event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDialog(anyEvent.getText());
            }
        });
    }

    @EventBusReceiver
    public void onEvent(PayDialog payDialog) {
        // Only sets the flag. The dialog or pay update happens on the next back-stack resume or
        // the next initActions call.
        isShowPay = true;
    }

    @EventBusReceiver
    public void onEvent(ErrorWeekEvent errorWeekEvent) {
        // NOT_LOADED does not clear the week's loadingMap flag here. The flags are cleared when
        // showErrorDialog dismisses the progress dialog.
        updateStatusWeek(errorWeekEvent.getWeekNumber(), Week.Status.NOT_LOADED);
        mSpiceManager.cancelAllRequests();
        showErrorDialog(errorWeekEvent.getWeekNumber());
    }

    private void initBrodCast() {
        // One receiver serves every download while the fragment lives; onDestroy unregisters it.
        if (br != null) {
            return;
        }
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PARAM_STATUS);
                if (status.equals(PARAM_LOADING)) {
                    updateAdapter();
                }
                if (status.equals(PARAM_FINISH)) {
                    // setTime does nothing once a start time is stored, and initMap clears the
                    // flags and turns LOADING_PROGRESS rows back into NOT_LOADED.
                    setTime();
                    initMap();
                }
            }
        };
        // Registration happens only while the fragment is attached to an activity.
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
            getActivity().registerReceiver(br, intentFilter);
        }
    }

    private void initMap() {
        for (Week w : weeks) {
            loadingMap.put(w.getServerId(), false);
            if (w.getStatus() == Week.Status.LOADING_PROGRESS) {
                w.setStatus(Week.Status.NOT_LOADED);
            }
        }
    }

    protected void doDownloadWeek(int weekNumber, int position) {
        // The weekNumber parameter is a server id, not a list position.
        if (loadingMap.containsValue(true)) {
            Toast.makeText(getActivity(), R.string.error_not_loading_week, Toast.LENGTH_SHORT).show();
            return;
        }

        // Falls back to the first week when the server id is not in the list
        position = 0;
        for (int i = 0; i < weeks.size(); i++) {
            if (weeks.get(i).getServerId() == weekNumber) {
                position = i;
                break;
            }
        }

        if (settings.isTimePay() && settings.isTestEnd()) {
            mNavigationHandler.openFragment(ChoosePayFragment.class, true, new Bundle());
        } else {
            // setTime itself proceeds only when the start time is exactly 0.
            if (settings.getTimeStart() <= 0) {
                setTime();
            }
            // The dialog, log reset, flag and row status are set before the service starts. The
            // receiver is registered before startService, so the first broadcast already has a
            // listener.
            showAlertDialog(true);
            logsUtil.init(getActivity());
            logsUtil.removeLog();
            logsUtil.log("[1/6] Downloading weeks...");
            loadingMap.put(weekNumber, true);
            weeks.get(position).setStatus(Week.Status.LOADING_PROGRESS);
            weekListAdapter.notifyDataSetChanged();
            initBrodCast();

            Intent intent = new Intent(getActivity(), DownloadFullService.class);
            intent.putExtra(PARAM_WEEK_NUMBER, weekNumber);

            getActivity().startService(intent);
        }
    }

    /**
     * The status is saved through the DB service when the week exists. Only LOADING clears its
     * loadingMap flag, and the list is reloaded afterwards either way.
     */
    protected void updateStatusWeek(int weekNumber, Week.Status status) {
        Week w = mWeekDBService.readByWeekNumber(weekNumber);
        if (w != null) {
            w.setStatus(status);
            mWeekDBService.saveCheck(w);
        }
        if (status.equals(Week.Status.LOADING))
            loadingMap.put(weekNumber, false);
        updateAdapter();
    }

    private void updateAdapter() {
        refreshList();
        // Scrolling to the current first visible row keeps the user's place after the reload.
        listView.smoothScrollToPosition(listView.getFirstVisiblePosition());
    }

    /**
     * position is the 1-based row number and weekNumber is the server id. The time service starts
     * for that id and PositionUtil is reset to 0 before LessonFragment opens.
     */
    protected void doOpenWeek(int position, int weekNumber, String title) {
        mNavigationHandler.startServiceTime(weekNumber);
        Bundle args = new Bundle();
        args.putInt("week_number", weekNumber);
        args.putInt("week_number_real", position);
        args.putString("title", title);
        PositionUtil.getInstance().setPosition(0);
        mNavigationHandler.openFragment(LessonFragment.class, true, args);
    }

    private void refreshList() {
        // The adapter is built once; later calls give it the reloaded list and notify it.
        weeks = mWeekDBService.readAll();
        // The adapter is built once. Later calls hand it the reloaded list and notify it.
        if (weekListAdapter == null) {
            initList();
        } else {
            weekListAdapter.clear();
            weekListAdapter.addAll(weeks);
        }
        weekListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResumeFromBackStack() {
        // The week number stored in logsUtil is read and reset to -1, so it is consumed only once;
        // a value other than -1 triggers savePay(true).
        mNavigationHandler.stopServiceTime();
        refreshList();
        weekNumber = logsUtil.getWeekNumber();
        logsUtil.setWeekNumber(-1);
        onUpdateResume();
        if (isShowPay) {
            showPayDialog();
            isShowPay = false;
        }

    }

    @Override
    public void onResume() {
        // The pending week number is taken and cleared before the base resume runs.
        weekNumber = logsUtil.getWeekNumber();
        logsUtil.setWeekNumber(-1);
        super.onResume();
        mNavigationHandler.stopServiceTime();
        refreshList();
        // While any week is still LOADING_PROGRESS the dialog stays open, and the early return
        // also skips updateScreenStack.
        if (dialog != null) {
            for (Week w : weeks) {
                if (w.getStatus().equals(Week.Status.LOADING_PROGRESS))
                    return;
            }
            dialog.dismiss();
        }
        updateScreenStack();
    }

    @Override
    public void onDestroy() {
        // This matches the single registration made in initBrodCast.
        if (br != null)
            getActivity().unregisterReceiver(br);
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void touchScreen() {

    }

    public void onCancelPay() {
        if (!NetworkUtil.isNetworkConnection(getActivity())) {
            return;
        }
        CancelPayRequest cancelPayRequest = new CancelPayRequest(getActivity(), settings.getAuthToken());
        // On failure it calls itself again, so the request repeats until it succeeds or the
        // connection check returns early. On success the result goes to the same handler as the
        // paid-weeks request.
        mSpiceManager.execute(cancelPayRequest, new RequestListener<GetPaidWeek>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                onCancelPay();
            }

            @Override
            public void onRequestSuccess(GetPaidWeek getPaidWeek) {
                successLoad(getPaidWeek);
            }
        });
    }

    /**
     * Set by the PayDialog and UPDATE_AFTER_PAY events, and cleared when it is acted on in
     * initActions or onResumeFromBackStack.
     */
    private boolean isShowPay = false;

    public void onUpdateResume() {
        // -1 means no week number was left in logsUtil.
        if (weekNumber != -1) {
            savePay(true);
        }
    }

    private void updateScreenStack() {
        if (weekNumber == -1) {
            return;
        }
        // With more than one fragment in the manager, this fragment is reopened as the root with
        // TAG_UPDATE set, so the new instance sends savePay(false).
        if (getFragmentManager().getFragments().size() > 1) {
            Bundle args = new Bundle();
            args.putBoolean(TAG_UPDATE, true);
            mNavigationHandler.openRootFragment(WeekListFragment.class, args);
        }
    }


    /**
     * A successful save is followed by a paid-weeks request; a failure only shows a toast.
     */
    private void savePay(boolean isUpdate) {
        if (!NetworkUtil.isNetworkConnection(getActivity())) {
            return;
        }
        // The partner code and isUpdate flag are sent along with the auth token.
        SavePayRequest payRequest = new SavePayRequest(getActivity(), Settings.getInstance(getActivity()).getCodePartner(), isUpdate, settings.getAuthToken());
        mSpiceManager.execute(payRequest, new RequestListener<Response>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(getActivity(), R.string.error_pay_week, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSuccess(Response result) {
                updatePaidWeeks();
            }
        });
    }

    private void updatePaidWeeks() {
        GetPaidWeeksRequest getPaidWeeksRequest = new GetPaidWeeksRequest(getActivity(), settings.getAuthToken());
        mSpiceManager.execute(getPaidWeeksRequest, new RequestListener<GetPaidWeek>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(getActivity(), R.string.error_pay_week, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSuccess(GetPaidWeek result) {
                successLoad(result);
            }
        });
    }

    /**
     * Server times are in seconds and are stored in milliseconds: 1200 becomes 1,200,000. When
     * dateEnd is 0, the date end stays 0 but the start time falls back to the test end date.
     */
    private void successLoad(GetPaidWeek result) {
        settings.setTimePay(result.getPeriodIsFinished());
        // The 1000L multiplier keeps the product in long arithmetic.
        long timeStart = result.getDateEnd() * 1000L;
        settings.setDateEnd(timeStart);
        if (timeStart == 0) {
            timeStart = result.getTestDateEnd() * 1000L;
        }
        settings.setTimeStart(timeStart);
        settings.setTestEnd(result.getTestIsFinished());
        settings.save();
        refreshList();
        // The label is refreshed because the server may have changed the two gate flags.
        requestExerciseButton.setText(settings.isTimePay() && settings.isTestEnd() ? R.string.week_exercise_pay : R.string.week_exercise_request);
    }

    private void setTime() {
        // Runs only when no start time is stored; a failure is ignored.
        if (settings.getTimeStart() != 0) {
            return;
        }
        SetTimeRequest payRequest = new SetTimeRequest(getActivity(), settings.getAuthToken());
        mSpiceManager.execute(payRequest, new RequestListener<SetTime>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(SetTime result) {
                settings.setTimePay(result.getPeriodIsFinished());
                long timeStart = result.getDateEnd() * 1000L;
                settings.setDateEnd(timeStart);
                if (timeStart == 0) {
                    timeStart = result.getTestDateEnd() * 1000L;
                }
                settings.setTimeStart(timeStart);
                settings.setTestEnd(result.getTestIsFinished());
                settings.save();
                // updatePaidWeeks then overwrites the same settings through successLoad with the
                // server's paid-weeks answer.
                updatePaidWeeks();
            }
        });
    }
}
