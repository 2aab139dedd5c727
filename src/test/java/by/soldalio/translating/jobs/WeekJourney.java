/*
 * Static helpers that the week-list job tests call to set up the phone around their taps: the
 * emulated connectivity, the study progress stored in the local database, and the toolbar's popup
 * menu. network rewrites Robolectric's shadow ConnectivityManager. studied and allDone edit rows
 * through the DaoServiceFactory services and save them back. menu taps the toolbar view and pumps
 * the host so the popup window exists, then finds the popup's ListView among the window manager's
 * root views. The class keeps no state of its own.
 */
package by.soldalio.translating.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.service.db.WeekDBService;

import java.util.List;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** The week-list jobs' steps besides the taps: the phone's network, the study done, menus. */
final class WeekJourney {

    /**
     * The private constructor limits the class to its static helpers.
     */
    private WeekJourney() {
    }

    /** Switches the mobile network off or on (Wi-Fi stays off). */
    static void network(AppHost host, boolean on) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last two arguments are isAvailable, always true, and isConnected, which follows on,
        // so a switched-off mobile network still reports itself as available.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, on);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Clearing the Wi-Fi entry leaves mobile as the only network that can be active.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // When off, the active network is null, which a connectivity check reads as having no
        // network at all.
        shadowOf(manager).setActiveNetworkInfo(on ? mobile : null);
    }

    /** What a user leaves who has done every exercise and studied the week this long. */
    static void studied(int serverId, int minutes) {
        // Every stored exercise value is marked done first, and then the week's study time is
        // written.
        allDone();
        WeekDBService weeks = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        // The serverId argument is passed to readByWeekNumber as it stands.
        Week week = weeks.readByWeekNumber(serverId);
        // Time is stored in milliseconds, so 30 minutes becomes 30 * 60000 = 1,800,000; the long
        // literal keeps the product in long arithmetic.
        week.setTime(minutes * 60000L);
        weeks.saveCheck(week);
    }

    /** What a user leaves who has done every exercise of the downloaded weeks. */
    static void allDone() {
        ExerciseValueDBService values = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class);
        for (ExerciseValue value : values.readAll()) {
            // Only statusOld is set, to the name of COMPLETE; the status field is left as it was
            // read.
            value.setStatusOld(ExerciseValue.Status.COMPLETE.name());
            values.save(value);
        }
    }

    /**
     * Returns the fragment that currently sits in the activity's container view, or null when
     * there is none.
     */
    static Fragment top(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the toolbar's menu and taps its only item. */
    static void menu(AppHost host, AppCompatActivity activity) {
        activity.findViewById(R.id.toolbarCloseImageView).performClick();
        host.pump();
        // The popup opens in its own window, outside the activity's view tree, so the newest root
        // view in WindowManagerGlobal's private list is taken to be the menu.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Position 0 is clicked with no row view and an id of 0.
        list(windows.get(windows.size() - 1)).performItemClick(null, 0, 0);
        host.pump();
    }

    /**
     * Searches depth-first for the first ListView at or below view and returns null if there is
     * none; the loop stops as soon as a child's subtree yields one.
     */
    private static ListView list(View view) {
        ListView found = view instanceof ListView ? (ListView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = list(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
