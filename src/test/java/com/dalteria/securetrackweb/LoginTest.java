/*
 * Drives Login through Robolectric and follows each intent it starts. Registration runs through
 * the name check, the two mobile fields, a QR scan, the OTP fragment, SyncActivity and
 * DashboardTabs. Login runs through either the saved-account picker or the form. Codes come from
 * SmsGateway.lastCode for the mobile number used. The helpers depend on order: scanAndSubmit needs
 * the mobile fields already enabled, and typeCode needs the OTP fragment showing. next() and
 * dashboard() then pick up whichever activity was started.
 */
package com.dalteria.securetrackweb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import trackingserver.SmsGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering, logging in (saved account or form) and adding a device with its one-time code. */
public class LoginTest extends AppTest {
    /**
     * Tests mask an intent's flags with this value, so extra flags are ignored but both of these
     * must be set.
     */
    static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /**
     * QR1 is four groups of four digits. scanAndSubmit expects the part from index 15, "1004", to
     * land in the fourth field.
     */
    static final String QR1 = "7001-8002-9003-1004", MOBILE = "9000000111";

    @Test
    public void newUserRegistersAndReachesDashboard() {
        Login login = signUp("rider01");
        typeCode(login, SmsGateway.lastCode(MOBILE));
        // After registration the stored password is the mobile number that was entered.
        assertEquals("9000000111", context().getSharedPreferences("account", 0).getString("password", ""));
        assertTrue(screen(dashboard(next(login))).contains("rider01"));
        assertEquals("KA05 RD 0001", vehicles("rider01"));
    }

