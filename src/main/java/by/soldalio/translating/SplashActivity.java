/*
 * Startup screen that runs a chain of server requests before opening the main screen, keeping the
 * display on meanwhile. Each step starts from the previous step's success callback, in this order:
 * token, lessons stored as week models, paid-week dates written to settings, exception words
 * saved, a build check that may open the block screen, and the partner and user codes. Offline, or
 * when lessons fail, it opens the main screen if weeks are already stored; otherwise it waits for
 * a local network broadcast to restart the chain. A failed token or code request just finishes the
 * splash, while paid-week or exception-word failures open the main screen.
 */
package by.soldalio.translating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import by.soldalio.translating.service.TranslatingSpiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExceptionWordDbServices;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.service.request.GetCodeRequest;
import by.soldalio.translating.service.request.GetExeptionWordRequest;
import by.soldalio.translating.service.request.GetLessonsRequest;
import by.soldalio.translating.service.request.GetPaidWeeksRequest;
import by.soldalio.translating.service.request.GetTokenRequest;
import by.soldalio.translating.service.request.model.WeekItem;
import by.soldalio.translating.service.response.GCode;
import by.soldalio.translating.service.response.GetPaidWeek;
import by.soldalio.translating.service.response.GetWordsExeption;
import by.soldalio.translating.service.response.Token;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.Settings;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * Fetched again each time generateWeeks runs and used by later steps of the chain.
     */
    private WeekDBService mWeekDBService;
    protected SpiceManager mSpiceManager = new SpiceManager(TranslatingSpiceService.class);
    private Settings settings;
    private ExceptionWordDbServices exceptionWordDbServices;
    /**
     * Non-null while the screen waits for the network; generateWeeks sets it to null once online,
     * and onDestroy checks it.
     */
    private BroadcastReceiver netChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);

        settings = Settings.getInstance(this);

        initNetChange();

        generateWeeks();
    }

    private void initNetChange() {
        // When the network becomes available, the local broadcast restarts the whole chain from
        // generateWeeks, until the chain runs online.
        IntentFilter intentFilter = new IntentFilter("by.soldalio.translating.service.NetworkAvailable");

        LocalBroadcastManager.getInstance(this).registerReceiver(netChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isAvailable = intent.getBooleanExtra("isNetworkAvailable", false);
                if (isAvailable) {
                    generateWeeks();
                }
            }
        }, intentFilter);
    }

    private void generateWeeks() {
        mWeekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        // Offline start: a toast, then the stored weeks decide whether to move on.
        if (!NetworkUtil.isNetworkConnectionBase(this)) {
            Toast.makeText(this, R.string.error_loading_first_week, Toast.LENGTH_SHORT).show();
            initErrorWeeks();
        } else {
            // Online, the chain runs to its end: a later or second broadcast restarts nothing.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
            getToken();
        }
    }

    private void initErrorWeeks() {
        // With no stored weeks the splash stays up, and only the network broadcast can move it on.
        if (mWeekDBService.readAll().isEmpty()) return;
        openMainActivity();
    }

    private void getToken() {
        mSpiceManager.execute(new GetTokenRequest(this), new RequestListener<Token>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                finish();
            }

            @Override
            public void onRequestSuccess(Token token) {
                // The token is saved before the next request, because every later step reads it
                // through getAuthToken.
                settings.setToken(token.getToken());
                settings.save();
                generateWeekModels();
            }
        });
    }

    private void generateWeekModels() {
        mSpiceManager.execute(new GetLessonsRequest(settings.getAuthToken()), new RequestListener<List<WeekItem>>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A lesson load failure falls back to stored weeks, as when starting offline, and
                // the network's return restarts the chain again.
                initNetChange();
                initErrorWeeks();
            }

            @Override
            public void onRequestSuccess(List<WeekItem> weekList) {
                // The template string and the server list go to the week service, and the
                // paid-week request starts only after that call returns.
                mWeekDBService.generateWeekModels(getString(R.string.week_status_description_template), weekList);
                updatePaidWeeks();
            }
        });
    }

    private void updatePaidWeeks() {
        mSpiceManager.execute(new GetPaidWeeksRequest(this, settings.getAuthToken()), new RequestListener<GetPaidWeek>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A paid-week failure skips the exception words, the build check and the codes,
                // and goes straight to the main screen.
                openMainActivity();
            }

            @Override
            public void onRequestSuccess(GetPaidWeek paidWeek) {
                successLoad(paidWeek);
            }
        });

    }

    private void successLoad(GetPaidWeek week) {
        settings.setTimePay(week.getPeriodIsFinished());

        // Server dates are scaled by 1000 into a long before they are stored.
        long end = week.getDateEnd() * 1000L;
        settings.setDateEnd(end);

        // Without a paid period the test period end is used as the start time
        end = end == 0 ? week.getTestDateEnd() * 1000L : end;
        // For dateEnd 0 and testDateEnd 1500, dateEnd stays 0 while timeStart becomes 1,500,000.
        settings.setTimeStart(end);

        Boolean testEnd = week.getTestIsFinished();
        settings.setTestEnd(testEnd);

        loadNewExceptionWords();
    }

    private void loadNewExceptionWords() {
        exceptionWordDbServices = DaoServiceFactory.getInstance().getService(ExceptionWordDbServices.class);
        // The request carries the last date read from the stored words; reSave writes the reply
        // before checkVersion reads the build number from that same reply.
        mSpiceManager.execute(new GetExeptionWordRequest(this, exceptionWordDbServices.getLastDate(),
                settings.getAuthToken()), new RequestListener<GetWordsExeption>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                openMainActivity();
            }

            @Override
            public void onRequestSuccess(GetWordsExeption exeption) {
                exceptionWordDbServices.reSave(exeption);
                checkVersion(exeption);
            }
        });


    }


    @Override
    protected void onStart() {
        super.onStart();
        if (mSpiceManager != null && !mSpiceManager.isStarted()) {
            mSpiceManager.start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While the receiver still waits for the network, the chain it restarts needs the manager.
        if (netChangeReceiver == null && mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
    }

    private void checkVersion(GetWordsExeption exeption) {
        // For server build 12, an installed build 11 opens the block screen, and 12 or higher goes
        // on to loadCode; if the package info can't be read, the server's own number is used, so
        // the check passes.
        int buildVersionNew = exeption.getBuildVersion();
        int buildVersion;
        try {
            buildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            buildVersion = exeption.getBuildVersion();
        }

        // Block the app when the server requires a newer build
        if (buildVersionNew > buildVersion) {
            openBlockActivity();
        } else {
            loadCode();
        }
    }

    private void loadCode() {
        final Settings settings = Settings.getInstance(this);

        mSpiceManager.execute(new GetCodeRequest(this, settings.getAuthToken()), new RequestListener<GCode>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                finish();
            }

            @Override
            public void onRequestSuccess(GCode gCode) {
                // A reply without a result clears the partner code, user code and week cost to
                // null rather than keeping old values, and both branches save before the main
                // screen opens.
                if (gCode != null && gCode.getResult() != null) {
                    settings.setCodePartner(gCode.getResult().getUsedCode());
                    settings.setCodeUser(gCode.getResult().getCode());
                    settings.setCostWeek(gCode.getResult().getForPay());
                } else {
                    settings.setCodePartner(null);
                    settings.setCodeUser(null);
                    settings.setCostWeek(null);
                }
                settings.save();
                openMainActivity();
            }
        });
    }

    private void openBlockActivity() {
        startActivity(new Intent(this, BlockActivity.class));
        // Finishing after starting the next screen removes the splash, so back from there doesn't
        // return to it.
        finish();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
