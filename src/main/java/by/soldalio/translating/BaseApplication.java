/*
 * Sets up the app at process start: crash reporting, then the database, voice and log singletons
 * bound to the application context, then two Firebase messaging topics, one named after the
 * package and one fixed. VoiceService is torn down in onTerminate.
 */
package by.soldalio.translating;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.util.LogsUtil;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

public class BaseApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        DaoServiceFactory.getInstance().init(this);
        VoiceService.getInstance().init(this);
        LogsUtil.getInstance().init(this);
        FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }

    @Override
    public void onTerminate() {
        VoiceService.getInstance().destroy();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can load during the startup work
        // above.
        MultiDex.install(this);
    }
}