    @Test
    public void savedUserLogsInThroughPicker() {
        // Inserted before Login is built, so the saved account is already in the database when the
        // picker dialog fills its list.
        new DBHelper(context()).getWritableDatabase().execSQL("INSERT INTO other_acc(username, password) VALUES(?, ?)", new Object[]{USER, PASS});
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.user_list);
        assertEquals(2, users.getAdapter().getCount());
        // Clicking row 0 picks the first listed account, whose password then appears in the
        // "account" preferences.
        users.performItemClick(null, 0, 0);
        assertEquals(PASS, context().getSharedPreferences("account", 0).getString("password", ""));
        assertTrue(screen(dashboard(next(login))).contains(USER));
    }

    @Test
    public void userLogsInThroughFormThenAddsAnotherAccount() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(screen(login).contains("Register"));
        // button12 leads to the login form. Submitting it empty must stop at the username error,
        // which the null started-activity check confirms.
        login.findViewById(R.id.button12).performClick();
        idle();
        login.findViewById(R.id.button10).performClick();
        assertEquals("Username required", ((TextInputLayout) login.findViewById(R.id.tilUser)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
        DashboardTabs dash = dashboard(logIn(login, USER, PASS));
        // vehicles() joins names with commas, so this counts four rows in the user's local table.
        assertEquals(4, vehicles(USER).split(",").length);

        // Opening the current-user header and then the first item after the headers starts Login
        // again for a second account.
        dash.findViewById(R.id.tv_c_user).performClick();
        dash.drawerList.performItemClick(null, dash.drawerList.getHeaderViewsCount(), 0);
        // Advancing the looper by 200 ms runs any delayed work posted by the click before next()
        // polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent sync = logIn(Robolectric.buildActivity(Login.class, next(dash)).setup().get(), "fleet2", "fleet2pass");
        assertEquals(NEW_TASK, sync.getFlags() & NEW_TASK);
        assertTrue(screen(dashboard(sync)).contains("fleet2"));
    }

    @Test
    public void deviceIsAddedWithScannedIdFromDashboard() {
        signIn(USER, PASS);
        DashboardTabs dash = Robolectric.buildActivity(DashboardTabs.class).setup().get();
        // Header count + 1 is the second item under the headers, which starts Login with the
        // "add_device" extra.
        dash.drawerList.performItemClick(null, dash.drawerList.getHeaderViewsCount() + 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent add = next(dash);
        assertEquals("YES", add.getStringExtra("add_device"));
        Login login = Robolectric.buildActivity(Login.class, add).setup().get();
        assertTrue(screen(login).contains("ADD DEVICE"));
        ((EditText) login.findViewById(R.id.eRegisterMobile1)).setText("9876543210");
        // A two-group code is refused with "Invalid ID" before the full code is scanned.
        scan(login, "7005-8006");
        assertEquals("Invalid ID", ((TextView) login.findViewById(R.id.tIdError)).getText().toString());
        scanAndSubmit(login, "7005-8006-9007-1008", "SN7005");
        typeCode(login, SmsGateway.lastCode("9876543210"));
        Intent sync = next(login);
        assertEquals(NEW_TASK, sync.getFlags() & NEW_TASK);
        dashboard(sync);
        assertTrue(vehicles(USER).contains("KA05 RD 0001"));
    }

    @Test
    public void wrongCodeShowsReasonAndResendSendsFreshCode() {
        Login login = signUp("rider02");
        String code = SmsGateway.lastCode(MOBILE);
        // Picks a code that surely differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        typeCode(login, code.equals("000000") ? "111111" : "000000");
        assertEquals("invalid otp", alert());
        assertEquals("", ((TextView) login.findViewById(R.id.tv_otp1)).getText().toString());
        assertFalse(login.findViewById(R.id.btn_otp_resend).isEnabled());
        // Idling 61 simulated seconds runs the resend countdown to its end, which re-enables the
        // resend option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen(login).contains("Didn't get the OTP?"));
        login.findViewById(R.id.btn_otp_resend).performClick();
        // Waits for the resend's dialog to close, so the fresh code exists before it is read.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(login).contains("Resend OTP in "));
        typeCode(login, SmsGateway.lastCode(MOBILE));
        assertEquals(SyncActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void takenOrShortUsernameIsRefused() {
        Login login = startSignUp();
        TextInputLayout tUser = login.findViewById(R.id.tRegisterUser);
        // "dem" is three characters, one short of the four-character minimum.
        checkName(login, "dem");
        assertEquals("Username must be 4 characters or more", tUser.getError());
        checkName(login, USER);
        // The field is re-enabled once the availability check has answered.
        await(() -> tUser.isEnabled());
        assertEquals("Username not available. Please try something else.", tUser.getError());
        assertFalse(login.findViewById(R.id.tRegisterMobile1).isEnabled());
    }

    private static Login startSignUp() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // button11 is Register on the start screen; idle() runs the fragment change it posts.
        login.findViewById(R.id.button11).performClick();
        idle();
        return login;
    }

    /** The username field loses focus, which checks the name. */
    private static void checkName(Login login, String name) {
        EditText eUser = login.findViewById(R.id.eRegisterUser);
        eUser.setText(name);
        // The focus has to be gained and then dropped; clearFocus on a view without focus would
        // not fire the focus-change check.
        eUser.requestFocus();
        eUser.clearFocus();
    }

    /** From the start screen through Register and the form to the code screen. */
    private static Login signUp(String user) {
        Login login = startSignUp();
        checkName(login, user);
        // The mobile field is enabled only once the name is accepted, so the helper waits for
        // that.
        await(() -> login.findViewById(R.id.tRegisterMobile1).isEnabled());
        ((EditText) login.findViewById(R.id.eRegisterMobile1)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.eRegisterMobile2)).setText(MOBILE);
        scanAndSubmit(login, QR1, "SN7001");
        return login;
    }

    /** The scanner hands its result back to Login as zxing's capture activity does. */
    private static void scan(Login login, String qr) {
        login.findViewById(R.id.imageButton7).performClick();
        // The click must start QRScanner. Its result is then delivered under the "SCAN_RESULT"
        // key, as zxing returns it.
        Intent scan = shadowOf(login).getNextStartedActivity();
        assertEquals(QRScanner.class.getName(), scan.getComponent().getClassName());
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    private static void scanAndSubmit(Login login, String qr, String serial) {
        scan(login, qr);
        // Index 15 is the start of the last group of a 19-character code, so "7005-8006-9007-1008"
        // puts "1008" in the fourth field.
        assertEquals(qr.substring(15), ((EditText) login.findViewById(R.id.eq4)).getText().toString());
        ((EditText) login.findViewById(R.id.eRegisterSerial)).setText(serial);
        ((EditText) login.findViewById(R.id.eRegisterVehicle)).setText("KA05 RD 0001");
        login.findViewById(R.id.button4).performClick();
        // Submitting replaces the container with OTPFragment once the server answers; until then
        // the code pad does not exist.
        await(() -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OTPFragment);
        assertTrue(screen(login).contains("OTP sent to"));
    }

    private static Intent logIn(Login login, String user, String pass) {
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.button10).performClick();
        return next(login);
    }

    private static void typeCode(Login login, String code) {
        // Each digit is pressed on the view whose id name is "otp" plus that digit, looked up at
        // runtime, so "4" clicks R.id.otp4.
        for (char c : code.toCharArray())
            login.findViewById(login.getResources().getIdentifier("otp" + c, "id", login.getPackageName())).performClick();
        // Verification is over when no ProgressDialog is the latest showing dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    private static String alert() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns null when the latest dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }

    /** SyncActivity checks the account and syncs the vehicles, then the dashboard opens. */
    private static DashboardTabs dashboard(Intent sync) {
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        // SyncActivity is built from the exact intent Login started, so any extras it carries
        // reach it.
        SyncActivity syncActivity = Robolectric.buildActivity(SyncActivity.class, sync).setup().get();
        Intent dash = next(syncActivity);
        assertEquals(DashboardTabs.class.getName(), dash.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardTabs.class, dash).setup().get();
    }

    private static String vehicles(String user) {
        StringBuilder names = new StringBuilder();
        // The per-user database is opened through LocalDBHelper with the username.
        // Try-with-resources closes the cursor, and a comma goes only between names, giving
        // "A,B,C".
        try (Cursor c = new LocalDBHelper(context(), user).getReadableDatabase().rawQuery("SELECT vName FROM vehicles", null)) {
            while (c.moveToNext()) names.append(names.length() > 0 ? "," : "").append(c.getString(0));
        }
        return names.toString();
    }

    private static Intent next(Activity a) {
        // A one-slot array lets the lambda store the intent. getNextStartedActivity removes what
        // it returns, so successive calls yield successive starts.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
