/*
 * Runs a sync as soon as the screen opens. It posts the stored account credentials to a server
 * and, on a data reply, merges the returned vehicle list into a per-user local SQLite database,
 * then opens the dashboard. syncTask puts the screen into a busy state and starts the request,
 * passing this activity as the HttpHelper, and processFinish turns the reply string into a Login,
 * Update or Retry prompt or a successful merge. parseIncomingList uses imeiContains, nameContains
 * and bothContains to choose between inserting a vehicle and the three update modes of
 * updateValue, then deletes local vehicles whose IMEI did not arrive. The database field opened in
 * parseIncomingList is shared by updateValue and the three lookup methods, so those may only run
 * while parseIncomingList holds it open.
 */
package com.dalteria.securetrackweb;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncActivity extends AppCompatActivity implements HttpHelper {

    private static final String TAG = "SECURE_WEB";
    GeneralHelper genHelp = new GeneralHelper(this);
    String username, password;
    SharedPreferences account, pref;
    MaterialButton bRetry;
    ProgressBar progressBar;
    TextView tv;
    /**
     * True while a request is in flight, which makes onBackPressed ignore Back. Only the error and
     * update branches of processFinish set it false; the success branch finishes the activity
     * instead.
     */
    boolean flag = true;

    /**
     * dbHelper and database are assigned only in parseIncomingList and stay null until the first
     * data reply is parsed.
     */
    LocalDBHelper dbHelper;
    SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        // decide screen orientation
        if (!ViewUtils.isTablet(this)) {
            //get device in portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // get sharedpreferences
        account = getSharedPreferences("account", MODE_PRIVATE);
        // account holds the login credentials; pref holds per-user payment settings and per-IMEI
        // defaults written during parsing.
        pref = getSharedPreferences("pref", MODE_PRIVATE);

        // get default values
        username = account.getString("username", "");
        password = account.getString("password", "");

        // get references
        bRetry = findViewById(R.id.button6);
        progressBar = findViewById(R.id.progressBar4);
        tv = findViewById(R.id.textView38);

        // set defaults
        bRetry.setVisibility(View.INVISIBLE);
        // Both stay hidden until syncTask shows the progress bar; the retry button reappears only
        // when processFinish reports a problem.
        progressBar.setVisibility(View.INVISIBLE);

        // call sync async task
        syncTask();

        // retry button click
        bRetry.setOnClickListener(v -> {
            // The button's label doubles as its mode: processFinish sets it to Login, Update or
            // Retry, and this click handler branches on that text case-insensitively, so a label
            // change must be made in both places.
            String btnText = bRetry.getText().toString();

            if (btnText.equalsIgnoreCase("Login")) {
                // Clearing username, password and remember makes the login screen start empty
                // rather than resending credentials the server rejected.
                genHelp.removePref("username", account);
                genHelp.removePref("password", account);
                genHelp.removePref("remember", account);
                startActivity(new Intent(SyncActivity.this, Login.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else if (btnText.equalsIgnoreCase("update")) {
                try {
                    // If no installed app handles the market scheme, startActivity throws
                    // ActivityNotFoundException, which the broad catch turns into opening the
                    // store web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalteria.securetrackweb")));
                } catch (Exception anfe) {
                    // no store app, open in browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalteria.securetrackweb")));
                }
            } else {
                // Any other label, in practice Retry, reruns the same request; each call starts a
                // new HttpTask.
                syncTask();
            }
        });

    }


    /**
     * Resets the screen to its busy state and posts the request; it runs once from onCreate and
     * again from every Retry tap.
     */
    private void syncTask() {

        // hold on back pressed event during operation
        flag = true;

        // start progress bar animation
        progressBar.setVisibility(View.VISIBLE);

        // hide retry button
        bRetry.setVisibility(View.INVISIBLE);

        // notify user about sync operation
        tv.setText("Getting things ready. . .");

        // prepare parameters for http post
        HashMap<String, String> params = new HashMap<>();
        // Credentials are read afresh from preferences here rather than from the username and
        // password fields.
        params.put("u_name", account.getString("username", ""));
        params.put("pass", account.getString("password", ""));
        params.put("platform", "android");
        // The version is sent as a string; a reply of exactly "update" is handled in
        // processFinish.
        params.put("version", String.valueOf(94));

        // start http async task
        new HttpTask(SyncActivity.this, "https://tracker.example/app_list_new.php", params, null).execute();
    }

    // disable go back during sync operation
    @Override
    public void onBackPressed() {
        // Back works only once processFinish has cleared flag.
        if (!flag) super.onBackPressed();
    }

    /**
     * The reply decides among four outcomes: "Invalid Credentials" in any case gives Login; empty
     * text or text starting with "Error" (case-sensitive) gives Retry; exactly "update" gives
     * Update; anything else counts as success.
     */
    @Override
    public void processFinish(String result, String url, HashMap<String, String> data) {
        progressBar.setVisibility(View.INVISIBLE);
        if (result.equalsIgnoreCase("Invalid Credentials") || result.startsWith("Error") || result.equals("")) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result.equalsIgnoreCase("Invalid Credentials")) {
                flag = false;
                bRetry.setVisibility(View.VISIBLE);
                bRetry.setText("Login");
                tv.setText("Invalid username and password. Please login again.");
            } else {
                // The raw error text is only logged; the user sees a generic message.
                Log.v(TAG, result);
                flag = false;
                bRetry.setVisibility(View.VISIBLE);
                bRetry.setText("Retry");
                tv.setText("Something went wrong. Tap Retry to try again.");
            }
        } else if (result.equals("update")){
            // update available, app version not supported
            flag = false;
            bRetry.setVisibility(View.VISIBLE);
            bRetry.setText("Update");
            tv.setText("New version found. Please update the app.");
        } else {
            // On success the account is recorded before parsing. A reply of "nodata" skips parsing
            // entirely, so local vehicles are left as they were rather than deleted.
            addToOtherUsers(account.getString("username", ""), account.getString("password", ""));
            if (!(result.equals("nodata"))) parseIncomingList(result);
            // The dashboard opens even if parsing failed, because parseIncomingList catches its
            // own exceptions and only logs them.
            startActivity(new Intent(SyncActivity.this, DashboardTabs.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Adds the account to other_acc in the DBHelper database, which is separate from the per-user
     * LocalDBHelper database, unless that username already has a row. Existing rows are never
     * updated, so a changed password is not written there. A failed insert returns -1 and is only
     * logged.
     */
    private void addToOtherUsers(String username, String password) {
        DBHelper dbhelper = new DBHelper(SyncActivity.this);
        // The insert below goes through this handle; SQLiteOpenHelper normally returns the same
        // read-write database from getReadableDatabase.
        SQLiteDatabase database = dbhelper.getReadableDatabase();
        if (!userExists(username, database)) {
            Log.v(TAG, "USER NOT EXISTS");
            ContentValues cv = new ContentValues();
            cv.put("username", username);
            cv.put("password", password);
            long ret = database.insert("other_acc", null, cv);
            if (ret == -1) {
                Log.v(TAG, "USER NOT ADDED");

            } else {
                Log.v(TAG, "USER ADDED");

            }
        }
        dbhelper.close();
    }

    /**
     * Existence is decided by the row count of the username match; the cursor is closed on both
     * return paths.
     */
    private boolean userExists(String username, SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT username FROM other_acc WHERE username=?", new String[]{username});
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Expects a JSON object holding a "data" array and a "payment" object. Any missing key throws
     * JSONException and is caught at the end, leaving in place whatever was already written. Each
     * username gets its own LocalDBHelper database.
     */
    private void parseIncomingList(String data) {
        String user = account.getString("username", "");
        dbHelper = new LocalDBHelper(SyncActivity.this, user);
        database = dbHelper.getReadableDatabase();
        List<String> dbImeis = new ArrayList<>();
        List<String> incomingIMEIS = new ArrayList<String>();
        try {
            JSONObject obj = new JSONObject(data); // main - array & object

            JSONArray arr = obj.getJSONArray("data");

            // payment
            JSONObject payment_obj = obj.getJSONObject("payment");
            String payment_enfrc = payment_obj.getString("pay_enforce");
            String payment_from = payment_obj.getString("pay_from");
            String u_name = account.getString("username", "");
            // Payment settings are keyed by username, so accounts on the same device keep separate
            // values.
            genHelp.addPref(u_name + "_pay_enforce", payment_enfrc, pref, false);
            genHelp.addPref(u_name + "_pay_from", payment_from, pref, false);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject tmp = arr.getJSONObject(i);
                String name = tmp.getString("vehicle");
                String imei = tmp.getString("imei");
                // Every incoming IMEI is collected before its row is touched, so the deletion pass
                // after the loop knows which vehicles to keep, whichever branch handled them.
                incomingIMEIS.add(imei);   // add to list for comparing
                String regno = tmp.getString("reg_number");
                String type = tmp.getString("vehicle_type");
                String simno = tmp.getString("sim_number");
                String operator = tmp.getString("sim_operator");
                String dname = tmp.getString("driver_name");
                String dnum = tmp.getString("driver_mobile");
                String dev_hw = tmp.getString("dev_hw");
                String dev_sw = tmp.getString("dev_sw");
                String actDate = tmp.getString("activation_date");
                String expDate = tmp.getString("expiry_date");
                String rechDate = tmp.getString("recharge_date");
                String simBc = tmp.getString("sim_bill_cycle");
                String maintDate = tmp.getString("maint_date");
                String fcDate = tmp.getString("fc_date");
                String insurDate = tmp.getString("insur_date");
                String batteryWarn = tmp.getString("battery_warn");
                String initOdo = tmp.getString("initail_odo");
                String kmAlert = tmp.getString("km_alert");

                SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
                // Five per-IMEI defaults are written for every incoming vehicle; a value already
                // stored is kept.
                genHelp.addPref(imei + "_temp", "NO", sp, true);
                genHelp.addPref(imei + "_OSA", "100", sp, true);
                genHelp.addPref(imei + "_JCB_AC", "NO", sp, true);
                genHelp.addPref(imei + "_halt_time", "20", sp, true);// default halt time
                genHelp.addPref(imei + "_tank", "NO", sp, true);    // FUEL

                // Example: a local row with name A and IMEI 1, and an incoming vehicle A with IMEI
                // 2. nameContains is true and imeiContains("2") is false, so the row gets IMEI 2
                // and fresh details; bothContains then matches and the details are written again.
                // If name and IMEI both exist but on different rows, nothing is changed.
                if (nameContains(name)) {
                    // name known, imei changed
                    if (!imeiContains(imei)) {
                        // update imei by name
                        updateValue("imei", tmp);
                    }
                } else {
                    // check for imei exists
                    if (imeiContains(imei)) {
                        // update name
                        if (!nameContains(name)) {
                            updateValue("name", tmp);
                        }

                    } else {
                        // insert values
                        ContentValues cv = new ContentValues();
                        cv.put("vName", name);
                        cv.put("vImei", imei);
                        cv.put("vRegNo", regno);
                        cv.put("vType", type);
                        cv.put("vSimNum", simno);
                        cv.put("vOperator", operator);
                        // Updates never write vGroup, so a group assigned locally survives later
                        // syncs.
                        cv.put("vGroup", "UN-GROUPED"); // by default
                        cv.put("vDriver", dname);
                        cv.put("vDriverNo", dnum);
                        cv.put("vHw", dev_hw);
                        cv.put("vSw", dev_sw);
                        cv.put("vActivation", actDate);
                        cv.put("vExpiry", expDate);
                        cv.put("vRecharge", rechDate);
                        cv.put("cSimBill", simBc);
                        cv.put("vMaintenance", maintDate);
                        cv.put("vFc", fcDate);
                        cv.put("vInsurance", insurDate);
                        cv.put("vBattery", batteryWarn);
                        cv.put("vOdoInit", initOdo);
                        cv.put("vKmAlert", kmAlert);
                        database.insert("vehicles", null, cv);
                        // A new vehicle is un-grouped, so that group must be listed too.
                        ContentValues group = new ContentValues();
                        group.put("name", "UN-GROUPED");
                        // With CONFLICT_IGNORE, a row that would violate a table constraint is
                        // skipped silently instead of returning an error.
                        database.insertWithOnConflict("veh_groups", null, group, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
                if (bothContains(name, imei)) {
                    // update other values only
                    updateValue("other", tmp);
                }
            }
            // fetch all vImeis
            Cursor allImeis = database.rawQuery("SELECT ALL _id, vImei FROM vehicles", null);
            if (allImeis.getCount() > 0) {
                while (allImeis.moveToNext()) {
                    String imei = allImeis.getString(allImeis.getColumnIndex("vImei"));
                    dbImeis.add(imei);
                }

                // Each check is a linear List.contains, so this pass grows with local count times
                // incoming count.
                for (String imei : dbImeis) {
                    // check whether not present on incoming imei (so delete)
                    if (!incomingIMEIS.contains(imei)) {
                        // delete
                        String cond = "vImei=?";
                        database.delete("vehicles", cond, new String[]{imei});
                    }
                }
            }
            allImeis.close();
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
        // Reached after both success and a caught exception, so the helper is always closed before
        // the activity moves on.
        dbHelper.close();
    }

    /**
     * Writes the full detail set; type picks the key. "imei" matches by name and writes the new
     * IMEI, "name" matches by IMEI and writes the new name, and any other value matches on both
     * and changes neither. Every matching row is updated, so several rows sharing a name all
     * receive the same IMEI. Failures are only logged.
     */
    private void updateValue(String type, JSONObject obj) {
        try {
            String name = obj.getString("vehicle");
            String imei = obj.getString("imei");
            String regno = obj.getString("reg_number");
            String vehType = obj.getString("vehicle_type");
            String simno = obj.getString("sim_number");
            String operator = obj.getString("sim_operator");
            String dname = obj.getString("driver_name");
            String dnum = obj.getString("driver_mobile");
            String dev_hw = obj.getString("dev_hw");
            String dev_sw = obj.getString("dev_sw");
            String actDate = obj.getString("activation_date");
            String expDate = obj.getString("expiry_date");
            String rechDate = obj.getString("recharge_date");
            String simBc = obj.getString("sim_bill_cycle");
            String maintDate = obj.getString("maint_date");
            String fcDate = obj.getString("fc_date");
            String insurDate = obj.getString("insur_date");
            String batteryWarn = obj.getString("battery_warn");
            String initOdo = obj.getString("initail_odo");
            String kmAlert = obj.getString("km_alert");

            ContentValues cv = new ContentValues();
            cv.put("vRegNo", regno);
            cv.put("vType", vehType);
            cv.put("vSimNum", simno);
            cv.put("vOperator", operator);
            cv.put("vDriver", dname);
            cv.put("vDriverNo", dnum);
            cv.put("vHw", dev_hw);
            cv.put("vSw", dev_sw);
            cv.put("vActivation", actDate);
            cv.put("vExpiry", expDate);
            cv.put("vRecharge", rechDate);
            cv.put("cSimBill", simBc);
            cv.put("vMaintenance", maintDate);
            cv.put("vFc", fcDate);
            cv.put("vInsurance", insurDate);
            cv.put("vBattery", batteryWarn);
            cv.put("vOdoInit", initOdo);
            cv.put("vKmAlert", kmAlert);

            String cond;
            String[] condArgs;
            switch (type) {
                case "imei":
                    cond = "vName=?";
                    condArgs = new String[]{name};
                    cv.put("vImei", imei);
                    break;
                case "name":
                    cond = "vImei=?";
                    condArgs = new String[]{imei};
                    cv.put("vName", name);
                    break;
                default:
                    cond = "vImei=? AND vName=?";
                    condArgs = new String[]{imei, name};
                    break;
            }
            database.update("vehicles", cv, cond, condArgs);
        } catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Existence check by match count on the shared database field; try-with-resources closes the
     * cursor. nameContains and bothContains below work the same way.
     */
    private boolean imeiContains(String imei) {
        String sql = "SELECT rowid _id, * FROM vehicles WHERE vImei=?";
        try (Cursor c = database.rawQuery(sql, new String[]{imei})) {
            return c.getCount() > 0;
        }
    }

    /**
     * Matches on vName alone, so a true result can come from a row whose IMEI differs.
     */
    private boolean nameContains(String name) {
        String sql = "SELECT rowid _id, * FROM vehicles WHERE vName=?";
        try (Cursor c = database.rawQuery(sql, new String[]{name})) {
            return c.getCount() > 0;
        }
    }

    /**
     * True when at least one row matches both the IMEI and the name.
     */
    private boolean bothContains(String name, String imei) {
        String sql = "SELECT rowid _id, * FROM vehicles WHERE vImei=? AND vName=?";
        try (Cursor c = database.rawQuery(sql, new String[]{imei, name})) {
            return c.getCount() > 0;
        }
    }
}
