/*
 * Robolectric tests for TempSetting, which one MODE extra turns into the temperature, JCB/AC, tank
 * or diesel settings list. Each row's switch stores YES or NO in shared preferences under the
 * vehicle's IMEI plus a suffix for the mode. The calibration dialog shows the server's reading and
 * saves the user's value minus that reading under the IMEI plus "_cal". Diesel mode downloads the
 * table for the sensor file stored for a vehicle into fuelTable, and drops the rows when the
 * switch goes off. Each test first syncs with DashboardTest.sync so the list holds the four
 * vehicles.
 */
package com.dalteria.securetrackweb;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TempSettingTest extends AppTest {
    /**
     * The four IMEIs in list order: row i of every mode belongs to IMEIS[i], the fourth being the
     * JCB.
     */
    static final String[] IMEIS = {"359071081234561", "359071081234579", "359071081234587", "359071081234595"};

    /** As the drawer's Customization children open it. */
    static TempSetting open(String mode) {
        // The MODE extra alone picks the title and the preference suffix the switches write.
        return Robolectric.buildActivity(TempSetting.class, new Intent(context(), TempSetting.class).putExtra("MODE", mode)).setup().get();
    }

    static android.view.View row(TempSetting screen, int i, int id) {
        // Builds row i afresh from the adapter, with no recycled view, and returns the child;
        // clicks on it go to the listeners the adapter set up on that view.
        return screen.vehList.getAdapter().getView(i, null, screen.vehList).findViewById(id);
    }

    @Test
    public void switchesAreStoredPerVehicleInEachMode() {
        DashboardTest.sync(USER, PASS);
        SharedPreferences pref = DashboardTest.pref();
        String[][] modes = {{"temp", "Temperature Settings", "_temp"}, {"jcb_ac", "JCB/RIG/AC Settings", "_JCB_AC"}, {"tank", "Tank Level Settings", "_tank"}};
        for (int m = 0; m < modes.length; m++) {
            TempSetting screen = open(modes[m][0]);
            assertEquals(modes[m][1], screen.getTitle());
            row(screen, m, R.id.switch1).performClick();
            // The other vehicles must read NO, not be missing; for m = 1, only IMEIS[1] +
            // "_JCB_AC" is YES.
            for (int i = 0; i < IMEIS.length; i++) assertEquals(i == m ? "YES" : "NO", pref.getString(IMEIS[i] + modes[m][2], null));
            // A newly opened screen shows the stored YES as a checked switch.
            assertTrue(((SwitchCompat) row(open(modes[m][0]), m, R.id.switch1)).isChecked());
        }
    }

    @Test
    public void calibrationIsTheOffsetFromTheServersReading() {
        DashboardTest.sync(USER, PASS);
        TempSetting screen = open("temp");
        row(screen, 0, R.id.imgCalib).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView server = dialog.findViewById(R.id.tvTemp);
        // The label shows "--" until the server's reading arrives.
        await(() -> !server.getText().toString().equals("--"));
        assertEquals("-18.5 ℃", server.getText().toString());
        ((EditText) dialog.findViewById(R.id.etTemp)).setText("-16");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The offset is the entered value minus the server's: -16 − (−18.5) = 2.5, stored as text.
        assertEquals("2.5", DashboardTest.pref().getString(IMEIS[0] + "_cal", null));

        row(screen, 0, R.id.imgCalib).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("Calibration Value cleared", ShadowToast.getTextOfLatestToast());
        // Clearing removes the key rather than storing an empty value.
        assertFalse(DashboardTest.pref().contains(IMEIS[0] + "_cal"));

        // The JCB sends no reading, so the label shows NA and Save keeps the dialog open
        row(screen, 3, R.id.imgCalib).performClick();
        AlertDialog jcb = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> ((TextView) jcb.findViewById(R.id.tvTemp)).getText().toString().equals("NA"));
        ((EditText) jcb.findViewById(R.id.etTemp)).setText("5");
        jcb.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid temperature from server", ShadowToast.getTextOfLatestToast());
        // A failed Save leaves the toast and keeps the dialog open for another try.
        assertTrue(jcb.isShowing());
    }

    @Test
    public void dieselTableIsFetchedStoredAndDropped() {
        DashboardTest.sync(USER, PASS);
        // The sensor file the dashboard keeps from the fuel vehicle's live record
        DashboardTest.pref().edit().putString(IMEIS[1] + "_f_s_file", "FT200").commit();
        TempSetting screen = open("diesel");
        assertEquals("Diesel Sensor Settings", screen.getTitle());
        // Row 0's switch is disabled in diesel mode; row 1 is the vehicle given a sensor file
        // above.
        assertFalse(row(screen, 0, R.id.switch1).isEnabled());
        row(screen, 1, R.id.switch1).performClick();
        // Turning the switch on starts a download, and YES is stored only once it completes.
        await(() -> "YES".equals(DashboardTest.pref().getString(IMEIS[1] + "_diesel", null)));
        assertEquals(1, DatabaseUtils.queryNumEntries(screen.database, "fuelTable", "imei=? AND fKey='500' AND fVal='400'", new String[]{IMEIS[1]}));
        // The FT200 table holds nine rows for this IMEI, one of them key 500 with value 400.
        assertEquals(9, DatabaseUtils.queryNumEntries(screen.database, "fuelTable", "imei=?", new String[]{IMEIS[1]}));
        row(screen, 1, R.id.switch1).performClick();
        assertEquals("NO", DashboardTest.pref().getString(IMEIS[1] + "_diesel", null));
        // With no filter the count is 0, so switching off leaves no rows for any vehicle.
        assertEquals(0, DatabaseUtils.queryNumEntries(screen.database, "fuelTable"));

        // A sensor file the server has no table for: the wait ends and the switch stays off
        DashboardTest.pref().edit().putString(IMEIS[1] + "_f_s_file", "FT999").commit();
        row(screen, 1, R.id.switch1).performClick();
        // reduce keeps the last ProgressDialog shown, the one this click opened.
        android.app.ProgressDialog wait = (android.app.ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.ProgressDialog).reduce((x, y) -> y).get();
        await(() -> !wait.isShowing());
        assertEquals("NO", DashboardTest.pref().getString(IMEIS[1] + "_diesel", null));
    }
}
