/*
 * Hands pushes to NotificationReceiver and checks the notifications it posts and the screens they
 * open. The helper builds a fresh receiver for each push and keeps its NotificationManager in a
 * field so the shadow can list what was posted. A type 0 push shows its message with the tags in
 * the notification and without them in PushActivity, and a push without the data key leaves no
 * notification. A type 1 push shows a fixed payment text and opens a new MainActivity with the
 * payment dialog.
 */
package by.soldalio.translating.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.PushActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.service.gcm.NotificationReceiver;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** Job 22: a push becomes a notification; opening it shows the message, or, for a payment, the week list. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesJobTest {

    /**
     * Each test method gets a new host with its own server.
     */
    private final AppHost host = AppHost.withServer();
    /**
     * This field is set by push each time it runs, so it always refers to the manager of the
     * latest receiver.
     */
    private NotificationManager notifications;

    @After
    public void tearDown() {
        // Runs after the test, pass or fail.
        host.stop();
    }

    @Test
    public void aMessagePushOpensPushActivity() throws PendingIntent.CanceledException {
        MainActivity main = Journey.start(host);
        // The JSON goes under NotificationReceiver.DATA, and type 0 marks a plain message.
        push(Collections.singletonMap(NotificationReceiver.DATA, "{\"type\":0,\"title\":\"News\",\"message\":\"<b>Week 2</b> is out\"}"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("<b>Week 2</b> is out", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        PushActivity push = host.waitFor(PushActivity.class, 10000);
        // The notification keeps the HTML tags, while PushActivity's title shows "Week 2 is out"
        // without them.
        assertEquals("Week 2 is out", ((TextView) push.findViewById(R.id.txtTitle)).getText().toString());
        push.findViewById(R.id.btnCode).performClick();
        // The button returns to the same MainActivity, not a new one.
        assertSame(main, host.waitFor(MainActivity.class, 10000));

        // A push without its data only clears what the app has shown.
        push(Collections.singletonMap("other", "x"));
        // Without the DATA key the receiver posts nothing, and the notification from the first
        // push is gone too.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aPaymentPushOpensTheWeekListWithThePaymentDialog() throws PendingIntent.CanceledException {
        MainActivity main = Journey.start(host);
        push(Collections.singletonMap(NotificationReceiver.DATA, "{\"type\":1,\"title\":\"5\",\"message\":\"paid\"}"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // For type 1 the text is a fixed string, not the push's "paid".
        assertEquals("Оплата прошла успешно. Спасибо!", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The pending intent has to carry both extras, update and dialogpay, set to true.
        assertTrue(intent.getBooleanExtra("update", false) && intent.getBooleanExtra("dialogpay", false));
        notification.contentIntent.send();
        // The payment intent brings up a new MainActivity instance, which then shows the
        // dialog_pay dialog.
        host.pumpUntil("the week list again", 10000, () -> host.find(MainActivity.class) != main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_pay), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** The push service hands a message to the app's receiver. */
    private void push(Map<String, String> data) {
        // create() runs the service's onCreate before any message is handed to it.
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        notifications = (NotificationManager) receiver.getSystemService(Context.NOTIFICATION_SERVICE);
        receiver.onMessageReceived(new RemoteMessage(data));
        host.pump();
    }
}
