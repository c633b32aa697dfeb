/*
 * Turns incoming Firebase data messages into notifications that open MapView for one vehicle.
 * Title and body come from the data payload, and the vehicle fields are copied into the MapView
 * intent as extras. That intent is stacked on top of DashboardTabs and posted on channel
 * "my_channel_01", which is created on Android O and later. getCurrentNotificationId supplies a
 * persisted counter used both as the notification id and as the PendingIntent request code. Token
 * refreshes are handled by the inherited FCMInstanceIDService.
 */
package com.dalteria.securetrackweb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FCMInstanceIDService {

    private static final String TAG = "SECURE_WEB";

    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    private static final int NOTIFICATION_ID_LOWER_LIMIT = 0;
    private static final int NOTIFICATION_ID_UPPER_LIMIT = 50_000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.v(TAG, data.toString());
        // A message with an empty data map is only logged, and no notification is posted.
        if (!data.isEmpty()) {
            // Any key absent from the payload gives null, and that null is passed on as the text
            // or extra.
            String message = data.get("body");
            String title = data.get("title");

            String imei = data.get("imei");
            String name = data.get("name");
            String lat = data.get("lat");
            String lng = data.get("lng");
            String date = data.get("date");
            String speed = data.get("speed");
            String mode = data.get("mode");

            // The channel id given here must match the one created further down, or the
            // notification has no channel on Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_01")
                    .setSmallIcon(R.drawable.truck_white)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setColor(Color.parseColor("#388E3C"))
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            Intent intent = new Intent(this, MapView.class);
            intent.putExtra("imei", imei);
            intent.putExtra("name", name);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("date", date);
            intent.putExtra("speed", speed);
            intent.putExtra("mode", mode);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(new Intent(this, DashboardTabs.class));
            stackBuilder.addNextIntent(intent);

            // Each message gets its own id, so earlier notifications are not replaced; it is also the
            // request code, so each keeps its own vehicle's extras.
            int id = getCurrentNotificationId(this);

            // Tapping the notification opens MapView for the vehicle, with DashboardTabs behind it
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    id, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On Android O and later the channel has to exist before notify; older versions have
            // no channels and post without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel("my_channel_01", "Vehicle alerts", NotificationManager.IMPORTANCE_HIGH));

            notificationManager.notify(id, builder.build());

        } else {
            Log.v(TAG, "Data size 0");
        }
    }

    /**
     * Reads the stored counter, adds 1 and returns the result. It stores that result, or stores 0
     * once the result reaches 50,000. For example, stored 0 returns 1 and stores 1; stored 49,999
     * returns 50,000 and stores 0, so the next call returns 1. Returned ids therefore cycle from 1
     * to 50,000.
     */
    public static int getCurrentNotificationId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref", MODE_PRIVATE);
        int currentId = sharedPreferences.getInt(NOTIFICATION_ID, 0) + 1;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (currentId < NOTIFICATION_ID_UPPER_LIMIT) {
            editor.putInt(NOTIFICATION_ID, currentId);
        } else {
            editor.putInt(NOTIFICATION_ID, NOTIFICATION_ID_LOWER_LIMIT);
        }
        // apply() writes asynchronously, but the in-memory preferences already hold the new value
        // for the next call.
        editor.apply();
        editor.clear();
        return currentId;
    }
}
