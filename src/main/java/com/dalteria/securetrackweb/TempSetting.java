/*
 * Lists every vehicle in the user's local SQLite database, each with a switch that turns one
 * per-vehicle sensor setting on or off; the "MODE" intent extra selects which setting. set_adapter
 * builds each row as a "name!imei!YES/NO" string from the vehicles table and the "pref"
 * preferences. Switch changes go back through putPref, which rebuilds the whole list. In diesel
 * mode, turning a switch on downloads a lookup table with GetLookupTable and stores it in
 * fuelTable before the setting becomes YES, and turning it off deletes those rows. In temp mode, a
 * calibration dialog fetches the latest server reading through HttpTask, receives it in
 * processFinish, and saves the user's offset from it.
 */
package com.dalteria.securetrackweb;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempSetting extends AppCompatActivity implements HttpHelper {
    ListView vehList;
    SharedPreferences pref, account, sPref;
    LocalDBHelper dbHelper;
    SQLiteDatabase database;
    GeneralHelper genHelp = new GeneralHelper(this);
    VehAdapter adapter;
    /**
     * Every encoded row from the database; set_adapter refills it, and the adapter is first built
     * on this same list object.
     */
    List<String> list = new ArrayList<>();
    /**
     * Rows matching the current search text; it is cleared whenever the search is closed or
     * emptied.
     */
    List<String> sList = new ArrayList<>();
    String mode;
    /**
     * Points at the open calibration dialog's reading view and is reset to null when the dialog
     * closes, so a late server reply updates nothing.
     */
    TextView tvServerTemp = null;
    /**
     * The most recent temperature request, kept so that Refresh, Cancel or Clear can cancel it.
     */
    HttpTask getTemp;
    String tempUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        vehList = findViewById(R.id.listView);
        account = getSharedPreferences("account", MODE_PRIVATE);
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The database is opened per username, so each account sees its own vehicles and lookup
        // tables.
        dbHelper = new LocalDBHelper(this, account.getString("username", ""));
        database = dbHelper.getReadableDatabase();
        tempUnit = sPref.getString("pref_temp_unit", "℃");
        // The activity needs the MODE extra: a null value throws at the switch below, and an
        // unknown value keeps the default title while set_setting falls back to the diesel key.
        mode = getIntent().getStringExtra("MODE");
        switch (mode) {
            case "temp":
                setTitle("Temperature Settings");
                break;
            case "diesel":
                setTitle("Diesel Sensor Settings");
                break;
            case "tank":
                setTitle("Tank Level Settings");
                break;
            case "jcb_ac":
                setTitle("JCB/RIG/AC Settings");
                break;
        }
        set_adapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_view, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Filtering runs on submit and also on every keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchVehicles(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchVehicles(newText);
                return true;
            }
        });
        // Closing the search clears the filter and reloads every row from the database instead of
        // reusing the cached list.
        searchView.setOnCloseListener(() -> {
            // Clear search
            sList.clear();
            set_adapter();
            return true;
        });
        // Collapsing the action view resets the list the same way as closing it, so the full list
        // always comes back.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clear search
                sList.clear();
                set_adapter();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void searchVehicles(String query) {
        // Does nothing until set_adapter has loaded at least one vehicle.
        if (list.size() > 0) {
            if (query.equals("")) {
                sList.clear();
                fillAdapter(list);
            } else {
                List<String> nList = new ArrayList<>();
                for (String s : list) {
                    // The match is a case-sensitive substring test on the whole encoded row, so it
                    // can hit the name, the IMEI or the YES/NO flag; for example, "NO" matches
                    // every disabled row.
                    if (s.contains(query)) {
                        nList.add(s);
                    }
                }
                sList = nList;
                fillAdapter(nList);
            }
        }
    }

    public void fillAdapter(List<String> l) {
        // Before the first set_adapter with data there is no adapter, and the call is skipped.
        if (adapter != null) {
            adapter.reFill(l);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the encoded row strings to list items: a name, an IMEI, a mode-specific switch and, in
     * temp mode only, a calibration button.
     */
    private class VehAdapter extends BaseAdapter {
        List<String> list;
        Context context;
        LayoutInflater inflater;

        VehAdapter(Context context, List<String> list) {
            this.context = context;
            this.list = list;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps the backing list reference and does not copy it, so later changes to the passed
         * list show on the next redraw.
         */
        void reFill(List<String> l) {
            list = l;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position itself, not the row string.
            return pos;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            // A new view is inflated on every call and the recycled view is ignored, so each row
            // gets fresh listeners.
            view = inflater.inflate(R.layout.grid_item_3, parent, false);

            Holder holder = new Holder();
            holder.tvName = view.findViewById(R.id.textView31);
            holder.tvImei = view.findViewById(R.id.textView32);
            holder.switch_ = view.findViewById(R.id.switch1);

            String s = list.get(pos);
            // Fields are name, IMEI and setting at indexes 0, 1 and 2; each row needs at least
            // three "!"-separated parts.
            String[] ss = s.split("!");
            holder.tvName.setText(ss[0]);
            holder.tvImei.setText(ss[1]);

            // The old listener is removed before setChecked, so setting the state in code does not
            // trigger a preference write and a list rebuild.
            holder.switch_.setOnCheckedChangeListener(null);
            // A stored value other than YES or NO leaves the switch in its layout default state.
            if (ss[2].equals("YES")) {
                holder.switch_.setChecked(true);
            } else if (ss[2].equals("NO")) {
                holder.switch_.setChecked(false);
            }

            //LOOKUP SET
            String key = ss[1] + "_f_s_file";

            if (mode.equals("diesel")) {
                // When the key is missing, getString returns "" rather than "N", so in diesel mode
                // the switch is enabled only when a lookup file name is stored.
                if (pref.contains(key) || pref.getString(key, "").equals("N")) {
                    holder.switch_.setEnabled(true);
                } else {
                    holder.switch_.setEnabled(false);
                }
            }

            View finalView = view;
            // The suffix chosen below must match set_setting's keys, or the switch state would not
            // be read back.
            holder.switch_.setOnCheckedChangeListener((buttonView, isChecked) -> {
                TextView tvImei = finalView.findViewById(R.id.textView32);
                String settingKey;
                switch (mode) {
                    case "temp":
                        settingKey = tvImei.getText().toString() + "_temp";
                        break;
                    case "diesel":
                        settingKey = tvImei.getText().toString() + "_diesel";
                        break;
                    case "tank":
                        settingKey = tvImei.getText().toString() + "_tank";
                        break;
                    case "jcb_ac":
                        settingKey = tvImei.getText().toString() + "_JCB_AC";
                        break;
                    default:
                        settingKey = tvImei.getText().toString() + "_diesel";
                        break;
                }
                if (mode.equals("diesel")) {
                    if (pref.contains(key)) {
                        // Turning the switch on does not write YES here; parseIncomingData writes
                        // it only after the table is stored, and a failure unchecks the switch
                        // again.
                        if (isChecked) {
                            String fs_f = pref.getString(key, "");
                            new GetLookupTable(ss[1], fs_f, holder.switch_).execute();
                        } else {
                            // Turning it off removes that vehicle's lookup rows before saving NO
                            // and rebuilding the list.
                            deleteDataFromLookupTable(ss[1]);
                            putPref(settingKey, "NO", true);
                        }
                    }
                } else {
                    if (isChecked) {
                        putPref(settingKey, "YES", true);
                    } else {
                        putPref(settingKey, "NO", true);
                    }
                }
            });
            // Only temperature rows offer calibration; in every other mode the calibration area is
            // hidden.
            if (mode.equals("temp")) {
                holder.imgCalibrate = (ImageButton) view.findViewById(R.id.imgCalib);
                holder.imgCalibrate.setOnClickListener(v -> {
                    String name = holder.tvName.getText().toString();
                    String imei = holder.tvImei.getText().toString();
                    show_calibration_window(name, imei);
                });
            } else {
                holder.rlCalibrate = view.findViewById(R.id.rl_calibrate);
                holder.rlCalibrate.setVisibility(View.GONE);
            }
            return view;
        }


        class Holder {
            TextView tvName, tvImei;
            SwitchCompat switch_;
            ImageButton imgCalibrate;
            RelativeLayout rlCalibrate;
        }
    }

    /**
     * Reloads all rows from the vehicles table, reading each vehicle's flag for the current mode.
     */
    private void set_adapter() {
        list.clear();
        Cursor cursor = database.rawQuery("SELECT ALL _id, * FROM vehicles", null);
        // With no vehicles, nothing is bound and any existing adapter is left as it was.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("vName"));
                String imei = cursor.getString(cursor.getColumnIndex("vImei"));
                String setting = set_setting(imei);
                String entry = name + "!" + imei + "!" + setting;

                //SETTING DEFAULT PREF
                String key = imei + "_cal";
                // Passes the default calibration offset "0" to the helper for each vehicle, with a
                // flag value different from the one putPref uses.
                genHelp.addPref(key, "0", pref, true);

                list.add(entry);
            }
            // The first load creates the adapter on the shared list, and later loads rebind that
            // list, which also discards any search filter being shown.
            if (adapter == null) {
                adapter = new VehAdapter(this, list);
                vehList.setAdapter(adapter);
            } else {
                adapter.reFill(list);
                adapter.notifyDataSetChanged();
            }
        }
        cursor.close();
    }

    /**
     * Returns the stored YES/NO flag for this vehicle and mode, using the same key suffixes as the
     * switch listener.
     */
    private String set_setting(String imei) {
        String s;
        String key;
        switch (mode) {
            case "temp":
                key = imei + "_temp";
                break;
            case "diesel":
                key = imei + "_diesel";
                break;
            case "tank":
                key = imei + "_tank";
                break;
            case "jcb_ac":
                key = imei + "_JCB_AC";
                break;
            default:
                key = imei + "_diesel";
                break;
        }
        if (!pref.contains(key)) {
            // A missing key is stored as NO without notifying the adapter; notifying would call
            // set_adapter again from inside set_adapter.
            putPref(key, "NO", false);
            s = pref.getString(key, "");
        } else {
            s = pref.getString(key, "");
        }
        return s;
    }

    //PUT VALUE TO PREF
    public void putPref(String key, String val, boolean notify_adapter) {
        genHelp.addPref(key, val, pref, false);
        if (notify_adapter) {
            set_adapter();
        }
    }

    @Override
    public void processFinish(String output, String source, HashMap<String, String> params) {
        // Only replies tagged get_temp are handled, and every other request type is ignored.
        if (params.get("req_type").equals("get_temp")) {
            //FETCHED INCOMING TEMP DATA
            if (!output.startsWith("Error") && !output.equalsIgnoreCase("Invalid credentials")) {
                try {
                    JSONArray jsonArray = new JSONArray(output);
                    // Takes the "temp" field of the last array element; for example,
                    // [{"temp":"24.56"}] shows as "24.6 ℃" when the unit is ℃.
                    double temp = Double.parseDouble(jsonArray.getJSONObject(jsonArray.length() - 1).getString("temp"));
                    final String s = String.format(Locale.ENGLISH, "%.1f", temp);
                    // The dialog may already be closed when the reply arrives, and then
                    // tvServerTemp is null.
                    if (tvServerTemp != null) {
                        tvServerTemp.setText(s + " " + tempUnit);
                    }
                } catch (Exception e) {
                    if (tvServerTemp != null) {
                        tvServerTemp.setText("NA");
                    }
                }
            } else {
                Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void show_calibration_window(String name, String imei) {
        AlertDialog alertDialog = genHelp.customDialog(name + " Calibration", R.layout.temp_calibration,
                true, "Save", "Cancel",
                "Clear", true);
        alertDialog.show();
        tvServerTemp = alertDialog.findViewById(R.id.tvTemp);
        ImageButton imgRefresh = alertDialog.findViewById(R.id.imageButton3);
        EditText etClientTemp = alertDialog.findViewById(R.id.etTemp);
        TextInputLayout view = alertDialog.findViewById(R.id.view);

        // The same parameter map is reused by the first fetch and by every Refresh.
        HashMap<String, String> p = new HashMap<>();
        p.put("req_type", "get_temp");
        p.put("u_name", account.getString("username", ""));
        p.put("pass", account.getString("password", ""));
        p.put("imei", imei);

        // Refresh cancels any request still pending before it starts a new one.
        imgRefresh.setOnClickListener(v -> {
            if (getTemp != null) {
                getTemp.cancel(true);
            }
            getTemp = new HttpTask(this, "https://tracker.example/app_live.php", p, null);
            getTemp.execute();
        });

        getTemp = new HttpTask(this, "https://tracker.example/app_live.php", p, null);
        getTemp.execute();

        Button bOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        bOk.setOnClickListener(v -> {
            String serverText = tvServerTemp.getText().toString();
            String clientText = etClientTemp.getText().toString();
            // A server text of "--" or "NA" counts as no reading, and an empty entry counts as no
            // user value.
            if (!serverText.equals("--") && !serverText.equals("NA") && !clientText.equals("")) {
                double clientTemp = Double.parseDouble(clientText);
                // Strips everything except digits, dots and minus signs, so "24.6 ℃" becomes 24.6;
                // a user value of 26.0 then gives an offset of about 1.4.
                double serverTemp = Double.parseDouble(tvServerTemp.getText().toString().replaceAll("[^\\d.-]", ""));
                double _cal = clientTemp - serverTemp;
                String key = imei + "_cal";
                genHelp.addPref(key, String.valueOf(_cal), pref, false);
                Toast.makeText(TempSetting.this, "Calibration value saved", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();
                tvServerTemp = null;
            } else {
                if (serverText.equals("--") || serverText.equals("NA")) {
                    Toast.makeText(TempSetting.this, "Invalid temperature from server", Toast.LENGTH_SHORT).show();
                }
                if (clientText.equals("")) {
                    view.setError("invalid value");
                }
            }
        });
        Button bNo = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        bNo.setOnClickListener(v -> {
            if (getTemp != null) {
                getTemp.cancel(true);
            }
            alertDialog.dismiss();
            tvServerTemp = null;
        });
        Button bNeutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Clear acts only when an offset is stored; otherwise the dialog stays open and nothing
        // changes.
        bNeutral.setOnClickListener(v -> {
            String key = imei + "_cal";
            if (pref.contains(key)) {
                genHelp.removePref(imei + "_cal", pref);
                alertDialog.dismiss();
                tvServerTemp = null;
                if (getTemp != null) {
                    getTemp.cancel(true);
                }
                Toast.makeText(TempSetting.this, "Calibration Value cleared", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes every fuelTable row for this IMEI, which is the data that parseIncomingData
     * inserted.
     */
    private void deleteDataFromLookupTable(String imei) {
        try {
            String whereClause = "imei=?";
            long deletedRows = database.delete("fuelTable", whereClause, new String[]{imei});
            if (deletedRows != -1) {
                Log.v("SECURE_WEB", "Lookup table deleted");
            } else {
                Log.v("SECURE_WEB", "Lookup table not deleted");
            }
        } catch (Exception e) {
            Log.v("SECURE_WEB", e.getLocalizedMessage());
        }
    }

    /**
     * Posts the credentials, IMEI and lookup file name as a form-encoded body and returns either
     * the raw reply or a string starting with "Error".
     */
    private class GetLookupTable extends AsyncTask<Void, Void, String> {
        String imei, fs_f;
        ProgressDialog dialog;
        SwitchCompat switch_;

        GetLookupTable(String _imei, String _fs_f, SwitchCompat switch_) {
            imei = _imei;
            fs_f = _fs_f;
            this.switch_ = switch_;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = genHelp.createProDia("Getting diesel lookup table. Please wait. . .");
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = "";
            try {
                URL url = new URL("https://tracker.example/get_fuel_data.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("u_name", account.getString("username", ""))
                        .appendQueryParameter("pass", account.getString("password", ""))
                        .appendQueryParameter("imei", imei)
                        .appendQueryParameter("f_s_file", fs_f);
                // getQuery yields the encoded "key=value&…" body for the POST.
                String data = builder.build().getQuery();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    br.close();
                } else {
                    // Non-200 codes take the same "Error" prefix that onPostExecute tests for.
                    response = "Error : \n" + String.valueOf(responseCode);
                }
            } catch (Exception e) {
                response = "Error : \n" + e.toString();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // An empty reply is also treated as a failure.
            if (!s.equals("") && !s.startsWith("Error")) {
                parseIncomingData(s, imei, switch_, dialog);
            } else {
                dialog.dismiss();
                // Unchecking fires the row's listener with false, which deletes any lookup rows
                // and saves NO.
                switch_.setChecked(false);
                if (s.equals("")) {
                    genHelp.showAlert("Alert", "Invalid input. Please try again");
                } else {
                    genHelp.showAlert("Alert", s);
                }
            }
        }
    }

    /**
     * Stores every key/value pair of every object in the array as one fuelTable row for the IMEI;
     * for example, [{"a":"1","b":"2"}] inserts two rows.
     */
    private void parseIncomingData(String input, String imei, SwitchCompat switch_, ProgressDialog dialog) {
        try {
            JSONArray jArray = new JSONArray(input);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = obj.get(key);
                    ContentValues cv = new ContentValues();
                    cv.put("imei", imei);
                    cv.put("fKey", key);
                    cv.put("fVal", value.toString());
                    database.insert("fuelTable", null, cv);
                }
            }
            // The setting is marked YES only after every row has been inserted, and then the list
            // is rebuilt.
            putPref(imei + "_diesel", "YES", true);
            dialog.dismiss();
        } catch (Exception e) {
            dialog.dismiss();
            genHelp.showAlert("Alert", input);
            // Rows inserted before the failure are removed by the listener that this uncheck
            // fires.
            switch_.setChecked(false);
        }
    }
}
