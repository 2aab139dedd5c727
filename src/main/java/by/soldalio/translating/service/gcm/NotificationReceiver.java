/*
 * Turns Firebase data messages into one system notification. onMessageReceived reads the JSON
 * under the "data" key, Gson parses it into a PushObject, and sendNotification picks the target by
 * type. Type 0 opens PushActivity with the server message. Any other type opens MainActivity with
 * payment extras, posts UPDATE_AFTER_PAY on the EventBus and records the week number taken from
 * the title.
 */
package by.soldalio.translating.service.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import by.soldalio.translating.MainActivity;
import by.soldalio.translating.PushActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.event.UpdateListEvent;
import by.soldalio.translating.util.LogsUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class NotificationReceiver extends FirebaseMessagingService {

    public static final String DATA = "data";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String s = data.get(DATA);

        // A message without a "data" entry only clears the notifications already shown.
        if (null == s){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            return;
        }
        PushObject pushObject = getPushObject(s);
        sendNotification(pushObject);
    }

    private PushObject getPushObject(String s) {
        return new Gson().fromJson(s, PushObject.class);
    }

    private void sendNotification(PushObject pushObject) {
        Intent i = new Intent(this, pushObject.getType() == 0 ? PushActivity.class : MainActivity.class);
        if (pushObject.getType() == 0) {
            i.putExtra("message", pushObject.getMessage());
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            LogsUtil.getInstance().setWeekNumber(-1);
        }else {
            i.putExtra("update", true);
            i.putExtra("dialogpay", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The server text is replaced by a fixed Russian "Payment succeeded. Thank you!"
            // message.
            pushObject.setMessage("Оплата прошла успешно. Спасибо!");
            EventBus.getDefault().post(UpdateListEvent.UPDATE_AFTER_PAY);
            // The title must hold a whole number; otherwise Integer.parseInt throws and no
            // notification is shown.
            LogsUtil.getInstance().setWeekNumber(Integer.parseInt(pushObject.getTitle()));
        }

        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces an earlier matching pending intent, so
        // the extras of the latest message are the ones used.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_push)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(pushObject.getMessage())
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the app name serves as both channel id
        // and channel name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Clearing first leaves one notification from the app, and its id is the push type.
        notificationManager.cancelAll();
        notificationManager.notify(pushObject.getType(), notificationBuilder.build());

    }


}
