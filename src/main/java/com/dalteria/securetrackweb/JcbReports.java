/*
 * Builds a running-hours list for one chosen day. loadReport reads the vehicles table, keeps the
 * vehicles whose per-imei flag is "YES", shows each as a "Loading" row and starts one HttpTask per
 * row for that day's window. processFinish turns each reply into an "H:MM Hrs" text and writes it
 * into the row with the same imei. The shared day Calendar drives both methods, and the date
 * picker in the menu changes it and reloads.
 */
package com.dalteria.securetrackweb;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Running hours of a day for each vehicle whose JCB/RIG/AC setting is on, from the day's
 * app_play_jcb.php points: the time from each point whose jcb_rig is "1" to the next point.
 */
public class JcbReports extends AppCompatActivity implements HttpHelper {
    ListView listView;
    TextView tNotFound;
    SharedPreferences account, pref;
    SQLiteDatabase database;
    GeneralHelper genHelp = new GeneralHelper(this);
    /**
     * Selected report day, starting today. Only its date part is used, and processFinish checks
     * replies against it.
     */
    Calendar day = Calendar.getInstance();
    /**
     * Same list the adapter shows. "name" and "hours" are displayed, and "imei" is used to match
     * each reply to its row.
     */
    List<HashMap<String, String>> rows = new ArrayList<>();
    SimpleAdapter adapter;
    /**
     * Replies that ended as "No data" for the current day; reset on every load and compared with
     * rows.size().
     */
    int noData;

    /**
     * sdf1 gives the date sent to the server, sdf2 the date shown to the user, and sdf6 parses
     * each point's datetime.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jcb_reports);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTitle("Running Hours");
        account = getSharedPreferences("account", MODE_PRIVATE);
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        database = new LocalDBHelper(this, account.getString("username", "")).getReadableDatabase();
        listView = findViewById(R.id.listView);
        tNotFound = findViewById(R.id.tNotFound);
        adapter = new SimpleAdapter(this, rows, R.layout.jcb_item, new String[]{"name", "hours"}, new int[]{R.id.vehiclename, R.id.tv_time});
        listView.setAdapter(adapter);
        loadReport();
    }

    private void loadReport() {
        String date = sdf1.format(day.getTime());
        getSupportActionBar().setSubtitle(sdf2.format(day.getTime()));
        // The list is cleared in place because the adapter holds this same list object.
        rows.clear();
        noData = 0;
        Cursor cursor = database.rawQuery("SELECT ALL _id, vName, vImei FROM vehicles", null);
        while (cursor.moveToNext()) {
            String imei = cursor.getString(cursor.getColumnIndex("vImei"));
            // A vehicle with no stored setting defaults to "NO" and is left out.
            if (pref.getString(imei + "_JCB_AC", "NO").equals("YES")) {
                HashMap<String, String> row = new HashMap<>();
                row.put("name", cursor.getString(cursor.getColumnIndex("vName")));
                row.put("imei", imei);
                row.put("hours", "Loading. . .");
                rows.add(row);
            }
        }
        cursor.close();
        adapter.notifyDataSetChanged();
        tNotFound.setText(rows.isEmpty() ? "No JCB/RIG/AC vehicles" : "");
        tNotFound.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

        // tasks run one after another, so the last one closes the dialog
        ProgressDialog dialog = genHelp.createProDia("Loading. . .");
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> source = new HashMap<>();
            source.put("u_name", account.getString("username", ""));
            source.put("pass", account.getString("password", ""));
            source.put("imei", rows.get(i).get("imei"));
            // The window spans the whole day: s_d ends in 00:00:00 and e_d in 23:59:59 of the same
            // date string.
            source.put("s_d", date + " 00:00:00");
            source.put("e_d", date + " 23:59:59");
            new HttpTask(this, "https://tracker.example/app_play_jcb.php", source, i == rows.size() - 1 ? dialog : null).execute();
        }
    }

    @Override
    public void processFinish(String output, String url, HashMap<String, String> param) {
        // Replies for a day picked earlier can still arrive after a reload; any reply whose start
        // date differs from the current day is dropped.
        if (!param.get("s_d").startsWith(sdf1.format(day.getTime()))) return;
        String hours;
        // The credentials text is checked before the "Error" prefix, and only replies that pass
        // both checks are parsed as JSON.
        if (output.contains("Invalid credentials")) {
            hours = "Invalid username or password";
        } else if (output.startsWith("Error")) {
            hours = output;
        } else {
            try {
                JSONArray points = new JSONArray(output);
                // An empty array is thrown into the catch, so it counts as "No data" like a reply
                // that fails to parse.
                if (points.length() == 0) throw new JSONException("nodata");
                long millis = 0;
                // Each gap is credited to the point that starts it. Example: points at 10:00 (1),
                // 10:20 (0), 10:50 (1) and 11:00 give 20 + 10 = 30 minutes. The last point starts
                // no gap.
                for (int j = 1; j < points.length(); j++) {
                    JSONObject last = points.getJSONObject(j - 1);
                    if (last.optString("jcb_rig").startsWith("1")) {
                        millis += sdf6.parse(points.getJSONObject(j).getString("datetime")).getTime() - sdf6.parse(last.getString("datetime")).getTime();
                    }
                }
                // Milliseconds are cut down to whole minutes and then split. Example: 5,430,000 ms
                // gives 90 minutes, shown as "1:30 Hrs".
                long minutes = millis / 60000;
                hours = String.format(Locale.ENGLISH, "%d:%02d Hrs", minutes / 60, minutes % 60);
            } catch (Exception e) {
                hours = "No data";
                noData++;
            }
        }
        // Every row with a matching imei gets the value.
        for (HashMap<String, String> row : rows) {
            if (row.get("imei").equals(param.get("imei"))) row.put("hours", hours);
        }
        adapter.notifyDataSetChanged();
        // The day is reported empty only when every row answered "No data". Credential and "Error"
        // replies do not count toward this.
        if (noData == rows.size()) {
            tNotFound.setText("No data on " + sdf2.format(day.getTime()));
            tNotFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_jcb_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.tvDate) {
            // Picking a date moves the day and reloads all rows. Replies still in flight for the
            // old day are dropped by the check in processFinish.
            new DatePickerDialog(this, R.style.AppTheme_Dialog_Date, (view, year, month, dayOfMonth) -> {
                day.set(year, month, dayOfMonth);
                loadReport();
            }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
