/*
 * Receives Firebase Cloud Messaging messages and logs the sender and any data payload. Only a
 * message that carries a notification payload leads to a local notification, showing the body text
 * under the app name. Tapping that notification opens MainActivity. A refreshed token is passed to
 * the superclass and logged, and nothing else is done with it.
 */
package net.soltarel.littlefairy.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.chart.helpers.AppLog;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.ui.MainActivity;

public class LFFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ONE_SHOT lets the intent fire only once, and recent Android versions require an explicit
        // mutability flag such as IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8.0 and later, the notification is shown only if a channel with this id
        // exists, so it is created here (creating it again changes nothing).
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default-channel")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("default-channel",
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // A fixed id makes each new notification replace the one already shown rather than add
        // another.
        int notificationId = 0;
        notificationManager.notify(notificationId, notificationBuilder.build() /* Notification */);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.debug("LFFirebaseMessagingService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppLog.debug("LFFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.debug("LFFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Only the notification body is shown, and data-only messages never reach this call.
            showNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        AppLog.debug("LFFirebaseMessagingService", "onNewToken: " + token);
    }
}
