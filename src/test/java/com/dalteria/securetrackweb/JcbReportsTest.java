/*
 * Checks the running-hours report. Setup switches on the JCB/AC preference for one IMEI before the
 * dashboard opens, and the drawer then hands back a JcbReports screen. One test compares today's
 * list with hours worked out independently from the server seed file. The other picks yesterday in
 * the date dialog and expects the no-data row.
 */
package com.dalteria.securetrackweb;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's "Running Hours" report for the vehicles whose JCB/RIG/AC setting is on. */
public class JcbReportsTest extends DashboardJobTest {
    static final String JCB = "359071081234595";
    JcbReports report;

    @Before
    public void open() {
        // The preference has to be written before dashboard() and drawer() build the screens.
        // commit() writes it synchronously, so the report sees the vehicle as enabled.
        context().getSharedPreferences("pref", 0).edit().putString(JCB + "_JCB_AC", "YES").commit();
        dashboard();
        report = drawer(6, JcbReports.class);
    }

    @Test
    public void todayShowsTheHoursOfTheTrackForEachJcbVehicleOnly() throws Exception {
        // Waits until the loading text is gone, so the list holds the server's answer rather than
        // the placeholder.
        await(() -> !screen(report).contains("Loading"));
        assertEquals(1, ((ListView) report.findViewById(R.id.listView)).getCount());
        assertTrue(screen(report).contains("| JCB 3DX 07 | " + seedHours()));
    }

    @Test
    public void dayWithoutDataSaysSo() {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls months and years over, so on 1 March this gives the last day of
        // February.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        shadowOf(report).clickMenuItem(R.id.tvDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, like DatePicker's month argument, so it passes through
        // unchanged.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the await starts
        // polling.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected date uses the dd-MM-yyyy pattern, so 5 March 2024 becomes "05-03-2024".
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(yesterday.getTime());
        await(() -> screen(report).contains("No data on " + day + " | JCB 3DX 07 | No data"));
    }

    /** The time the seed's JCB track spends from each point whose jcb_rig is 1 to the next point. */
    private static String seedHours() throws Exception {
        List<String> seed = Files.readAllLines(Paths.get("stubs/server/seed.txt"));
        int minutes = 0;
        // The scan starts on the line after this IMEI's "@track" header. It stops when the
        // following line opens another "@" section or the file ends, so the last point of the
        // track never starts a gap.
        for (int i = seed.indexOf("@track " + JCB) + 1; i + 1 < seed.size() && !seed.get(i + 1).startsWith("@"); i++)
            if (seed.get(i).endsWith(" 1")) minutes += clock(seed.get(i + 1)) - clock(seed.get(i));
        // Minutes become hours and zero-padded minutes, so 125 gives "2:05 Hrs".
        return String.format(Locale.ENGLISH, "%d:%02d Hrs", minutes / 60, minutes % 60);
    }

    private static int clock(String point) {
        // The first space-separated field is HH:MM, so "09:05" gives 9 × 60 + 5 = 545.
        String[] hm = point.split(" ")[0].split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }
}
