/*
 * Checks the "view all" map. A group holding two IMEIs is written to the user's local database
 * between sync and dashboard, and MultipleVehicles must mark only those two and centre the camera
 * on their midpoint. map() is also used by MapViewTest.
 */
package com.dalteria.securetrackweb;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MultipleVehiclesTest extends AppTest {
    static GoogleMap map(Activity activity) {
        // getMapAsync delivers the map through the main looper, so idle() must run before
        // returning, or the slot would still be null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragment)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void viewAllShowsEachVehicleOfTheShownGroup() {
        Intent intent = DashboardTest.sync(USER, PASS);
        // The group edits must land before the dashboard is built, so the shown group holds these
        // two vehicles.
        SQLiteDatabase db = new LocalDBHelper(context(), USER).getWritableDatabase();
        db.execSQL("INSERT INTO veh_groups(name) VALUES ('Bangalore')");
        db.execSQL("UPDATE vehicles SET vGroup='Bangalore' WHERE vImei IN ('359071081234561', '359071081234595')");
        DashboardTabs dash = DashboardTest.dashboard(intent);
        shadowOf(dash).clickMenuItem(R.id.action_view_all);

        MultipleVehicles all = Robolectric.buildActivity(MultipleVehicles.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        GoogleMap map = map(all);
        assertEquals(Set.of("KA01 AB 1234", "JCB 3DX 07"), map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toSet()));
        // The snippet's first comma-separated field is the speed.
        assertEquals("0 KM/H", map.getMarkers().get(1).getSnippet().split(",")[0]);
        LatLng a = map.getMarkers().get(0).getPosition(), b = map.getMarkers().get(1).getPosition();
        // The camera target is the plain average, so latitudes 12.9 and 13.1 give 13.0.
        assertEquals(new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2), map.getCameraPosition().target);
    }
}
