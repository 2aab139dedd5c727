/*
 * Checks that once the server has expired the trial, tapping a week or its download button leads
 * to ChoosePayFragment. From there, the Google Play way and the code way both end without payment.
 * A payment push delivered straight to NotificationReceiver asks the server again and posts one
 * notification, yet the settings stay locked. The field main is set inside the test before the
 * view helper reads the top fragment's views.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.fragment.ChoosePayFragment;
import by.soldalio.translating.fragment.InCodeFragment;
import by.soldalio.translating.service.gcm.NotificationReceiver;
import by.soldalio.translating.util.Settings;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.AppHost;

/** Job 8: after the trial every week leads to payment, which neither way completes; a payment push keeps the lock. */
@RunWith(RobolectricTestRunner.class)
public class TrialLockJobTest {

    /**
     * A fresh host with a server for this test; tearDown stops it.
     */
    private final AppHost host = AppHost.withServer();
    /**
     * It is set once the app starts and is read by view, so it must be assigned before view is
     * called.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void endedTrialLocksEveryWeekBehindPayment() {
        // The expiry is keyed on this device's Android ID as read from Secure settings.
        host.server.expireTrial(Secure.getString(host.app.getContentResolver(), Secure.ANDROID_ID));
        main = Journey.start(host);
        ListView weeks = main.findViewById(R.id.weekListView);
        Journey.tapRow(host, weeks, 0);
        // With the trial over, a week tap shows the payment choice instead of lessons.
        assertTrue(WeekJourney.top(main) instanceof ChoosePayFragment);
        host.back();
        // The download button of the second week leads to the same choice.
        Journey.row(weeks, 1).findViewById(R.id.downloadButton).performClick();
        host.pump();
        assertTrue(WeekJourney.top(main) instanceof ChoosePayFragment);
        assertEquals("380 руб.", ((TextView) view(R.id.txtYaCost)).getText().toString());

        // Google Play: billing finds no store, and nothing is paid.
        view(R.id.btnGp).performClick();
        host.pump();
        // The Google Play button moves on to the code fragment.
        assertTrue(WeekJourney.top(main) instanceof InCodeFragment);
        // More than five server commands is taken as a sign that the code request has reached the
        // server.
        host.pumpUntil("the user's code", 10000, () -> host.server.commands().size() > 5);
        view(R.id.txtNoneCode).performClick();
        host.pump();
        // With no store found, the tap without a code brings no toast.
        assertNull(ShadowToast.getLatestToast());
        host.back();
        // The other way: an empty code is refused at once, then the server refuses the payment link.
        view(R.id.btnYa).performClick();
        host.pump();
        view(R.id.btnCode).performClick();
        // An empty code is refused on the device, so no payment link is requested.
        assertEquals(main.getString(R.string.pay_code_error), ShadowToast.getTextOfLatestToast());
        assertFalse(host.server.commands().contains("get_paymentLink"));
        // The outside count is kept so the test can show later that no payment page opened.
        int outside = host.outside.size();
        // After the reset, the wait below sees only a toast raised after this point.
        ShadowToast.reset();
        view(R.id.txtNoneCode).performClick();
        host.pumpUntil("the refusal", 10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.pay_code_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.commands().contains("get_paymentLink"));
        // The refused link opens nothing outside the app.
        assertEquals(outside, host.outside.size());

        // A payment push re-reads the status, which stays locked.
        int asked = host.server.commands().size();
        // The service is built and the message handed to onMessageReceived directly, without
        // Firebase delivery.
        Robolectric.buildService(NotificationReceiver.class).create().get().onMessageReceived(new RemoteMessage(
                Collections.singletonMap(NotificationReceiver.DATA, "{\"type\":1,\"title\":\"5\",\"message\":\"paid\"}")));
        // It waits for a payment_status command logged after the count taken before the push.
        host.pumpUntil("the status", 10000, () -> host.server.commands().lastIndexOf("payment_status") >= asked);
        List<String> after = host.server.commands().subList(asked, host.server.commands().size());
        // The push first reports the payment, then re-reads the status.
        assertEquals("add_payment", after.get(0));
        assertEquals(1, shadowOf(main.getSystemService(NotificationManager.class)).size());
        Settings settings = Settings.getInstance(main);
        // Both flags stay set, so the weeks remain locked.
        assertTrue(settings.isTimePay() && settings.isTestEnd());
        assertFalse(host.server.commands().contains("verify_market_in_app"));
    }

    /**
     * Finds a view in the fragment currently on top of main.
     */
    private View view(int id) {
        return WeekJourney.top(main).getView().findViewById(id);
    }
}
