package com.dalteria.securetrackweb;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DailyReportTest extends AppTest {
    static final String IMEI = "359071081234561";

    @Test
    public void temperatureCardHiddenWhileSensorOff() {
        DashboardTest.sync(USER, PASS);
        DailyReport report = Robolectric.buildActivity(DailyReport.class, new Intent(context(), DailyReport.class)
                .putExtra("imei", IMEI).putExtra("name", "KA01 AB 1234").putExtra("lastData", "")).setup().get();
        await(() -> report.stored_response != null);
        assertEquals(View.GONE, report.findViewById(R.id.cardTemp).getVisibility());
    }

    /** Opens the report of a history kept by the map screen, each point "lat time" (lng 77.0, speed 30). */
    static DailyReport fromMap(String... points) {
        StringBuilder json = new StringBuilder("[");
        for (String p : points)
            json.append(json.length() > 1 ? "," : "").append("{\"lat\":\"").append(p.split(" ")[0]).append("\",\"lng\":\"77.0\",\"speed\":\"30\",\"idle_time\":\"0\",\"datetime\":\"2025-01-01 ")
                    .append(p.split(" ")[1]).append("\"}");
        context().getSharedPreferences("pref", 0).edit().putString("stored_history", json + "]").putString(IMEI + "_OSA", "100").commit();
        return Robolectric.buildActivity(DailyReport.class, new Intent(context(), DailyReport.class)
                .putExtra("from_map", IMEI + "!KA01 AB 1234")).setup().get();
    }

    static String text(DailyReport report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    @Test
    public void startEndAndDistanceOfTheDay() {
        DailyReport two = fromMap("13.00 12:00:00", "13.01 12:05:00");
        assertEquals("01 Jan 2025 12:00:00 PM", text(two, R.id.textView63));
        assertEquals("01 Jan 2025 12:05:00 PM", text(two, R.id.textView64));
        // three points 1.1 km apart: the last leg counts once
        assertEquals("2.2 KM", text(fromMap("13.00 12:00:00", "13.01 12:05:00", "13.02 12:10:00"), R.id.textView60));
    }
}
