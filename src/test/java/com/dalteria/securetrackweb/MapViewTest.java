/*
 * Exercises MapView through three entry points: a dashboard grid tap followed by live records,
 * DailyReport's playback, and a notification posted by FCMService. infoWindow renders a marker's
 * info contents and returns four texts: name, speed, time, and address or mode. Live records reach
 * the map as inner broadcasts on LIVE_DATA, and destroying the activity must leave no receiver for
 * that action.
 */
package com.dalteria.securetrackweb;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.dalteria.securetrackweb.DashboardTest.dashboard;
import static com.dalteria.securetrackweb.DashboardTest.sync;
import static com.dalteria.securetrackweb.MultipleVehiclesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapViewTest extends AppTest {
    static final String LIVE_DATA = "com.dalteria.securetrackweb.LIVE_DATA";

    static String[] infoWindow(GoogleMap map, Marker marker) {
        // The info window adapter builds a view for the marker each time, so the texts are
        // current.
        View v = map.getInfoWindowAdapter().getInfoContents(marker);
        String[] texts = new String[4];
        int[] ids = {R.id.textView8, R.id.textView10, R.id.textView11, R.id.textView12};
        // The order of the ids fixes what each index means to callers.
        for (int i = 0; i < 4; i++) texts[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
        return texts;
    }

    @Test
    public void liveRecordsOfTheVehicleMoveItsMarkerAndExtendThePath() throws Exception {
        DashboardTabs dash = dashboard(sync(USER, PASS));
        dash.gridView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(dash).getNextStartedActivity();
        // lastData fields are "!"-separated. The asserts use index 0 as name, 1–2 as lat/lng, 4 as
        // IMEI, 6 as speed and 7 as time.
        String[] row = intent.getStringExtra("lastData").split("!");
        // The icon preference is set before MapView starts, so the marker is drawn with drawable
        // bus_white.
        context().getSharedPreferences("pref", 0).edit().putString(row[4] + "_icon", "bus").commit();
        ActivityController<MapView> controller = Robolectric.buildActivity(MapView.class, intent).setup();
        GoogleMap map = map(controller.get());
        assertEquals(row[0], controller.get().getTitle());
        Marker marker = map.getMarkers().get(0);
        LatLng start = new LatLng(Double.parseDouble(row[1]), Double.parseDouble(row[2]));
        assertEquals(start, marker.getPosition());
        assertTrue(shadowOf(marker.getIcon().bitmap).getDescription().contains("drawable/bus_white"));
        // The address slot settles on "Location not found" once the lookup ends.
        await(() -> infoWindow(map, marker)[3].equals("Location not found"));
        assertEquals(Arrays.asList(row[0], row[6] + " KM/H", row[7]), Arrays.asList(infoWindow(map, marker)).subList(0, 3));

        // The dashboard keeps polling while the map is open and hands each of this vehicle's records on.
        shadowOf(dash).clickMenuItem(R.id.action_refresh);
        // The refresh record repeats the start point, giving the path its second point.
        await(() -> map.getPolylines().get(0).getPoints().size() == 2);
        JSONArray records = new JSONArray(dash.storedData);
        for (int i = 0; i < records.length(); i++) {
            // Every record is moved to the same spot at speed 45. Records of other IMEIs are then
            // pushed to latitude 10, so the marker lands on 13.5, 77.25 only if MapView ignores
            // them.
            JSONObject record = records.getJSONObject(i).put("lat", 13.5).put("lng", 77.25).put("speed", "45");
            if (!record.getString("imei").equals(row[4])) record.put("lat", 10.0);
            new GeneralHelper(dash).setInnerBroadcast(LIVE_DATA, "data", record.toString());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(13.5, 77.25), marker.getPosition());
        // The path gains just one point, showing that records of other vehicles added nothing.
        assertEquals(List.of(start, start, marker.getPosition()), map.getPolylines().get(0).getPoints());
        assertEquals("45 KM/H", infoWindow(map, marker)[1]);
        assertTrue(shadowOf(marker.getIcon().bitmap).getDescription().contains("drawable/bus_white"));

        controller.destroy();
        // An empty receiver list for LIVE_DATA shows the activity unregistered when destroyed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(LIVE_DATA)).isEmpty());
    }

    /** DailyReport's playback, after it loaded the day's track. */
    static MapView playback() {
        signIn(USER, PASS);
        context().getSharedPreferences("pref", 0).edit().putString("359071081234561_OSA", "100").commit();
        Intent intent = new Intent(context(), DailyReport.class).putExtra("imei", "359071081234561").putExtra("name", "KA01 AB 1234");
        DailyReport report = Robolectric.buildActivity(DailyReport.class, intent).setup().get();
        // Playback is pressed only after the report has stored its loaded response.
        await(() -> report.stored_response != null);
        report.findViewById(R.id.rlPlayBack).performClick();
        return Robolectric.buildActivity(MapView.class, shadowOf(report).getNextStartedActivity()).setup().get();
    }

    @Test
    public void playbackDrawsTheDaysRouteAndStepsTheVehicleAlongIt() throws Exception {
        context().getSharedPreferences("pref", 0).edit().putString("359071081234561_icon", "car").commit();
        MapView mapView = playback();
        GoogleMap map = map(mapView);
        // The route is compared with the track stored in the "stored_history" preference.
        JSONArray track = new JSONArray(context().getSharedPreferences("pref", 0).getString("stored_history", ""));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(track.length(), route.size());
        JSONObject second = track.getJSONObject(1);
        assertEquals(new LatLng(second.getDouble("lat"), second.getDouble("lng")), route.get(1));
        List<Marker> markers = map.getMarkers();
        // Markers come in the order Start, End, then the vehicle named after the extra.
        assertEquals(Arrays.asList("Start", "End", "KA01 AB 1234"), Arrays.asList(markers.get(0).getTitle(), markers.get(1).getTitle(), markers.get(2).getTitle()));
        assertEquals(route.get(route.size() - 1), markers.get(1).getPosition());
        Marker vehicle = markers.get(2);
        assertEquals(route.get(0), vehicle.getPosition());
        assertTrue(shadowOf(vehicle.getIcon().bitmap).getDescription().contains("drawable/car_white"));
        // Each 500 ms step moves the vehicle one point along the route, so one step reaches
        // route.get(1).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(route.get(1), vehicle.getPosition());
        assertEquals(second.getString("datetime"), infoWindow(map, vehicle)[2]);
        // 500 ms per track point is enough to reach the last point from anywhere on the route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L * track.length()));
        assertEquals(route.get(route.size() - 1), vehicle.getPosition());
    }

    @Test
    public void reportItemOpensTheDailyReportOfTheShownHistory() {
        MapView mapView = playback();
        shadowOf(mapView).clickMenuItem(R.id.history_graph);
        Intent intent = shadowOf(mapView).getNextStartedActivity();
        // The extra joins IMEI and name with "!".
        assertEquals("359071081234561!KA01 AB 1234", intent.getStringExtra("from_map"));
        DailyReport report = Robolectric.buildActivity(DailyReport.class, intent).setup().get();
        assertEquals("KA01 AB 1234", report.getTitle());
        assertTrue(((TextView) report.findViewById(R.id.textView63)).getText().length() > 2);
    }

    @Test
    public void notificationShowsItsPointWithNameDateSpeedAndMode() {
        // FCMService receives a message built from a data map and posts a notification.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(Map.of("title", "Overspeed",
                "body", "KA02 CD 5678 at 92 km/h", "imei", "359071081234579", "name", "KA02 CD 5678", "lat", "12.85077",
                "lng", "77.50812", "date", "2024-05-02 10:15:00", "speed", "92", "mode", "Over speed")));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent holds a stack of intents; the second one opens MapView.
        Intent[] stack = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntents();
        MapView mapView = Robolectric.buildActivity(MapView.class, stack[1]).setup().get();
        GoogleMap map = map(mapView);
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(12.85077, 77.50812), marker.getPosition());
        assertTrue(marker.isInfoWindowShown());
        assertEquals(Arrays.asList("KA02 CD 5678", "92 KM/H", "2024-05-02 10:15:00", "Over speed"), Arrays.asList(infoWindow(map, marker)));
        assertEquals("KA02 CD 5678", mapView.getTitle());
    }
}
