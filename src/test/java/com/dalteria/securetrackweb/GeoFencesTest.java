/*
 * Walks one geofence through its whole life on the GeoFences screen: drawing, naming and saving,
 * JSON export and deletion. Corners are placed by moving the map camera and tapping the centre
 * image at each one. The same menu item starts drawing, ends it with a name dialog, and refuses a
 * second fence while one exists. The map comes from SmallScreensTest.map.
 */
package com.dalteria.securetrackweb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeoFencesTest extends AppTest {
    @Test
    public void fenceDrawnFromMapCentreIsSavedExportedAndDeleted() throws Exception {
        signIn(USER, PASS);
        GeoFences screen = Robolectric.buildActivity(GeoFences.class).setup().get();
        GoogleMap map = SmallScreensTest.map(screen, R.id.fragment3);
        View centre = screen.findViewById(R.id.imageView6);
        // The first click of the draw item starts drawing and shows the centre image that is
        // tapped to place corners.
        shadowOf(screen).clickMenuItem(R.id.action_draw_fence);
        assertEquals(View.VISIBLE, centre.getVisibility());
        LatLng[] corners = {new LatLng(11.05, 78.1), new LatLng(11.05, 78.45), new LatLng(11.4, 78.45)};
        for (LatLng corner : corners) {
            map.moveCamera(CameraUpdateFactory.newLatLng(corner));
            // The centre is tapped twice at each of the three corners, and three markers are
            // expected afterwards.
            centre.performClick();
            centre.performClick();
        }
        assertEquals(3, map.getMarkers().size());
        // Clicking the draw item again with corners placed opens the dialog that names and saves
        // the fence.
        shadowOf(screen).clickMenuItem(R.id.action_draw_fence);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.tollName)).setText("Depot");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Fence saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, map.getPolygons().size());
        Polygon fence = map.getPolygons().get(0);
        // The saved polygon keeps the corners in the order they were placed.
        assertEquals(Arrays.asList(corners), fence.getPoints());
        shadowOf(screen).clickMenuItem(R.id.action_draw_fence);
        assertEquals("Sorry, Only one fence drawable for now.", ShadowToast.getTextOfLatestToast());

        map.performPolygonClick(fence);
        // Polygon menu item 1 exports the fence to a file named after it, with each coordinate
        // written as a string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File json = new File(screen.getExternalFilesDir("Files"), "Depot.json");
        assertEquals("{\"points\":[{\"lat\":\"11.05\",\"lng\":\"78.1\"},{\"lat\":\"11.05\",\"lng\":\"78.45\"},{\"lat\":\"11.4\",\"lng\":\"78.45\"}]}",
                new String(Files.readAllBytes(json.toPath())));

        map.performPolygonClick(map.getPolygons().get(0));
        // Item 0 asks for confirmation, and idling runs the deletion that the positive button
        // posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getPolygons().isEmpty());
        // Once the fence is gone, canDrawFence allows a new one.
        assertTrue(screen.canDrawFence());
    }
}
