/*
 * Holds setup shared by the dashboard tests, along with checks of token registration, fuel-sensor
 * tables, account switching, report icons and the tank gauge. `sync` signs in, runs the sync
 * screen until it starts the dashboard, and returns that intent. Tests may change preferences or
 * the user's database between `sync` and opening the dashboard, which then reads them at start.
 * `dashboard` builds the activity and waits until `storedData` holds a reply, and `pref` opens the
 * preference file that the app and these tests share.
 */
package com.dalteria.securetrackweb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {
    /** Signs in and runs the sync screen as Login starts it; returns the intent it opens the dashboard with. */
    static Intent sync(String user, String pass) {
        signIn(user, pass);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the wait can poll it;
        // getNextStartedActivity on the next line then removes it and returns it.
        await(() -> shadowOf(sync).peekNextStartedActivity() != null);
        return shadowOf(sync).getNextStartedActivity();
    }

    static DashboardTabs dashboard(Intent start) {
        DashboardTabs dashboard = Robolectric.buildActivity(DashboardTabs.class, start).setup().get();
        // storedData stays empty until the first reply arrives, so a non-empty value means the
        // grid has data to read.
        await(() -> !dashboard.storedData.isEmpty());
        return dashboard;
    }

    static SharedPreferences pref() {
        return context().getSharedPreferences("pref", 0);
    }

    @Test
    public void fcmTokenIsSavedAndRegistered() {
        dashboard(sync(USER, PASS));
        await(() -> pref().contains("fcm_registered"));
        // The token in the firebase_iid preferences must equal the one the app saved as FCM_TOKEN.
        assertEquals(context().getSharedPreferences("firebase_iid", 0).getString("token", null), pref().getString("FCM_TOKEN", null));
    }

    @Test
    public void fuelSensorGetsItsTableAndShowsLitres() {
        Intent start = sync(USER, PASS);
        // The diesel flag is keyed by KA02's IMEI and is set before the dashboard opens; the fuel
        // table then arrives in the background.
        pref().edit().putString("359071081234579_diesel", "YES").commit();
        DashboardTabs dashboard = dashboard(start);
        await(() -> DatabaseUtils.queryNumEntries(dashboard.database, "fuelTable") > 0);
        // Clearing storedData lets the wait below tell the refresh's reply apart from the first
        // one, and the screen must then show litres with one decimal next to KA02.
        dashboard.storedData = "";
        shadowOf(dashboard).clickMenuItem(R.id.action_refresh);
        await(() -> !dashboard.storedData.isEmpty());
        assertTrue(screen(dashboard).matches(".*KA02 CD 5678 \\(\\d+\\.\\d L's\\).*"));
    }

    @Test
    public void aFuelTableThatFailedToArriveIsAskedForAgain() throws Exception {
        DashboardTabs dashboard = dashboard(sync(USER, PASS));
        // The first load saves the fuel table's file name under this key; with the key removed and
        // the server stopped, the next request for the table fails.
        await(() -> pref().contains("359071081234579_f_s_file"));
        String live = dashboard.storedData;
        HashMap<String, String> refresh = new HashMap<>(Map.of("req_type", "refresh"));
        pref().edit().remove("359071081234579_f_s_file").commit();
        TrackingServer.stop();
        dashboard.processFinish(live, "", refresh);
        // The sleep gives the background request time to fail, and idling then runs its callback
        // on the main looper; the key must still be absent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref().contains("359071081234579_f_s_file"));
        TrackingServer.start();
        // With the server back, the same reply makes the dashboard ask for the table again, and
        // the key gets FT200.
        dashboard.processFinish(live, "", refresh);
        await(() -> "FT200".equals(pref().getString("359071081234579_f_s_file", null)));
    }

    @Test
    public void accountSwitchUsesTheOtherUsersGroupsAndVehicles() {
        // Syncing fleet2 first leaves it stored as another account, so it can be picked from the
        // accounts drawer later.
        sync("fleet2", "fleet2pass");
        Intent start = sync(USER, PASS);
        SQLiteDatabase demo = new LocalDBHelper(context(), USER).getWritableDatabase();
        demo.execSQL("INSERT INTO veh_groups(name) VALUES('Reefers')");
        demo.execSQL("UPDATE vehicles SET vGroup='Reefers' WHERE vImei='359071081234561'");
        DashboardTabs dashboard = dashboard(start);
        assertEquals(View.VISIBLE, dashboard.tabLayout.getVisibility());
        dashboard.findViewById(R.id.tv_c_user).performClick();
        ExpandableListView drawer = dashboard.findViewById(R.id.dashboard_drawer);
        // group 1 ("fleet2", after "Add Account"), list position 2 after the header
        drawer.performItemClick(drawer.getExpandableListAdapter().getGroupView(1, false, null, drawer), 2, 1);
        // Clearing storedData lets the wait below see the switched account's reply, and the 300 ms
        // idle lets the delayed switch run.
        dashboard.storedData = "";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> dashboard.storedData.contains("TN09 GH 3456"));
        // The tabs hide after the switch, while the demo account showed them because it has the
        // Reefers group.
        assertEquals(View.GONE, dashboard.tabLayout.getVisibility());
        assertTrue(screen(dashboard).contains("TN09 GH 3456"));
    }

    @Test
    public void reportsChildrenGetTheTableIcon() {
        signIn(USER, PASS);
        // Only sign-in is needed here; the drawer is built at setup, and child 0 of group 7 is the
        // first reports row.
        ExpandableListView drawer = Robolectric.buildActivity(DashboardTabs.class).setup().get().findViewById(R.id.dashboard_drawer);
        TextView report = drawer.getExpandableListAdapter().getChildView(7, 0, false, null, drawer).findViewById(R.id.tvDrawerText);
        assertEquals(R.drawable.data_table_24, shadowOf(report.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void tallTankGaugeAddsItsCorrectionOnce() {
        signIn(USER, PASS);
        pref().edit().putString("359071081234587_tank", "YES").commit();
        DashboardTabs dashboard = dashboard(new Intent(context(), DashboardTabs.class));
        // A live reply for a 400 cm tank whose sensor reads 80 %
        Map<String, String> row = new HashMap<>(Map.of("imei", "359071081234587", "vehicle", "KA03 EF 9012", "lat", "12.2",
                "lng", "78.8", "status", "0", "idle_flag", "N", "speed", "0", "time", "2025-01-01 10:00:00", "temp", "1833", "idle_time", "0"));
        row.putAll(Map.of("jcb_rig", "", "s_lites", "", "ex_date", "", "rtc_date", "2025-01-01 10:00:00", "fuel_level", "",
                "c_volt", "0.5", "t_height", "400", "f_s", "N", "f_s_file", ""));
        // The reply holds just this one row, so the gauge is read from the card at position 0.
        dashboard.processFinish("[" + new org.json.JSONObject(row) + "]", "", new HashMap<>(Map.of("req_type", "refresh")));
        CircleProgress gauge = dashboard.adapter.getView(0, null, dashboard.gridView).findViewById(R.id.tank_progress);
        assertEquals(98, gauge.getProgress());
    }
}
