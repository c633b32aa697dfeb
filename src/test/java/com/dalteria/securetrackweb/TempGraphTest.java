/*
 * Robolectric tests for the graph screen TempGraph, opened with the intent a tap on a dashboard
 * card produces, for a temperature, a fuel and a tank-level vehicle. graph() builds the screen and
 * waits until its chart holds data, and touchFirst() then taps that chart and reads back the value
 * label, so every check runs on loaded entries. The tests check the title, the entry count, the
 * max/min/average labels, the reading and map marker for a tap, the tank's trip table and a
 * shorter time range. The last test exports an Excel sheet and opens it through the file provider.
 * tapCard and entries come from DailyReportTest; await, screen and context come from the shared
 * AppTest base.
 */
package com.dalteria.securetrackweb;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

import static com.dalteria.securetrackweb.DailyReportTest.entries;
import static com.dalteria.securetrackweb.DailyReportTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TempGraphTest extends AppTest {
    /**
     * IMEIs of the temperature, fuel and tank vehicles; their titles carry the plates KA01 AB
     * 1234, KA02 CD 5678 and KA03 EF 9012.
     */
    static final String TEMP = "359071081234561", FUEL = "359071081234579", TANK = "359071081234587";

    static TempGraph graph(Intent intent) {
        // setup() runs the activity through create, start and resume, but the chart data arrives
        // later, so the await holds the caller until getData() is no longer null.
        TempGraph graph = Robolectric.buildActivity(TempGraph.class, intent).setup().get();
        await(() -> graph.lineChart.getData() != null);
        return graph;
    }

    /** Taps the chart at its left edge, on the day's first reading, and returns what the page shows for it. */
    static String touchFirst(TempGraph graph) {
        // A lone ACTION_UP at x = 0 is enough because the chart highlights on UP; x = 0 lies at or
        // left of the content's left offset, so the fraction clamps to 0 and the nearest entry is
        // the one with the smallest x.
        graph.lineChart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 10, 0));
        return graph.tVal.getText().toString();
    }

    @Test
    public void temperatureChartWithMaxMinAvgAndATouchedReading() {
        TempGraph graph = graph(tapCard(TEMP, R.id.tv_name, "_temp"));
        assertEquals("KA01 AB 1234 - Temperature", graph.getTitle());
        assertEquals(231, entries(graph.lineChart).size());
        // The three labels are joined with spaces: max -9.0, min -18.5 and average -16.2 over the
        // 231 readings.
        assertEquals("-9.0 ℃ -18.5 ℃ -16.2 ℃", graph.tMax.getText() + " " + graph.tMin.getText() + " " + graph.tAvg.getText());
        // Only the seconds are fixed in the time, as 00; the hour and minute are matched by
        // pattern.
        assertTrue(touchFirst(graph).matches("-17\\.4 ℃ @ \\d\\d:\\d\\d:00 [AP]M"));
    }

    @Test
    public void fuelChartInLitresWithTheTouchedReadingOnTheMap() {
        Intent tap = tapCard(FUEL, R.id.tv_name, "_diesel");
        // The graph turns raw fuel readings into litres through fuelTable, so it is opened only
        // after the card tap has left rows in that table.
        await(() -> DatabaseUtils.queryNumEntries(new LocalDBHelper(context(), USER).getReadableDatabase(), "fuelTable") > 0);
        TempGraph graph = graph(tap);
        assertEquals("KA02 CD 5678 - Fuel", graph.getTitle());
        assertEquals(191, entries(graph.lineChart).size());
        // 3450 lies between 3000 (2820) and 3500 (3350) of the tank's table: 3297, shown in tens
        assertTrue(touchFirst(graph).matches("329\\.7 Liters @ \\d\\d:\\d\\d:00 [AP]M"));
        // The first map marker sits at the position of the tapped reading.
        assertEquals(new LatLng(13.0251, 77.5339), graph.googleMap.getMarkers().get(0).getPosition());

        // A sensor whose values fall as its keys rise: 3450 lies between 3000 (1080) and 3500 (550): 603
        new LocalDBHelper(context(), USER).getWritableDatabase().execSQL("UPDATE fuelTable SET fVal = 3900 - fVal");
        // A new screen is built from the same intent, so the changed rows are read when its chart
        // loads.
        assertTrue(touchFirst(graph(tap)).matches("60\\.3 Liters @ .*"));
    }

    @Test
    public void tankLevelWithTripsAndTheirAddresses() {
        TempGraph graph = graph(tapCard(TANK, R.id.tank_progress, "_tank"));
        assertEquals("KA03 EF 9012 - Water Level", graph.getTitle());
        assertTrue(touchFirst(graph).matches("94\\.9 % @ \\d\\d:\\d\\d:00 [AP]M"));
        assertEquals(new LatLng(12.9141, 77.6387), graph.googleMap.getMarkers().get(0).getPosition());
        // A zoom of exactly 15 is checked, with no tolerance.
        assertEquals(15f, graph.googleMap.getCameraPosition().zoom, 0);
        // filled, delivered below half, refilled: one closed trip, then one still open at the day's end
        await(() -> !screen(graph).contains("loading"));
        // Each trip row is its number, then the open, delivery and close times, then duration and
        // distance; no address is found for any of the three points.
        String row = " \\| \\d\\d:\\d\\d:00 [AP]M \\| \\d\\d:\\d\\d:00 [AP]M \\| \\d\\d:\\d\\d:00 [AP]M \\| ";
        String places = " km \\| Open at:  \\| Location not found \\| Delivery at:  \\| Location not found \\| Closed at:  \\| Location not found \\| ";
        assertTrue(screen(graph).matches(".* \\| S.No \\| Trip Open \\| Delivery \\| Trip Close \\| Duration \\| Distance \\| 1" + row + "5 h 21 m \\| 88.0"
                + places + "2" + row + "4 h 21 m \\| 88.2" + places + "KA03 EF 9012 - Water Level"));
        // The child at index 2 must carry the ARGB colour #80F5DEB3, whose alpha is 0x80.
        assertEquals(Color.parseColor("#80F5DEB3"), ((ColorDrawable) graph.tripList.getChildAt(2).getBackground()).getColor());

        // A range that ends at the first reading, which already opens a trip
        graph.eEnd.setText("12:00 AM");
        // bGo re-queries with the edited end; waiting for exactly one entry shows the new data has
        // replaced the whole day's.
        graph.bGo.performClick();
        await(() -> entries(graph.lineChart).size() == 1);
        assertTrue(screen(graph).matches(".* \\| Distance \\| 1 \\| \\d\\d:00:00 AM \\| .*"));
    }

    @Test
    public void temperatureExportIsWrittenAndOpenedThroughTheFileProvider() throws Exception {
        TempGraph graph = graph(tapCard(TEMP, R.id.tv_name, "_temp"));
        shadowOf(graph).clickMenuItem(R.id.action_export_excel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4); // "1 Hour"
        // The export finishes later, so the test waits until the latest dialog is an AlertDialog
        // that has a message view.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("File exported successfully", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the work queued on the main thread, so the view intent is recorded before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(graph).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The name is the plate without spaces, then today's date as dd_MM_yy, then .xls.
        String name = "KA01AB1234_" + new SimpleDateFormat("dd_MM_yy", Locale.ENGLISH).format(new Date()) + ".xls";
        assertEquals("content://com.dalteria.securetrackweb.fileprovider/files/" + name, open.getData().toString());
        assertTrue(new File(graph.getExternalFilesDir("Files"), name).exists());
        // The sheet is read through the content resolver from the same URI the view intent
        // carries.
        Sheet sheet = Workbook.getWorkbook(graph.getContentResolver().openInputStream(open.getData())).getSheet(0);
        // the header, then one reading an hour from 0:00 to 11:00
        assertEquals(13, sheet.getRows());
        assertEquals("S.No Date Time Temperature Address", String.join(" ", contents(sheet, 0)));
        // The first data row holds -17.4, the same reading the tap in the first test shows.
        assertEquals("-17.4", sheet.getCell(3, 1).getContents());
        assertEquals("Location not found", sheet.getCell(4, 12).getContents());
    }

    /**
     * Reads every column of one row as text, so the header can be joined and compared in one
     * string.
     */
    static String[] contents(Sheet sheet, int row) {
        String[] r = new String[sheet.getColumns()];
        for (int c = 0; c < r.length; c++) r[c] = sheet.getCell(c, row).getContents();
        return r;
    }
}
