/*
 * Drives the dashboard activity through its jobs end to end: the live vehicle grid, cards that age
 * or fall overdue, refresh answers, group tabs, search, logout, account trimming, backup and
 * restore, and drawer navigation. Each test opens its dashboards through `open`, which records
 * them in `shown` so the `@After` method can cancel the timer of every dashboard opened. The
 * helpers read what a user would see. `card` renders a grid cell from the dashboard's adapter,
 * `text` and `colour` read its views, `dialog` and `yes` act on the latest dialog, and `tap`
 * clicks drawer rows. `column` and `serverTokens` read the local SQLite databases and the tracking
 * server's state directly, so effects that no view shows can still be asserted.
 */
package com.dalteria.securetrackweb;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import trackingserver.TrackingServer;

import static com.dalteria.securetrackweb.DashboardTest.dashboard;
import static com.dalteria.securetrackweb.DashboardTest.pref;
import static com.dalteria.securetrackweb.DashboardTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's jobs, from the sync screen on, against the stand-in server. */
public class DashboardJobsTest extends AppTest {
    /** A geocoder that names the point it is asked about. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.ENGLISH);
            // Locale.ENGLISH keeps the decimal separator a dot whatever the default locale is, and
            // %.2f rounds each coordinate to two places, so a latitude of 13.9645 prints as 13.96.
            a.setAddressLine(0, String.format(Locale.ENGLISH, "Near %.2f, %.2f", lat, lng));
            return List.of(a);
        }
    }

    /**
     * Every dashboard opened in the current test, in order; keeping them lets stopPolling reach
     * each one even when an assertion failed partway through the test.
     */
    private final List<DashboardTabs> shown = new ArrayList<>();

    /** Opens the dashboard as the sync screen starts it; its polling stops after the test. */
    DashboardTabs open(Intent start, boolean withData) {
        // With data, the call goes through DashboardTest.dashboard, which waits until storedData
        // holds a reply; without, it returns right after setup, for accounts whose dashboard never
        // gets a grid to show.
        DashboardTabs dash = withData ? dashboard(start) : Robolectric.buildActivity(DashboardTabs.class, start).setup().get();
        shown.add(dash);
        return dash;
    }

    @After
    public void stopPolling() {
        // Cancels each dashboard's timer so that no periodic work scheduled by one test keeps
        // running after it.
        shown.forEach(d -> d.timer.cancel());
    }

