/*
 * Checks that a data push reaching the app's messaging service posts a notification whose tap
 * opens the dashboard with that vehicle's map on top. `resolved` asks the package manager which
 * service handles the Firebase messaging action in this package and creates it, so the test runs
 * the service the manifest declares. A second vehicle's alert is then posted, and the first
 * notification must still open its own vehicle.
 */
package com.dalteria.securetrackweb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FCMServiceTest extends AppTest {
    /** The service that Firebase hands a push event to: the one the package manager resolves for it. */
    @SuppressWarnings("unchecked")
    static FirebaseMessagingService resolved() throws Exception {
        // setPackage limits resolution to this app's own services.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName());
        String name = context().getPackageManager().resolveService(event, 0).serviceInfo.name;
        // setupService creates the service and runs its onCreate before it is returned.
        return Robolectric.setupService((Class<FirebaseMessagingService>) Class.forName(name));
    }

    @Test
    public void dataMessageAlertsAndOpensMapOverDashboard() throws Exception {
        resolved().onMessageReceived(new RemoteMessage(Map.of("title", "Overspeed",
                "body", "KA01 AB 1234 at 92 km/h", "imei", "359071081234561", "name", "KA01 AB 1234")));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        // The notification uses my_channel_01, and the channel must exist on the manager.
        assertEquals("my_channel_01", alert.getChannelId());
        assertNotNull(manager.getNotificationChannel("my_channel_01"));
        ShadowPendingIntent tap = shadowOf(alert.contentIntent);
        // The pending intent must carry FLAG_IMMUTABLE.
        assertTrue((tap.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        // The saved intents form a back stack, with the dashboard under the map screen, so leaving
        // the map goes back to the dashboard.
        Intent[] stack = tap.getSavedIntents();
        assertEquals(DashboardTabs.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(MapView.class.getName(), stack[1].getComponent().getClassName());

        // a second vehicle's alert leaves the first one opening its own vehicle
        resolved().onMessageReceived(new RemoteMessage(Map.of("title", "Overspeed", "body", "KA02 CD 5678 at 88 km/h",
                "imei", "359071081234579", "name", "KA02 CD 5678")));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The first notification's content intent is read again after the second alert, and its
        // map intent still carries the first IMEI.
        assertEquals("359071081234561", shadowOf(alert.contentIntent).getSavedIntents()[1].getStringExtra("imei"));
    }
}
