package by.soldalio.translating.jobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.EnterCodeActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;

import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** What a user does on the way to a job: the taps that lead from the start to a screen. */
final class Journey {

    private Journey() {
    }

    /** Starts the app and leaves the partner-code screen with "none", as a first-time user does. */
    static MainActivity start(AppHost host) {
        MainActivity main = host.startToWeekList();
        EnterCodeActivity code = host.waitFor(EnterCodeActivity.class, 10000);
        code.findViewById(R.id.txtNoneCode).performClick();
        host.waitFor(MainActivity.class, 10000);
        return main;
    }

    /** Taps the download button of the week at this list position and waits for the download to end. */
    static Week download(AppHost host, MainActivity main, int position) {
        ListView list = main.findViewById(R.id.weekListView);
        row(list, position).findViewById(R.id.downloadButton).performClick();
        WeekDBService weeks = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        host.pumpUntil("the week downloaded", 60000,
                () -> weeks.readAll().get(position).getStatus() == Week.Status.LOADING);
        host.pumpUntil("the download dialog closed", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        return weeks.readAll().get(position);
    }

    /** The row of a list at this position, laid out as the list shows it. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the list row at this position. */
    static void tapRow(AppHost host, ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        host.pump();
    }

    /** The first shown view whose text is the given one, or null. */
    static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
