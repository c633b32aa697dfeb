/*
 * Covers smaller screens, one test each: the per-vehicle icon picker and how it shows on dashboard
 * cards, toll plazas placed from an asset on a map whose type is kept, today's PDF files listed,
 * opened and mailed through a file provider, the release list, and the QR scanner's torch setting.
 * map fetches the map that a MapFragment hands out, and drawableName turns an image's source
 * resource id into its entry name. Other test classes reuse both helpers.
 */
package com.dalteria.securetrackweb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Icon settings, toll plazas, today's PDFs and the release list. */
public class SmallScreensTest extends AppTest {
    /** The stand-in map that the screen's MapFragment handed to the screen. */
    static GoogleMap map(Activity activity, int fragment) {
        // A lambda can only capture effectively final locals, so the callback writes into a
        // one-element array; idling the looper runs the callback before map[0] is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragment)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static String drawableName(ImageView view) {
        // Robolectric records the resource id a drawable was created from; its entry name, such as
        // bus_75, is what the tests compare.
        return context().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void iconChosenForAVehicleShowsOnItsCard() {
        Intent start = DashboardTest.sync(USER, PASS);
        IconSettings icons = Robolectric.buildActivity(IconSettings.class).setup().get();
        icons.listView.performItemClick(null, 0, 0);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) picker.findViewById(R.id.scrollIcon).findViewWithTag("bus")).setChecked(true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Icon Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("bus_75", drawableName(icons.listView.getAdapter().getView(0, null, icons.listView).findViewById(R.id.imageView3)));

        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_single_column", true).commit();
        DashboardTabs dashboard = DashboardTest.dashboard(start);
        Set<String> cards = new HashSet<>();
        for (int i = 0; i < dashboard.adapter.getCount(); i++) {
            android.view.View card = dashboard.adapter.getView(i, null, dashboard.gridView);
            // Only the part of the entry name before '_' is kept, so bus_75 compares as bus.
            cards.add(((TextView) card.findViewById(R.id.tv_name)).getText() + ":" + drawableName(card.findViewById(R.id.img_truck)).split("_")[0]);
        }
        assertEquals(Set.of("KA01 AB 1234:bus", "KA02 CD 5678:truck", "KA03 EF 9012:truck", "JCB 3DX 07:truck"), cards);
    }

    @Test
    public void tollPlazasFromTheAssetAndMapTypeKept() {
        Intent intent = new Intent(context(), TollFuel.class).putExtra("MODE", "toll");
        TollFuel toll = Robolectric.buildActivity(TollFuel.class, intent).setup().get();
        GoogleMap map = map(toll, R.id.toll_fuel_map);
        assertEquals("Toll Plazas", toll.getTitle());
        // All 12 plazas from the asset become markers, and the first marker follows the asset's
        // order.
        assertEquals(12, map.getMarkers().size());
        assertEquals("Paranur Toll Plaza", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(12.7234, 79.979), map.getMarkers().get(0).getPosition());
        shadowOf(toll).clickMenuItem(R.id.action_map_mode);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // A second screen built from the same intent must also open in hybrid mode, so the chosen
        // type outlives the first screen.
        TollFuel again = Robolectric.buildActivity(TollFuel.class, intent).setup().get();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(again, R.id.toll_fuel_map).getMapType());
    }

    @Test
    public void todaysPdfsAreListedOpenedAndMailed() throws Exception {
        File dir = context().getExternalFilesDir("Files");
        File today = new File(dir, "Report.pdf"), old = new File(dir, "Old.pdf"), sheet = new File(dir, "Temp.xls");
        new File(dir, "trips").mkdirs();
        for (File f : new File[]{today, old, sheet, new File(dir, "trips/Trip.pdf")}) assertTrue(f.createNewFile());
        // Backdating by three days (3 × 86,400,000 ms) keeps Old.pdf out of today's list. Temp.xls
        // is left out as well, while Trip.pdf in a subfolder is still listed.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3 * 86400000L));
        signIn(USER, PASS);
        DashboardTabs dash = Robolectric.buildActivity(DashboardTabs.class).setup().get();
        DashboardJobsTest.tap(dash, 7, 7);
        // Cancels the dashboard's timer so it does not keep firing during the rest of the test.
        dash.timer.cancel();
        Intent start = shadowOf(dash).getNextStartedActivity();
        assertEquals(PdfPicker.class.getName(), start.getComponent().getClassName());
        PdfPicker picker = Robolectric.buildActivity(PdfPicker.class, start).setup().get();
        ListView list = picker.pdfList;
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView58)).getText().toString());
        assertEquals(Set.of("Report.pdf", "Trip.pdf"), names);

        // Rows follow picker.files, so the row of Report.pdf is looked up rather than assumed.
        int row = picker.files.indexOf(today);
        list.performItemClick(null, row, row);
        // Opening goes through a chooser. The inner intent must carry the file provider's content
        // URI, the PDF type and read permission.
        Intent open = shadowOf(picker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = Uri.parse("content://com.dalteria.securetrackweb.fileprovider/files/Report.pdf");
        assertEquals(uri + " application/pdf", open.getData() + " " + open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        list.getAdapter().getView(row, null, list).findViewById(R.id.imageButton11).performClick();
        Intent mail = shadowOf(picker).getNextStartedActivity();
        // Mailing uses ACTION_SENDTO with a bare mailto: address and attaches the same content
        // URI, again with read permission.
        assertEquals(Intent.ACTION_SENDTO + " mailto: " + uri, mail.getAction() + " " + mail.getData() + " " + mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void releaseListShowsTheNewestFirst() {
        WhatsNew whatsNew = Robolectric.buildActivity(WhatsNew.class).setup().get();
        assertEquals(10, whatsNew.vList.getCount());
        assertTrue(screen(whatsNew).contains("| 1.9.0.0 | • Travel Report Add \n• Report Download Options\n• Small bug fixes | 1.8.7.5 | • Some small enhancements"));
    }

    @Test
    public void scannerOpensAsSignUpStartsItAndKeepsTheTorch() {
        // The scan intent is built with QRScanner as the capture activity and orientation
        // unlocked, and the scanner screen is created from it.
        Intent scan = new com.google.zxing.integration.android.IntentIntegrator(Robolectric.buildActivity(Login.class).get())
                .setOrientationLocked(false).setCaptureActivity(QRScanner.class).createScanIntent();
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class, scan).setup().get();
        scanner.findViewById(R.id.switch_flashlight).performClick();
        // Each torch click flips the "flash" value saved in the pref file, first to ON and then
        // back to OFF.
        assertEquals("ON", scanner.getSharedPreferences("pref", 0).getString("flash", ""));
        scanner.findViewById(R.id.switch_flashlight).performClick();
        assertEquals("OFF", scanner.getSharedPreferences("pref", 0).getString("flash", ""));
    }
}
