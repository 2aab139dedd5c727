/*
 * Goes through the partner-code screen reached on the way to the week list. An empty field sends
 * no get_paymentLink, and the user leaves the app and comes back. A code the server refuses then
 * gives the pay_code_error toast and keeps the screen on top. Tapping "none" opens MainActivity,
 * leaves the stored partner code empty, and stops the screen's SpiceManager.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import by.soldalio.translating.EnterCodeActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.util.Settings;

import com.octo.android.robospice.SpiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.AppHost;

/** Job 7: the server refuses a partner code and nothing is saved; "none" closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class PartnerCodeJobTest {

    /**
     * Each test method gets a new host with its own server.
     */
    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        // Runs after the test, pass or fail.
        host.stop();
    }

    @Test
    public void refusedCodeIsNotSavedAndNoneClosesTheScreen() {
        host.startToWeekList();
        EnterCodeActivity screen = host.waitFor(EnterCodeActivity.class, 10000);
        // An empty field sends nothing.
        screen.findViewById(R.id.btnCode).performClick();
        host.pump();
        assertFalse(host.server.commands().contains("get_paymentLink"));
        // The user leaves the app and comes back to the screen.
        host.leaveAndReturn();

        ((EditText) screen.findViewById(R.id.edtCode)).setText("PARTNER7");
        screen.findViewById(R.id.btnCode).performClick();
        host.pumpUntil("the refusal", 10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.pay_code_error), ShadowToast.getTextOfLatestToast());
        // The request is expected as the sixth command the server has received, at index 5.
        assertEquals("get_paymentLink", host.server.commands().get(5));
        assertSame(screen, host.current());

        screen.findViewById(R.id.txtNoneCode).performClick();
        host.waitFor(MainActivity.class, 10000);
        // After "none", the stored partner code reads as the empty string.
        assertEquals("", Settings.getInstance(screen).getCodePartner());
        // The closed screen no longer holds the request service.
        assertFalse(((SpiceManager) ReflectionHelpers.getField(screen, "mSpiceManager")).isStarted());
    }
}
