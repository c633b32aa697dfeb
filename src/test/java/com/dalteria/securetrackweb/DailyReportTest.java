/*
 * Each test opens DailyReport in one of three ways: directly with an imei extra, through fromMap
 * with a saved history, or by tapping a vehicle's card on the synced dashboard. It then reads the
 * report's text views and charts and compares them with values derived from the seed track or the
 * built history. Waits poll stored_response or the progress bar, because the reply arrives on a
 * background thread.
 */
package com.dalteria.securetrackweb;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DailyReportTest extends AppTest {
    /**
     * The seed vehicle whose track the numbers below come from.
     */
    static final String IMEI = "359071081234561";
    /**
     * The same pattern as the report's date texts, so they can be parsed back and compared.
     */
    static final SimpleDateFormat SHOWN = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa", Locale.ENGLISH);

    @Test
    public void temperatureCardHiddenWhileSensorOff() {
        DashboardTest.sync(USER, PASS);
        DailyReport report = Robolectric.buildActivity(DailyReport.class, new Intent(context(), DailyReport.class)
                .putExtra("imei", IMEI).putExtra("name", "KA01 AB 1234").putExtra("lastData", "")).setup().get();
        // stored_response becomes non-null once the day's reply is in, so the card's visibility is
        // settled by then.
        await(() -> report.stored_response != null);
        assertEquals(View.GONE, report.findViewById(R.id.cardTemp).getVisibility());
    }

    /** Opens the report of a history kept by the map screen, each point "lat time [speed]" (lng 77.0, speed 30). */
    static DailyReport fromMap(String... points) {
        StringBuilder json = new StringBuilder("[");
        // A comma goes before every object but the first, since after "[" alone the length is 1.
        // For example, "13.00 12:00:00 45" gives lat 13.00, speed 45 and time 12:00:00, and a
        // point with only two parts gets speed 30.
        for (String p : points)
            json.append(json.length() > 1 ? "," : "").append("{\"lat\":\"").append(p.split(" ")[0]).append("\",\"lng\":\"77.0\",\"speed\":\"").append(p.split(" ").length > 2 ? p.split(" ")[2] : "30").append("\",\"idle_time\":\"0\",\"datetime\":\"2025-01-01 ")
                    .append(p.split(" ")[1]).append("\"}");
        // The over-speed limit is saved as 100, so top speed and the over-speed count have a fixed
        // threshold.
        context().getSharedPreferences("pref", 0).edit().putString("stored_history", json + "]").putString(IMEI + "_OSA", "100").commit();
        // from_map joins imei and name with "!".
        return Robolectric.buildActivity(DailyReport.class, new Intent(context(), DailyReport.class)
                .putExtra("from_map", IMEI + "!KA01 AB 1234")).setup().get();
    }

    static String text(DailyReport report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    @Test
    public void startEndAndDistanceOfTheDay() {
        DailyReport two = fromMap("13.00 12:00:00", "13.01 12:05:00");
        // Start is the first point's time.
        assertEquals("01 Jan 2025 12:00:00 PM", text(two, R.id.textView63));
        // End is the last point's time. 0.01 degree of latitude is about 1.1 km, so the next
        // check's three points span two legs, 2.2 km.
        assertEquals("01 Jan 2025 12:05:00 PM", text(two, R.id.textView64));
        // three points 1.1 km apart: the last leg counts once
        assertEquals("2.2 KM", text(fromMap("13.00 12:00:00", "13.01 12:05:00", "13.02 12:10:00"), R.id.textView60));
    }

    @Test
    public void topSpeedAndOverSpeedCountIncludeTheLastPoint() {
        DailyReport two = fromMap("13.00 12:00:00 45", "13.01 12:05:00 120");
        // At limit 100, only the 120 km/h point is over, giving a count of 1.
        assertEquals("120 KM/H", text(two, R.id.textView67));
        assertEquals("1", text(two, R.id.textView72));
        assertEquals("45 KM/H", text(fromMap("13.00 12:00:00 45"), R.id.textView67));
    }

    /** Syncs the demo account, shows the dashboard with the given sensors of the vehicle on, and taps a view of its card. */
    static Intent tapCard(String imei, int viewId, String... sensorsOn) {
        Intent start = DashboardTest.sync(USER, PASS);
        for (String sensor : sensorsOn) DashboardTest.pref().edit().putString(imei + sensor, "YES").commit();
        DashboardTabs dash = DashboardTest.dashboard(start);
        // Field 4 of each card's "!"-joined string is its imei. The matching card's view is built
        // and the given view is clicked.
        for (int i = 0; i < dash.adapter.getCount(); i++)
            if (dash.adapter.getStringAt(i).split("!")[4].equals(imei)) dash.adapter.getView(i, null, dash.gridView).findViewById(viewId).performClick();
        // This is the activity the tap started; its intent carries the card's extras to
        // DailyReport.
        return shadowOf(dash).getNextStartedActivity();
    }

    static DailyReport report(Intent intent) {
        DailyReport report = Robolectric.buildActivity(DailyReport.class, intent).setup().get();
        await(() -> report.stored_response != null);
        return report;
    }

    static List<Entry> entries(LineChart chart) {
        return chart.getData().getDataSets().get(0).getEntries();
    }

    @Test
    public void todaysReportOfATemperatureVehicle() throws Exception {
        Intent tap = tapCard(IMEI, R.id.imageView4, "_temp");
        // an over-speed limit never saved is the default 100
        DashboardTest.pref().edit().remove(IMEI + "_OSA").commit();
        DailyReport report = report(tap);
        assertEquals("KA01 AB 1234", report.getTitle());
        // the seed track, 3 minutes apart: 231 points, 159 of them at 20 km/h or more, idle 45 + 30 minutes
        assertEquals(159, entries(report.lineChart).size());
        // The limit line sits at the default 100.
        assertEquals(100f, report.lineChart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        // First to last point is 230 steps of 3 minutes, 690 minutes.
        assertEquals(690 * 60000L, SHOWN.parse(text(report, R.id.textView64)).getTime() - SHOWN.parse(text(report, R.id.textView63)).getTime());
        assertEquals("100 KM/H", text(report, R.id.textView69));
        // The top speed of 95 stays below the limit of 100, so no point counts as over-speed.
        assertEquals("95 KM/H", text(report, R.id.textView67));
        assertEquals("482.8 KM", text(report, R.id.textView60));
        assertEquals("0", text(report, R.id.textView72));
        // Idle time is 45 + 30 = 75 minutes, shown as 01:15.
        assertEquals("01:15 Hrs", text(report, R.id.textView74));
        assertEquals(View.VISIBLE, report.cardTemp.getVisibility());
        // The temperature chart keeps all 231 points, not only the moving ones.
        assertEquals(231, entries(report.tempChart).size());
        assertEquals(-17.4f, entries(report.tempChart).get(0).getY(), 0.001);
    }

    @Test
    public void customRangeThroughTheDateAndTimePickers() throws Exception {
        DailyReport report = report(tapCard(IMEI, R.id.imageView4));
        Calendar from = Calendar.getInstance();
        from.setTime(SHOWN.parse(text(report, R.id.textView63)));
        // Six hours on is 120 steps of 3 minutes, which leaves 231 − 120 = 111 points.
        from.add(Calendar.HOUR_OF_DAY, 6);
        report.findViewById(R.id.ll_start).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The time picker only opens after confirming the date once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
        // The old reply is kept so the wait can spot the reply for the new range.
        String day = report.stored_response;
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> !report.stored_response.equals(day));
        assertEquals(SHOWN.format(from.getTime()), text(report, R.id.textView63));
        // the last 111 points, 78 of them at 20 km/h or more
        assertEquals(78, entries(report.lineChart).size());
    }

    @Test
    public void overSpeedLimitIsSavedAndRedrawn() {
        DailyReport report = report(tapCard(IMEI, R.id.imageView4));
        report.findViewById(R.id.rlOSA).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.speed_filter);
        bar.setProgress(30);
        // The bar does not go below 50: a progress of 30 reads back as 50.
        assertEquals(50, bar.getProgress());
        bar.setProgress(81);
        dialog.findViewById(R.id.button7).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After setting 81 and pressing button7, the saved limit is 80, and the chart line and
        // text follow it.
        assertEquals("80", DashboardTest.pref().getString(IMEI + "_OSA", null));
        assertEquals(80f, report.lineChart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertEquals("80 KM/H", text(report, R.id.textView69));
        // At 80 km/h, 29 points of the seed track count as over-speed.
        assertEquals("29", text(report, R.id.textView72));
    }

    @Test
    public void liveOpensTheMapWithTheCardsRecord() {
        Intent tap = tapCard(IMEI, R.id.imageView4);
        DailyReport report = report(tap);
        report.findViewById(R.id.rlLive).performClick();
        Intent live = shadowOf(report).getNextStartedActivity();
        assertEquals(IMEI + "!KA01 AB 1234", live.getStringExtra("imei"));
        // lastData passes unchanged from the card through the report to the map.
        assertEquals(tap.getStringExtra("lastData"), live.getStringExtra("lastData"));
        assertEquals("KA01 AB 1234", Robolectric.buildActivity(MapView.class, live).setup().get().getTitle());
    }

    @Test
    public void errorAnswersAreShownAsTheyCome() {
        // Each row holds an imei, a password and the expected alert text: first a vehicle without
        // data, then a wrong password.
        for (String[] c : new String[][]{{"359071081234603", PASS, "nodata"}, {IMEI, "wrong", "Invalid credentials"}}) {
            signIn(USER, c[1]);
            DailyReport report = Robolectric.buildActivity(DailyReport.class, new Intent(context(), DailyReport.class)
                    .putExtra("imei", c[0]).putExtra("name", "X").putExtra("lastData", "")).setup().get();
            // The progress bar turns invisible once the answer is handled, and by then the alert
            // holds the server's text.
            await(() -> report.progressBar.getVisibility() == View.INVISIBLE);
            assertEquals(c[2], ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
    }
}
