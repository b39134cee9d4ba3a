/*
 * Receives push messages and, when the app is not in the foreground, turns the data payload into
 * one system notification. Tapping the notification opens the saloon activity with the user id and
 * type as extras. appInForeground gates every notification, and sendNotification builds the tap
 * intent, the channel and the notification in that order. A refreshed token is logged and handed
 * to sendRegistrationToServer.
 */
package com.soltaro.bingoplus.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;

import java.util.List;
import java.util.Map;

public class bingo_FirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag shared by every Log.d call in this service.
     */
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The payload is read through the keys userID, type and messageVal. A key that is
            // absent comes back as null from get and is passed on unchanged.
            Map<String, String> data = remoteMessage.getData();
            // Only show a notification while the app is not in the foreground.
            if (!appInForeground(this)) {
                // Any exception thrown while building or posting the notification is caught here
                // and only logged with the payload, so no notification appears in that case.
                try {
                    String userID = data.get("userID");
                    String type = data.get("type");
                    String messageVal = data.get("messageVal");
                    sendNotification(userID, type, messageVal);
                } catch (Exception e) {
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getData().toString());
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The new token goes straight to sendRegistrationToServer after logging.
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param userID     user id passed on to the opened activity.
     * @param type       message type passed on to the opened activity.
     * @param messageVal text shown in the notification.
     */
    private void sendNotification(String userID, String type, String messageVal) {
        // The expanded inbox view shows the fixed title and one line holding the message text.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle("----");
            inboxStyle.addLine(messageVal);


        // These extras let bingo_SaloonActivity tell a push launch apart (IS_PUSH true) and
        // receive the sender id and message type.
        Intent intent = new Intent(this, bingo_SaloonActivity.class);
        intent.putExtra("USER_ID", userID);
        intent.putExtra("TYPE", type);
        intent.putExtra("IS_PUSH", true);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is already on top of the stack
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The back stack is rebuilt from the parent declared for bingo_SaloonActivity, so Back
        // from the opened screen goes to that parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(bingo_SaloonActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
        // extras of the same pending intent rather than creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        int small_icon = R.drawable.new_plus;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            small_icon = R.drawable.new_plus;
        }

        // The app name string serves as the channel id. The builder and the channel created below
        // must use this same value.
        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when it is tapped. The launcher mipmap is decoded
        // into the large icon.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(small_icon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentIntent(resultPendingIntent)
                        .setContentTitle("----")
                        .setContentText(messageVal)
                        .setSound(defaultSoundUri)
                        .setChannelId(channelId)
                        .setStyle(inboxStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes every new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }



    /**
     * Scans running processes for one whose name equals this package and whose importance is
     * IMPORTANCE_FOREGROUND. A null process list counts as background, so the notification is
     * still shown.
     */
    private boolean appInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            if (appProcess.processName.equals(context.getPackageName())
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }
}
