/*
 * Stand-in for the Android device that hosts the app. Robolectric runs the app's own code but only
 * records what the app asks the system for; this class does the device's part and no more: it
 * starts the replacement server and points HTTP at it, binds the real TranslatingSpiceService,
 * launches the launcher activity, creates each activity and service the app starts, finishes and
 * resumes activities, hands activity results back, pumps the main looper, and prints and draws
 * each screen it reaches.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.service.TranslatingSpiceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

public class AppHost {

    /** An activity on the back stack, with who started it for a result. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public final ReplacementServer server;
    public final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (browser, store, share sheet): the device would hand them on. */
    public final List<Intent> outside = new ArrayList<>();
    private final File screens = new File("target/screens");
    private int screenCount;
    private TextToSpeech speechEngine;
    private Activity lastShown;

    public AppHost(ReplacementServer server) {
        this.server = server;
        app = RuntimeEnvironment.getApplication();
        // The user allows what the app asks for at its first start.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WAKE_LOCK);
        // The device's media decoder: every clip opens and plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Intent intent = new Intent(app, TranslatingSpiceService.class);
        ServiceController<TranslatingSpiceService> spice = Robolectric.buildService(TranslatingSpiceService.class, intent).create();
        services.put(TranslatingSpiceService.class.getName(), spice);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TranslatingSpiceService.class), spice.get().onBind(intent));
        // The device has no Play Store: billing's service cannot be bound (else it would get the binder above).
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
    }

    /** Starts the replacement server and a host that sends the app's HTTP to it. */
    public static AppHost withServer() {
        return new AppHost(ReplacementServer.start());
    }

    /** Launches the manifest's launcher activity as a tap on the app's icon does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launcher, null, -1);
    }

    /** Launches the app and waits until the main screen lists the server's weeks. */
    public MainActivity startToWeekList() {
        launch();
        pumpUntil("the week list", 60000, () -> find(MainActivity.class) != null
                && describe(find(MainActivity.class)).contains(server.weekName(0)));
        return find(MainActivity.class);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The newest activity of the given class on the back stack, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).controller.get())) {
                return (T) stack.get(i).controller.get();
            }
        }
        return null;
    }

    /** Does the device's part until the condition holds; fails after the time given. */
    public void pumpUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(current()));
            }
            pump();
            sleep(10);
        }
        pump();
    }

    /** Waits for the top activity to be of the given class, and shows that screen. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        pumpUntil(type.getSimpleName(), millis, () -> type.isInstance(current()));
        return (T) current();
    }

    /** Lets the device's clock run on by the time given, doing the device's part meanwhile. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** The user says these words (the recognizer's matches, best first) to the listening recognizer. */
    public void say(String... matches) {
        pump();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        pump();
    }

    /** The recognizer fails with one of SpeechRecognizer's ERROR_ codes. */
    public void sayError(int error) {
        pump();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(error);
        pump();
    }

    /** One round of the device's work: the looper, started services and activities, finished ones. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // The device's speech engine comes up for each new TextToSpeech and synthesizes successfully.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null && engine != speechEngine) {
            speechEngine = engine;
            shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        Intent intent;
        List<Intent> started = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        List<Intent> stopped = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(intent);
        }
        // In the app's order: the stop of a service started before this round comes first, and a start made in
        // this round is followed by the stop of that same intent.
        stopped.stream().filter(stop -> started.stream().noneMatch(start -> start == stop)).forEach(this::stopService);
        for (Intent start : started) {
            startService(start);
            stopped.stream().filter(stop -> stop == start).forEach(this::stopService);
        }
        // Starts for a result are listed twice; the running activity is the one that asked.
        Map<Intent, Integer> requestCodes = new HashMap<>();
        ShadowActivity.IntentForResult forResult;
        while (current() != null && (forResult = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            requestCodes.put(forResult.intent, forResult.requestCode);
        }
        Entry caller = stack.isEmpty() ? null : stackTop();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Integer requestCode = requestCodes.get(intent);
            boolean wantsResult = requestCode != null && requestCode >= 0;
            open(intent, wantsResult ? caller : null, wantsResult ? requestCode : -1);
        }
        finishFinished();
        shadowOf(Looper.getMainLooper()).idle();
        if (current() != null && current() != lastShown) {
            lastShown = current();
            show(lastShown);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("[outside] " + intent);
            outside.add(intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        if (name.equals(TranslatingSpiceService.class.getName())) {
            return;
        }
        ServiceController<? extends Service> running = services.get(name);
        if (running == null) {
            try {
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, running);
        }
        running.withIntent(intent).startCommand(0, services.size());
    }

    private void stopService(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
        if (running != null && !intent.getComponent().getClassName().equals(TranslatingSpiceService.class.getName())) {
            running.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent, Entry caller, int requestCode) {
        if (intent.getComponent() == null) {
            System.out.println("[outside] " + intent);
            outside.add(intent);
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).controller.get())) {
                    while (stack.size() > i) {
                        stack.remove(stack.size() - 1).controller.pause().stop().destroy();
                    }
                    break;
                }
            }
        }
        Activity below = current();
        if (below != null && !below.isFinishing()) {
            stackTop().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Entry(controller, caller, requestCode));
        return controller.get();
    }

    private Entry stackTop() {
        return stack.get(stack.size() - 1);
    }

    private void finishFinished() {
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                entry.controller.pause();
            }
            entry.controller.stop().destroy();
            topGone |= wasTop;
            if (entry.caller != null && stack.contains(entry.caller)) {
                ShadowActivity shadow = shadowOf(activity);
                ReflectionHelpers.callInstanceMethod(Activity.class, entry.caller.controller.get(), "onActivityResult",
                        ReflectionHelpers.ClassParameter.from(int.class, entry.requestCode),
                        ReflectionHelpers.ClassParameter.from(int.class, shadow.getResultCode()),
                        ReflectionHelpers.ClassParameter.from(Intent.class, shadow.getResultIntent()));
            }
        }
        if (topGone && !stack.isEmpty()) {
            stackTop().controller.restart().resume();
        }
    }

    /** The user leaves the app with the home key and comes back to it: the top activity stops and starts again. */
    public void leaveAndReturn() {
        stackTop().controller.pause().stop().restart().resume();
        pump();
    }

    /** Presses the device's back key on the top activity. */
    public void back() {
        current().onBackPressed();
        pump();
    }

    /** Prints what the screen shows and, with real graphics, writes it as a PNG under target/screens. */
    public void show(Activity activity) {
        System.out.println("[screen] " + describe(activity));
        View decor = activity.getWindow().getDecorView();
        // Only real graphics (the start's) draw anything worth a picture.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE
                || decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity's name and every text it shows, in order. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "(no activity)";
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Whether a service of this class is running. */
    public boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    public void stop() {
        server.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
