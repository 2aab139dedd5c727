package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.soldalio.translating.InfoActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;

import com.octo.android.robospice.SpiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 5: a week's Info button lists its grammar themes; a tap expands or folds one. */
@RunWith(RobolectricTestRunner.class)
public class WeekInfoJobTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void infoListsTheThemesAndATapExpandsOne() {
        MainActivity main = Journey.start(host);
        Journey.row(main.findViewById(R.id.weekListView), 0).findViewById(R.id.btnInfo).performClick();
        InfoActivity info = host.waitFor(InfoActivity.class, 10000);
        ViewGroup themes = info.findViewById(R.id.llMain);
        host.pumpUntil("the themes", 10000, () -> themes.getChildCount() > 0);
        // The user leaves the app and comes back to the screen.
        host.leaveAndReturn();

        assertEquals(3, themes.getChildCount());
        TextView name = themes.getChildAt(0).findViewById(R.id.txtMain);
        View content = themes.getChildAt(0).findViewById(R.id.txtContent);
        assertEquals("Глагол to have", name.getText().toString());
        name.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("I have a cat — у меня есть кошка", ((TextView) content).getText().toString());
        name.performClick();
        assertEquals(View.GONE, content.getVisibility());
        // A theme without content does not expand.
        themes.getChildAt(2).findViewById(R.id.txtMain).performClick();
        assertEquals(View.GONE, themes.getChildAt(2).findViewById(R.id.txtContent).getVisibility());
        // Back closes the screen, which no longer holds the request service.
        host.back();
        host.waitFor(MainActivity.class, 10000);
        assertFalse(((SpiceManager) ReflectionHelpers.getField(info, "mSpiceManager")).isStarted());
    }
}
