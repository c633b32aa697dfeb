/*
 * Flags one vehicle's temperature sensor and checks the dashboard's defaults. It then changes
 * three settings through the drawer's preference list and waits for the dashboard's next finished
 * poll before checking the grid and the card text again.
 */
package com.dalteria.securetrackweb;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's "Settings" screen; the dashboard's grid, polling and temperature cards follow it. */
public class AppSettingsTest extends DashboardJobTest {
    @Test
    public void settingsChangeColumnsPollingAndTemperatureUnit() {
        // With this flag set, the vehicle's card shows its temperature in the chosen unit.
        context().getSharedPreferences("pref", 0).edit().putString("359071081234561_temp", "YES").commit();
        DashboardTabs d = dashboard();
        assertEquals("℃", PreferenceManager.getDefaultSharedPreferences(d).getString("pref_temp_unit", null));
        GridView grid = d.findViewById(R.id.gridView);
        assertEquals(2, grid.getNumColumns());
        assertTrue(screen(d).contains("KA01 AB 1234 (-18.5 ℃)"));

        ListView prefs = drawer(0, AppSettingsNew.class).findViewById(android.R.id.list);
        tap(prefs, "pref_single_column");
        tap(prefs, "pref_refresh_interval");
        // This is the first interval entry; the poll wait below relies on it being under await's
        // 15 s.
        pick(0);
        tap(prefs, "pref_temp_unit");
        // This is the second unit entry; the last assertion shows it as ℉.
        pick(1);
        dashboard.pause().resume();
        // The task running now; a different object later means a new poll has started.
        HttpTask first = d.mTask;
        await(() -> d.mTask != first); // the timer's next poll, within AppTest's 15 s only at 10 s, not 60
        await(() -> d.mTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, grid.getNumColumns());
        assertTrue(screen(d).contains("KA01 AB 1234 (-18.5 ℉)"));
    }

    /**
     * Clicks each row whose Preference key matches, passing its position as the id.
     */
    private static void tap(ListView prefs, String key) {
        for (int i = 0; i < prefs.getCount(); i++)
            if (key.equals(((Preference) prefs.getItemAtPosition(i)).getKey())) prefs.performItemClick(null, i, i);
    }

    private static void pick(int item) {
        // Idling 100 ms before the click lets the list dialog open, and idling after lets the
        // choice be stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