    static View card(DashboardTabs dash, int position) {
        // Passing null as convertView makes the adapter build a fresh view, so each call shows
        // what it renders for that position now and never a recycled view.
        return dash.adapter.getView(position, null, dash.gridView);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int colour(View card) {
        // getDefaultColor takes the colour of the ColorStateList's default state, which yields one
        // ARGB int that can be compared with a hex literal.
        return ((CardView) card.findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor();
    }

    static AlertDialog dialog() {
        // Casts to the androidx AlertDialog; if the latest dialog is of another type, this throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper, so the caller's next assertion
        // sees the result of the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a drawer group (child < 0) or a child of an expanded group, and lets its 200 ms delay pass. */
    static void tap(DashboardTabs dash, int group, int child) {
        ExpandableListView drawer = dash.drawerList;
        // A child row only has a flat list position while its group is expanded, so the group is
        // opened before the position is looked up.
        if (child >= 0) drawer.expandGroup(group);
        // The packed value encodes either a group alone or a group and child pair;
        // getFlatListPosition turns it into the row index that performItemClick expects.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
        drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
        // Advancing the paused main looper by exactly the drawer's delay lets the delayed action
        // run before the caller reads the started activity or the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Joins the first column of every result row with commas; a query with no rows gives an empty
     * string, which the logout test compares against.
     */
    static String column(String db, String sql) {
        StringBuilder b = new StringBuilder();
        // The name LocalDB selects the shared accounts database through DBHelper; any other name
        // opens that user's own database through LocalDBHelper.
        try (Cursor c = (db.equals("LocalDB") ? new DBHelper(context()) : new LocalDBHelper(context(), db)).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) b.append(b.length() > 0 ? "," : "").append(c.getString(0));
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    static Set<String> serverTokens(String user) throws Exception {
        // Reads the private store field by reflection, using the object that TrackingServer.start
        // returns as the instance.
        Field f = TrackingServer.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(TrackingServer.start());
        Field tokens = store.getClass().getDeclaredField("pushTokens");
        tokens.setAccessible(true);
        // A user with no entry yields an empty set rather than null, so a logout that drops the
        // user's whole entry still equals Set.of().
        return ((Map<String, Set<String>>) tokens.get(store)).getOrDefault(user, Set.of());
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void liveGridShowsEachVehicleWithStatusTimeAddressColourAndOnOff() {
        Intent start = sync(USER, PASS);
        // The preference is written after the sync and before the dashboard opens, so the
        // dashboard reads it at start; it is keyed by the JCB's IMEI, and only the JCB card is
        // expected to show the on/off badge.
        pref().edit().putString("359071081234595_JCB_AC", "YES").commit();
        DashboardTabs dash = open(start, true);
        // While address lookups run, searchList still contains the word loading; waiting for it to
        // disappear means every card has its address before the cards are read.
        await(() -> !dash.searchList.toString().contains("loading"));
        assertEquals(4, dash.gridView.getAdapter().getCount());
        // Sorted by name: the JCB idles with its engine on, KA01 drives, KA03 stands switched off.
        View jcb = card(dash, 0), ka01 = card(dash, 1), ka03 = card(dash, 3);
        assertEquals("KA01 AB 1234", text(ka01, R.id.tv_name));
        assertEquals("SPEED 64 km/h", text(ka01, R.id.tv_status));
        assertEquals("Near 13.96, 74.46", text(ka01, R.id.tv_address));
        // Only the shape of the time is checked: three dash-separated numbers, the last with two
        // digits, then a 12-hour clock with AM or PM.
        assertTrue(text(ka01, R.id.tv_time).matches("\\d+-\\d+-\\d\\d \\d+:\\d\\d:\\d\\d [AP]M"));
        assertEquals(0xFF088A29, colour(ka01));
        assertEquals("IDLE 1 h 30 min", text(jcb, R.id.tv_status));
        assertEquals(0xFFFFB74D, colour(jcb));
        assertEquals("Engine", text(jcb, R.id.tv_on_off));
        // getCreatedFromResId names the drawable resource the badge background was inflated from,
        // which is how the on image is told apart.
        assertEquals(R.drawable.image_on, shadowOf(jcb.findViewById(R.id.rOnOff).getBackground()).getCreatedFromResId());
        assertEquals("IDLE", text(ka03, R.id.tv_status));
        assertEquals(0xFFFFEB3B, colour(ka03));
        assertEquals(View.GONE, ka03.findViewById(R.id.rOnOff).getVisibility());
    }

    @Test
    public void cardsTurnRedThenGreyAsTheLastReportAges() throws Exception {
        signIn(USER, PASS);
        // Here the sync screen is skipped: after sign-in, the dashboard is started with a plain
        // intent, and the replies below replace whatever it loaded.
        DashboardTabs dash = open(new Intent(context(), DashboardTabs.class), true);
        JSONArray reply = new JSONArray();
        for (String[] v : new String[][]{{"Day old", "2025-01-02 21:00:00"}, {"Days old", "2025-01-01 09:00:00"}})
            reply.put(new JSONObject("{lat:12.2,lng:78.8,status:0,idle_flag:N,speed:0,temp:'',idle_time:0,jcb_rig:'',s_lites:'',ex_date:'',"
                    + "rtc_date:'2025-01-04 10:00:00',fuel_level:'',c_volt:'',t_height:'',f_s:N,f_s_file:''}").put("imei", v[0]).put("vehicle", v[0]).put("time", v[1]));
        // Calls the reply handler directly with req_type refresh, so the grid is rebuilt from
        // exactly these two rows.
        dash.processFinish(reply.toString(), "", new HashMap<>(Map.of("req_type", "refresh")));
        // The two rows differ only in name and reported time; both read Offline, and the colour
        // alone separates the older report from the newer one.
        assertEquals("Offline Offline", text(card(dash, 0), R.id.tv_status) + " " + text(card(dash, 1), R.id.tv_status));
        assertEquals(0xFFFF0000, colour(card(dash, 0)));
        assertEquals(0xFF607D8B, colour(card(dash, 1)));
    }

    @Test
    public void overdueAccountGetsPaymentReminderAndExpiredCard() {
        DashboardTabs dash = open(sync("fleet2", "fleet2pass"), true);
        // The expiry dialog opens on its own when this account's dashboard loads; its list is
        // expected to put the overdue vehicle before the one still running.
        ListView rows = dialog().findViewById(R.id.expiryList);
        View expired = rows.getAdapter().getView(0, null, rows), near = rows.getAdapter().getView(1, null, rows);
        assertEquals("TN09 GH 3456 Over due by 5 days", text(expired, R.id.textView88) + " " + text(expired, R.id.textView90));
        assertEquals("TN10 JK 7890 Subscription remaining for 12 days", text(near, R.id.textView88) + " " + text(near, R.id.textView90));
        View card = card(dash, 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.expired_layout).getVisibility());
        assertEquals("Overdue by 5 days", text(card, R.id.tv_e_date));
        assertEquals(0xFF6496EB, colour(card));
        // The pay button on an expired card only shows a toast here, and the second card shows the
        // ok layout in place of the expired one.
        card.findViewById(R.id.b_pay).performClick();
        assertEquals("Please contact our team to recharge", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, card(dash, 1).findViewById(R.id.ok_layout).getVisibility());
    }

    @Test
    public void refreshShowsTheServersNoDataAndInvalidCredentialsAnswers() {
        DashboardTabs dash = open(sync(USER, PASS), true);
        // With the stored password changed, the next refresh sends credentials that the server
        // rejects.
        context().getSharedPreferences("account", 0).edit().putString("password", "changed").commit();
        shadowOf(dash).clickMenuItem(R.id.action_refresh);
        // The progress bar is shown as soon as the menu item is clicked and is hidden again once
        // the rejection arrives.
        assertEquals(View.VISIBLE, dash.progressBar.getVisibility());
        await(() -> "Invalid Credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, dash.progressBar.getVisibility());
        // A rejected refresh leaves the four cards from the earlier load in place.
        assertEquals(4, dash.gridView.getAdapter().getCount());

        // This account has nothing to show, so the dashboard is opened without waiting for
        // storedData, and the grid is expected to get no adapter at all.
        DashboardTabs empty = open(sync("newbie", "newbie1"), false);
        await(() -> "No data".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(empty.gridView.getAdapter());
    }

    @Test
    public void groupTabsFilterTheGrid() {
        Intent start = sync(USER, PASS);
        // The group and its members are written into the user's database between the sync and the
        // dashboard's start, so the tabs are built from them.
        SQLiteDatabase db = new LocalDBHelper(context(), USER).getWritableDatabase();
        db.execSQL("INSERT INTO veh_groups(name) VALUES('Bangalore')");
        db.execSQL("UPDATE vehicles SET vGroup='Bangalore' WHERE vImei IN ('359071081234561', '359071081234595')");
        DashboardTabs dash = open(start, true);
        // Named groups come before UN-GROUPED and ALL, and the first tab starts selected, so the
        // grid opens with only the two Bangalore vehicles.
        assertEquals("Bangalore UN-GROUPED ALL", dash.tabLayout.getTabAt(0).getText() + " " + dash.tabLayout.getTabAt(1).getText() + " " + dash.tabLayout.getTabAt(2).getText());
        assertEquals(2, dash.gridView.getAdapter().getCount());
        assertEquals("JCB 3DX 07 KA01 AB 1234", text(card(dash, 0), R.id.tv_name) + " " + text(card(dash, 1), R.id.tv_name));
        dash.tabLayout.getTabAt(1).select();
        assertEquals("KA02 CD 5678 KA03 EF 9012", text(card(dash, 0), R.id.tv_name) + " " + text(card(dash, 1), R.id.tv_name));
        dash.tabLayout.getTabAt(2).select();
        assertEquals(4, dash.gridView.getAdapter().getCount());
    }

    @Test
    public void searchNarrowsTheGridByName() throws Exception {
        DashboardTabs dash = open(sync(USER, PASS), true);
        // k matches all four names and ka0 drops the JCB, while Jcb matches JCB 3DX 07, so
        // matching ignores case; an empty query brings back the full list.
        dash.searchView.setQuery("k", false);
        assertEquals(4, dash.gridView.getAdapter().getCount());
        dash.searchView.setQuery("ka0", false);
        assertEquals(3, dash.gridView.getAdapter().getCount());
        dash.searchView.setQuery("Jcb", true);
        assertEquals("JCB 3DX 07", text(card(dash, 0), R.id.tv_name));
        dash.searchView.setQuery("", false);
        assertEquals(4, dash.gridView.getAdapter().getCount());
        // The next refresh fills the grid again; a fifth vehicle makes its address tasks refill it.
        JSONArray reply = new JSONArray(dash.storedData);
        new LocalDBHelper(context(), USER).getWritableDatabase().execSQL("INSERT INTO vehicles(vName, vImei, vGroup) VALUES('KA05 XY 0005', '5', 'UN-GROUPED')");
        reply.put(new JSONObject(reply.getJSONObject(0).toString()).put("imei", "5").put("vehicle", "KA05 XY 0005"));
        dash.processFinish(reply.toString(), "", new HashMap<>(Map.of("req_type", "refresh")));
        await(() -> !dash.searchList.toString().contains("loading"));
        assertEquals(5, dash.gridView.getAdapter().getCount());
    }

    @Test
    public void logoutDropsTheTokenClearsTheAccountAndShowsLogin() throws Exception {
        DashboardTabs dash = open(sync(USER, PASS), true);
        // Token registration finishes in the background, and the fcm_registered preference appears
        // only after it is done.
        await(() -> pref().contains("fcm_registered"));
        assertEquals(Set.of(pref().getString("FCM_TOKEN", "")), serverTokens(USER));
        // Group 12 is the logout item, and yes confirms its dialog.
        tap(dash, 12, -1);
        yes();
        await(() -> dash.isFinishing());
        assertEquals(Set.of(), serverTokens(USER));
        assertFalse(context().getSharedPreferences("account", 0).contains("username"));
        assertFalse(pref().contains("fcm_registered"));
        // Logout empties other_acc and deletes the database file named after the user, as well as
        // clearing the account and flag preferences.
        assertEquals("", column("LocalDB", "SELECT username FROM other_acc"));
        assertFalse(context().getDatabasePath(USER).exists());
        Login login = Robolectric.buildActivity(Login.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        assertTrue(screen(login).contains("Register"));
    }

    @Test
    public void accountsBeyondFiveAreTrimmedAndALongPressDeletesOne() {
        // Six extra accounts, each with its own database file, exist before sign-in; after the
        // dashboard opens, only the first four by _id remain, followed by the signed-in demo
        // account, five rows in all, and the database files of user5 and user6 are gone.
        SQLiteDatabase accounts = new DBHelper(context()).getWritableDatabase();
        for (int i = 1; i <= 6; i++) {
            accounts.execSQL("INSERT INTO other_acc(username, password) VALUES(?, 'secret')", new Object[]{"user" + i});
            new LocalDBHelper(context(), "user" + i).getWritableDatabase().close();
        }
        DashboardTabs dash = open(sync(USER, PASS), true);
        assertEquals("user1,user2,user3,user4,demo", column("LocalDB", "SELECT username FROM other_acc ORDER BY _id"));
        assertTrue(context().getDatabasePath("user4").exists());
        assertFalse(context().getDatabasePath("user5").exists() || context().getDatabasePath("user6").exists());

        // Tapping the current-user label switches the drawer to the accounts list, where group 0
        // is Add Account and group 2 is user2.
        dash.findViewById(R.id.tv_c_user).performClick();
        ExpandableListView drawer = dash.drawerList;
        View user2 = drawer.getExpandableListAdapter().getGroupView(2, false, null, drawer);
        // The long press goes straight to the listener at flat position 3, one more than user2's
        // group index; yes then confirms the deletion.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, user2, 3, drawer.getItemIdAtPosition(3));
        yes();
        assertEquals("user2 is deleted", ShadowToast.getTextOfLatestToast());
        // The signed-in demo account is not among the drawer's groups, and neither is the deleted
        // user2.
        assertEquals("Add Account user1 user3 user4", String.join(" ", groups(drawer)));
    }

    static String[] groups(ExpandableListView drawer) {
        String[] g = new String[drawer.getExpandableListAdapter().getGroupCount()];
        // Each group's label is read from the adapter and cast to String.
        for (int i = 0; i < g.length; i++) g[i] = (String) drawer.getExpandableListAdapter().getGroup(i);
        return g;
    }

    @Test
    public void backupAndPasswordCheckedRestoreOfTheDatabases() {
        DashboardTabs dash = open(sync(USER, PASS), true);
        // Group 10 opens the backup dialog, where item 0 creates a backup and item 1 restores one;
        // restoring before any backup exists only shows a toast.
        tap(dash, 10, -1);
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("No Backup Found", ShadowToast.getTextOfLatestToast());
        tap(dash, 10, -1);
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("Backup Created", ShadowToast.getTextOfLatestToast());
        // Each database is copied as its name plus .db into Secure Track/Backups under the app's
        // external Files directory.
        File backups = new File(context().getExternalFilesDir("Files"), "Secure Track/Backups");
        assertTrue(new File(backups, "demo.db").exists() && new File(backups, "LocalDB.db").exists());

        // Deleting every vehicle first means that only a real restore can bring the count back to
        // four.
        dash.database.execSQL("DELETE FROM vehicles");
        tap(dash, 10, -1);
        dialog().getListView().performItemClick(null, 1, 1);
        AlertDialog ask = dialog();
        // The restore dialog's password field reuses the tollName id; an empty field, a wrong
        // password and the right one are tried in turn, and only the last restores the data and
        // closes the dialog.
        EditText password = ask.findViewById(R.id.tollName);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please provide valid password", password.getError());
        password.setText("wrong");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Password Invalid", password.getError());
        password.setText(PASS);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Restored successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(ask.isShowing());
        // Both a newly opened helper and the dashboard's own open database see four vehicles, so
        // the restore also reached the connection the dashboard holds.
        assertEquals(4, column(USER, "SELECT vName FROM vehicles").split(",").length);
        assertEquals(4, android.database.DatabaseUtils.queryNumEntries(dash.database, "vehicles"));
    }

    @Test
    public void drawerItemsOpenTheirScreensPaymentsAndBackShowToasts() {
        DashboardTabs dash = open(sync(USER, PASS), true);
        // Each entry is a drawer position, either a group or group/child, followed by the short
        // class name of the screen it should start and, where set, its MODE or add_device extra;
        // the loop rebuilds that string from the started intent.
        String[] items = {"0 AppSettingsNew", "1 Login YES", "4/0 IconSettings", "4/1 TempSetting temp", "4/2 TempSetting jcb_ac",
                "4/3 TempSetting tank", "4/4 TempSetting diesel", "5 TollFuel toll", "6 JcbReports", "7/0 ReportPage KM", "7/1 ReportPage IDLE",
                "7/2 ReportPage RUN", "7/3 ReportPage E_IDLE", "7/4 ReportPage STOP", "7/5 ReportPage O_SPEED", "7/6 traval_report travel_report",
                "8 ManageGroups", "9 VehiclesList", "11 WhatsNew"};
        for (String item : items) {
            String[] at = item.split(" ")[0].split("/");
            tap(dash, Integer.parseInt(at[0]), at.length > 1 ? Integer.parseInt(at[1]) : -1);
            Intent next = shadowOf(dash).getNextStartedActivity();
            // MODE is checked first, so when an intent carries both extras, only MODE appears in
            // the string.
            String extra = next.hasExtra("MODE") ? " " + next.getStringExtra("MODE") : next.hasExtra("add_device") ? " " + next.getStringExtra("add_device") : "";
            // For a class in the app's package, getShortClassName begins with a dot, which
            // substring(1) removes.
            assertEquals(item, item.split(" ")[0] + " " + next.getComponent().getShortClassName().substring(1) + extra);
        }
        // Group 2 opens no screen; it only shows the payment toast.
        tap(dash, 2, -1);
        assertEquals("Please contact our team for payment", ShadowToast.getTextOfLatestToast());
        // The first back press only warns and leaves the dashboard open; the second one finishes
        // it.
        dash.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(dash.isFinishing());
        dash.onBackPressed();
        assertTrue(dash.isFinishing());
    }
}
