/*
 * Loads one device's time series for a chosen date and time window and shows it as a line chart,
 * in one of three modes taken from the launching intent: temperature, water level or fuel. GetData
 * posts the window to the server; its JSON array goes to setTempGraph, setTankGraph or
 * setFuelGraph, which fill the shared lists temps, tTimes and locations at matching indexes and
 * then call setTempChart. Chart selection reads those same indexes to show a value, its time and,
 * for level modes, a map marker. Tank mode also splits the readings into trips and deliveries for
 * a list, then fills in their addresses with one background geocoding task per row. Temperature
 * mode can export the last response to a spreadsheet sampled at a chosen interval.
 */
package com.dalteria.securetrackweb;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback only so that the map fragment can hand over its map; until
 * onMapReady runs, googleMap stays null and showLocationOnMap draws nothing.
 */
public class TempGraph extends AppCompatActivity implements OnMapReadyCallback {

    EditText eDate, eStart, eEnd;
    Button bGo;
    LineChart lineChart;
    TextView tVal;
    TextView tMax, tMin, tAvg;
    LinearLayout llTemp, llMap;
    NonScrollListView tripList;

    /**
     * Stays null until onMapReady fires, so any method that uses it checks for null first.
     */
    GoogleMap googleMap;
    /**
     * The mode value chooses the title, which layout section is shown, which graph builder parses
     * the response, the chart label and colour, and what a chart selection displays.
     */
    String imei = "", mode = "", name = "";
    /**
     * Holds the raw body of the last response that parsed as data; exportToExcel does nothing
     * while it is empty, and ExcelExport parses it again rather than using the chart lists.
     */
    String sResponse = "";

    GetData getData;
    GetAddress addressTask;
    TripAdapter adapter;

    /**
     * Collects the address lookups started by setTankGraph so that onDestroy can cancel the ones
     * still running; it is cleared each time a new set of tasks starts.
     */
    List<AsyncTask> addressTasks = new ArrayList<>();

    /**
     * The y-values of the chart, whatever the mode: calibrated temperatures, water level in
     * percent, or fuel in liters; index i is chart x-value i.
     */
    List<Double>        temps       = new ArrayList<>();
    /**
     * Server timestamps parallel to temps; the axis formatter and the selection listener look up
     * chart x-values here.
     */
    List<String>        tTimes      = new ArrayList<>();
    /**
     * Filled only in tank and fuel modes, one entry per plotted point, so showLocationOnMap can
     * use the same index as the chart.
     */
    List<LatLng>        locations   = new ArrayList<>();
    /**
     * Pipe-delimited rows built by setTankGraph, with a placeholder at index 0 that TripAdapter
     * renders as the header row.
     */
    List<String>        trips       = new ArrayList<>();
    List<String>        deliveries  = new ArrayList<>();

    SQLiteDatabase db;
    SharedPreferences account, pref, sPref;

    /**
     * Set to 1 after the first marker, so only the first selection jumps to zoom 15 and later ones
     * keep whatever zoom the user has.
     */
    int zFlag = 0;

    /**
     * The formats convert between what the fields show (dd-MM-yyyy, hh:mm aa), what the server
     * expects (yyyy-MM-dd, HH:mm:ss), and the yyyy-MM-dd HH:mm:ss timestamps in responses.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf4 = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
    SimpleDateFormat sdf5 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf7 = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);

    /**
     * Reads the device and mode from the intent, wires views and pickers, preloads today's full
     * day (12:00 AM to 11:59 PM), and sets the listener that shows the selected chart point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_graph);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if(! ViewUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // get intent data
        Intent i    = getIntent();

        // These extras are read without defaults, and mode is switched on right away, so the
        // launching intent must supply them.
        imei        = i.getStringExtra("imei");
        mode        = i.getStringExtra("mode");
        name        = i.getStringExtra("name");

        // Only temp, tank and fuel set a title; any other mode keeps the default title.
        switch (mode) {
            case "temp":
                setTitle(i.getStringExtra("name") + " - Temperature");
                break;

            case "tank":
                setTitle(i.getStringExtra("name") + " - Water Level");
                break;

            case "fuel":
                setTitle(i.getStringExtra("name") + " - Fuel");
                break;
        }

        // The username picks the local database used for fuel lookup tables, and together with the
        // password it is sent with each data request.
        account     = getSharedPreferences("account", Context.MODE_PRIVATE);                                    // user login information
        pref        = getSharedPreferences("pref", Context.MODE_PRIVATE);
        sPref       = PreferenceManager.getDefaultSharedPreferences(this);
        db          = new LocalDBHelper(this, account.getString("username", "")).getReadableDatabase();

        // hooks
        eDate       = (EditText) findViewById(R.id.editText9);
        eStart      = (EditText) findViewById(R.id.editText10);
        eEnd        = (EditText) findViewById(R.id.editText11);
        bGo         = (Button) findViewById(R.id.button20);
        lineChart   = (LineChart) findViewById(R.id.tempGraph);
        tVal        = (TextView) findViewById(R.id.textView5);

        tMax        = (TextView) findViewById(R.id.textView15);
        tMin        = (TextView) findViewById(R.id.textView26);
        tAvg        = (TextView) findViewById(R.id.textView30);
        llTemp      = (LinearLayout) findViewById(R.id.ll_temp);
        llMap       = (LinearLayout) findViewById(R.id.ll_map);
        tripList    = (NonScrollListView) findViewById(R.id.tripList);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.tank_map);
        mapFragment.getMapAsync(this);

        // Temperature mode shows only the max/min/average panel; both level modes show the map and
        // the trip list instead.
        if(mode.equals("temp")){
            llMap.setVisibility(View.GONE);
        } else {
            llTemp.setVisibility(View.GONE);
        }

        Date today = new Date(System.currentTimeMillis());                        // today date

        // The fields start out as today with the full-day window, and getDataForProcess parses
        // these exact formats.
        eDate.setText(sdf2.format(today));
        eStart.setText("12:00 AM");
        eEnd.setText("11:59 PM");

        setDatePicker();
        setTimePicker(eStart);
        setTimePicker(eEnd);

        // Loads data once at startup; after that, the button reloads data for whatever the fields
        // contain.
        getDataForProcess(); // load data for the default range

        bGo.setOnClickListener(v -> getDataForProcess());

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                try {

                    // The unit setting only changes the label; the values themselves are not
                    // converted.
                    String tUnit        = sPref.getString("pref_temp_unit", "℃");
                    // An entry's x-value is its list index, so truncating it to int gives the
                    // matching position in tTimes and locations.
                    int position        = (int) e.getX();
                    float value         = e.getY();
                    String timestamp    = tTimes.get(position);
                    Date date           = sdf6.parse(timestamp);
                    String sTime        = sdf7.format(date);

                    switch (mode) {

                        case "temp":
                            // Temperature shows the float as Java prints it, with no rounding,
                            // while the level modes below round to one decimal.
                            tVal.setText(String.valueOf(value) + " " + tUnit + " @ " + sTime);
                            break;

                        case "tank":

                            tVal.setText(String.format(Locale.ENGLISH,"%.1f", value) + " " + "%" + " @ " + sTime);

                            // Tank and fuel points always have a location at the same index, so
                            // the map marker follows the selected point.
                            showLocationOnMap(position);
                            break;

                        case "fuel":

                            tVal.setText(String.format(Locale.ENGLISH,"%.1f", value) + " " + "Liters" + " @ " + sTime);
                            showLocationOnMap(position);
                            break;
                    }

                } catch (Exception x) {
                    tVal.setText(x.getMessage());
                }

            }

            @Override
            public void onNothingSelected() {
                tVal.setText("--");
            }
        });
    } // onCreate() ends here

    /**
     * Replaces any earlier marker with one at the point's location; the first call also sets zoom
     * 15, and later calls animate to the new point at the current zoom.
     */
    private void showLocationOnMap(int index){

        if(locations.get(index) != null){

            LatLng latLng = locations.get(index);

            if(googleMap != null){

                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(latLng));

                if( zFlag == 0 ){
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                    googleMap.moveCamera(center);

                    zFlag = 1;
                } else {
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
                    googleMap.animateCamera(center);
                }

            }

        }

    }

    /**
     * Opens a date picker that starts at the date already in the field and writes the chosen day
     * back as dd-MM-yyyy.
     */
    private void setDatePicker() {

        eDate.setOnClickListener(v -> {

            try {

                String sDate = eDate.getText().toString();
                Date date = sdf2.parse(sDate);

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Calendar months are zero-based on both sides, so the month passes to the dialog
                // and back without any offset.
                new DatePickerDialog(this,
                        (view, year, month, dayOfMonth) -> {

                            Calendar cal1 = Calendar.getInstance();
                            cal1.set(Calendar.YEAR, year);
                            cal1.set(Calendar.MONTH, month);
                            cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            eDate.setText(sdf2.format(cal1.getTime()));

                        },
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();

            } catch (Exception e) {
                Log.v("SECURE_WEB", e.getLocalizedMessage());
            }

        });

    }

    // setting time picker dialog action
    private void setTimePicker(final EditText editText) {

        // The dialog opens in 12-hour mode at the field's current time, and the choice is written
        // back as hh:mm aa, the format getDataForProcess parses.
        editText.setOnClickListener(v -> {

            try {

                String sTime = editText.getText().toString();
                Date date = sdf4.parse(sTime);

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                new TimePickerDialog(this,
                        (view, hourOfDay, minute) -> {

                            Calendar cal1 = Calendar.getInstance();
                            cal1.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cal1.set(Calendar.MINUTE, minute);

                            editText.setText(sdf4.format(cal1.getTime()));

                        },
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        false)
                        .show();

            } catch (Exception e) {
                Log.v("SECURE_WEB", e.getLocalizedMessage());
            }

        });
    }

    /**
     * Shows the spreadsheet export item only in temperature mode, because ExcelExport reads the
     * temp field of each reading.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_temp_graph, menu);

        MenuItem item = menu.findItem(R.id.action_export_excel);
        if(! mode.equals("temp"))
            item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes this screen; the export item starts the interval prompt.
        if(id == android.R.id.home) {
            finish();

        } else if(id == R.id.action_export_excel) {
            exportToExcel();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until a data response has been stored; otherwise it asks for a sampling
     * interval and starts one export for the date now in the field.
     */
    private void exportToExcel() {

        if(! sResponse.equals("")){

            try {

                Date date = sdf2.parse(eDate.getText().toString());

                // The position of each choice maps to a minute count in the listener below: 5, 10,
                // 15, 30, 60 or 120.
                String[] items = {"5 Minutes", "10 Minutes", "15 Minutes", "30 Minutes", "1 Hour", "2 Hours"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select duration");
                builder.setItems(items, (dialog, which) -> {

                    if(which == 0) {
                        new ExcelExport(date, 5).execute();

                    } else if(which == 1){
                        new ExcelExport(date, 10).execute();

                    } else if(which == 2){
                        new ExcelExport(date, 15).execute();

                    } else if(which == 3){
                        new ExcelExport(date, 30).execute();

                    } else if(which == 4){
                        new ExcelExport(date, 60).execute();

                    } else if(which == 5) {
                        new ExcelExport(date, 120).execute();
                    }
                });

                builder.show();

            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Stops the data request and any address lookups still running so they don't update views
     * after this screen is gone; export tasks are not tracked here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            if(getData != null)
                getData.cancel(true);

            for(AsyncTask task : addressTasks) {
                if(task.getStatus() == AsyncTask.Status.RUNNING){
                    task.cancel(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the displayed date and times into server formats and starts a new GetData request; if
     * a field does not parse, the exception is printed and no request is made.
     */
    private void getDataForProcess(){

        try {

            // Clears the old selection text before the chart is rebuilt.
            tVal.setText("--");

            // Example: dd-MM-yyyy text becomes yyyy-MM-dd, and "11:59 PM" becomes "23:59:00" by
            // parsing with hh:mm aa and formatting with HH:mm:ss.
            String date     = eDate.getText().toString();
            Date dFileDate  = sdf2.parse(date);
            date            = sdf1.format(dFileDate);

            String start    = eStart.getText().toString();
            Date dStart     = sdf4.parse(start);
            start           = sdf3.format(dStart);
            String[] arr1   = start.split(":");

            // An hour of "24" in the formatted start or end is rewritten to "00" before sending.
            if(arr1[0].equals("24")){
                start = "00:" + arr1[1] + ":" + arr1[2];
            }

            String end      = eEnd.getText().toString();
            Date dEnd       = sdf4.parse(end);
            end             = sdf3.format(dEnd);
            String[] arr2   = end.split(":");

            if(arr2[0].equals("24")){
                end = "00:" + arr2[1] + ":" + arr2[2];
            }

            // Keeps the task in a field so that onDestroy can cancel it.
            getData = new GetData(date, start, end);
            getData.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the map for marker updates and turns off scrolling, so the view moves only when
     * showLocationOnMap recenters it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
    }

    /**
     * Fills temps and tTimes from temperature readings, adds the per-device calibration offset,
     * skips sudden rises, then draws the chart and sets the max, min and average labels.
     */
    private void setTempGraph(JSONArray response) {

        try {
            // Both lists are cleared together so their indexes stay in step with the chart
            // x-values.
            temps.clear();
            tTimes.clear();

            // An empty array returns early, leaving the chart and labels as they were from the
            // last load.
            if(response.length() > 0) {

                // The first reading always passes the branch below, because last starts at 0; that
                // guarantees at least one value for max, min and average.
                double last = 0;

                for(int j = 0; j < response.length(); j++) {

                    JSONObject obj  = response.getJSONObject(j);
                    double temp     = Double.parseDouble(obj.getString("temp"));
                    String time     = obj.getString("datetime");

                    // apply the saved calibration offset; readings rising by 10 or more
                    // over the previous one are skipped
                    if (last == 0) {

                        // Times are added only when a value is added, so tTimes and temps keep the
                        // same length.
                        tTimes.add(time);

                        // The offset is stored as text under the device id plus "_cal"; for
                        // example, an offset "1.5" on a reading of 20.0 stores 21.5.
                        String key = imei + "_cal";

                        if(pref.contains(key)){
                            String cal = pref.getString(key,"");

                            double calt = Float.parseFloat(cal) + temp;
                            temps.add(calt);
                        } else {
                            temps.add(temp);
                        }

                    } else {

                        // Skips a reading 10 or more above the previous raw reading; drops of any
                        // size are kept.
                        if( (temp - last) < 10){
                            tTimes.add(time);

                            String key = imei + "_cal";

                            if(pref.contains(key)){
                                String cal = pref.getString(key,"");

                                double calt = Float.parseFloat(cal) + temp;
                                temps.add(calt);
                            } else {
                                temps.add(temp);
                            }
                        }

                    }

                    // Updated even when the reading was skipped, so a sustained rise is accepted
                    // from its second reading onward.
                    last = temp;
                }

                // The chart, max, min and average all use the calibrated values.
                setTempChart(temps, tTimes);
                String tUnit = sPref.getString("pref_temp_unit", "℃");

                // Safe on this path, since the first reading always adds an entry to temps.
                double max  = Collections.max(temps);
                double min  = Collections.min(temps);

                double sum = 0, avg = 0;

                for(double d : temps) {
                    sum += d;
                }

                // The sum runs over kept readings only; for values 20, 22 and 24 it gives 66/3 =
                // 22.0.
                avg = (sum / temps.size());

                tMax.setText(getFormattedDouble(max) + " " + tUnit);
                tMin.setText(getFormattedDouble(min) + " " + tUnit);
                tAvg.setText(getFormattedDouble(avg) + " " + tUnit);

            }

        } catch (Exception e) {
            Log.v("SECURE_WEB", e.toString());
        }

    } // setTempGraph() ends here

    // method for set formatted double
    private String getFormattedDouble(double d){
        return String.format(Locale.ENGLISH, "%.1f", d);
    }

    /**
     * Rebuilds the chart from parallel value and time lists: x is the list index, labels come from
     * the times, and the label and colour depend on mode.
     */
    private void setTempChart(final List<Double> tempList, final List<String> tTimes) {

        // Clearing first drops the old data and highlight before the new set goes in.
        lineChart.clear();

        List<Entry> tempEntries = new ArrayList<>();

        // Each value goes through its string form to reach a float for the chart entry, with the
        // list index as x.
        for(int i = 0; i < tempList.size(); i++){
            String floatVal = String.valueOf(tempList.get(i));
            float val = Float.parseFloat(floatVal);
            tempEntries.add(new Entry(i, val));
        }

        lineChart.getDescription().setText("");
        YAxis rAxis = lineChart.getAxis(YAxis.AxisDependency.RIGHT);
        rAxis.setGridColor(Color.parseColor("#E1E1E1"));
        rAxis.setDrawLabels(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setGridColor(Color.parseColor("#E1E1E1"));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Axis labels map the x position back to tTimes as HH:mm; an index out of range or an
        // unparsable time yields an empty label.
        xAxis.setValueFormatter((value, axis) -> {
            int pos = (int) value;

            try {
                String time = tTimes.get(pos);
                Date date = sdf6.parse(time);
                return sdf5.format(date);

            } catch (Exception e) {
                return "";
            }

        });

        String color;
        LineDataSet set1;

        // Any mode other than temp or tank falls to the fuel label and colour.
        switch (mode) {

            case "temp":

                set1    = new LineDataSet(tempEntries, "TEMPERATURE");
                color   = "D32F2F";
                break;

            case "tank":

                set1    = new LineDataSet(tempEntries, "WATER LEVEL IN %");
                color   = "90CAF9";
                break;

            default:

                set1    = new LineDataSet(tempEntries, "Fuel Level in Liters");
                color   = "D68910";
                break;
        }

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);

        // The same base colour is used with a different alpha in front: 0x95 for the line and 0x75
        // for the fill.
        set1.setColor(Color.parseColor("#95" + color));
        set1.setLineWidth(1.0f);
        set1.setDrawCircles(false);
        set1.setDrawFilled(true);
        set1.setFillAlpha(75);
        set1.setFillColor(Color.parseColor("#75" + color));

        set1.setHighLightColor(Color.parseColor("#006400"));
        set1.setHighlightLineWidth(1.25f);

        set1.setDrawValues(false);

        LineData data = new LineData(set1);

        lineChart.setData(data);
        lineChart.animateXY(2000, 2000);
        lineChart.invalidate();

        // Selects the entry nearest the chart's right edge, the last point in time, as soon as the
        // data is set.
        lineChart.highlightValue(lineChart.getHighlighter().getHighlight(lineChart.getWidth(), 0));

    }

    /**
     * Converts raw fuel sensor readings to liters through the device's lookup table by linear
     * interpolation between the two surrounding calibration keys, and records a value, time and
     * location for each reading that falls inside the table.
     */
    private void setFuelGraph(JSONArray response) {

        try {

            temps.clear();
            tTimes.clear();
            locations.clear();

            if(response.length() > 0){

                // Table keys are raw sensor values and its values are the fuel amount before the
                // divide by 10 below; SparseIntArray keeps keys sorted ascending.
                SparseIntArray lookupTable1 = getFuelLookupTable(imei);

                // Maps each key to the next larger key, so every entry describes one interval of
                // the table.
                SparseIntArray left     = new SparseIntArray();

                for(int k = 0; k < response.length(); k++) {
                    JSONObject object   = response.getJSONObject(k);
                    String flev         = object.getString("fuel_level");
                    String time         = object.getString("datetime");

                    double lat = Double.parseDouble(object.getString("lat"));
                    double lng = Double.parseDouble(object.getString("lng"));

                    // The fuel_level field must parse as an integer, or the exception ends the
                    // whole loop and nothing is drawn.
                    int rawLevel = Integer.parseInt(flev);

                    /*
                        Build the interval table from the lookup table: left maps each key to the next key.
                        The raw reading is then interpolated between the values of the interval's two keys.
                     */

                    for (int j = 0; j < lookupTable1.size() - 1; j++) {

                        // The same key pairs are added again for every reading; put overwrites, so
                        // the table ends up the same each time.
                        int sKey    = lookupTable1.keyAt(j);
                        int eKey    = lookupTable1.keyAt(j + 1);

                        left.put(sKey, eKey);
                    }

                    left.put(lookupTable1.keyAt(lookupTable1.size() - 2), lookupTable1.keyAt(lookupTable1.size() - 1));

                    double reading;

                    // Intervals are checked in ascending key order, so a raw value equal to a
                    // shared key matches the lower interval first.
                    for(int l = 0; l < left.size(); l++){

                        int leftKey         = left.keyAt(l);
                        int rightKey        = left.get(leftKey);
                        int leftValue         = lookupTable1.get(leftKey);
                        int rightValue        = lookupTable1.get(rightKey);

                        // A raw value below the first key or above the last fits no interval and
                        // adds nothing, so that reading is missing from the chart and the map.
                        if(rawLevel >= leftKey && rawLevel <= rightKey){

                            // the position within the interval is scaled by 100 before the integer division
                            // and divided by 100 again afterwards

                            reading = (double) (rightValue - leftValue) * (((rawLevel - leftKey) * 100) / (rightKey - leftKey));
                            // Example with table {100:500, 200:1200} and raw 150: ((50*100)/100) =
                            // 50, 700*50 = 35000, /100 = 350, +500 = 850, so y = 85.0; the integer
                            // division truncates to whole percent steps.
                            reading = (reading / 100) + leftValue;

                            double y = reading / 10;

                            // we add [y & time & location] into the lists
                            temps.add(y);
                            tTimes.add(time);
                            locations.add(new LatLng(lat, lng));

                            // Stops after the first matching interval so each reading adds exactly
                            // one point.
                            break;
                        }

                    } // inner forloop ends here

                } // outer forloop ends here

                setTempChart(temps, tTimes);

            } // if ends here

        } catch (Exception e) {
            Log.v("SECURE_WEB", e.toString());
        }

    }

    /**
     * Reads this device's calibration rows from the local database into a sorted key-to-value
     * table; with no rows it returns an empty table.
     */
    private SparseIntArray getFuelLookupTable(String imei){

        SparseIntArray lookupTable1 = new SparseIntArray();
        // The device id is bound as a query argument rather than joined into the SQL text.
        String sql                  = "SELECT fKey, fVal FROM fuelTable WHERE imei=?";

        Cursor cursor  = db.rawQuery(sql, new String[]{String.valueOf(imei)});

        if(cursor.getCount() > 0) {

            while (cursor.moveToNext()){

                String key = cursor.getString(cursor.getColumnIndex("fKey"));
                String val = cursor.getString(cursor.getColumnIndex("fVal"));

                // Both columns must hold integer text; if two rows share a key, the later row
                // replaces the earlier one.
                lookupTable1.put(Integer.parseInt(key), Integer.parseInt(val));
            }

        }
        cursor.close();

        return lookupTable1;
    }

    // setting tank graph
    private void setTankGraph(JSONArray response) {

        // Converts each reading's voltage into a water-level percentage, then runs a state machine
        // over the levels: above 75 opens or closes a trip, 75 or below marks a delivery in
        // progress, and the first level under 50 in a trip is saved as its delivery point.
        try {
            temps.clear();
            tTimes.clear();
            locations.clear();
            trips.clear();
            deliveries.clear();

            // The placeholder at index 0 of both lists becomes the header row, so trip and
            // delivery data start at index 1.
            trips.add("Title");
            deliveries.add("Title");

            // isTripStarted means a fill above 75 has been seen; isDeliveryStarted means the level
            // has since dropped to 75 or below; isDeliveryAdded limits each trip to one delivery
            // row.
            boolean isTripStarted       = false;
            boolean isDeliveryStarted   = false, isDeliveryAdded = false;
            double distance             = 0;
            // obj1 keeps the reading that opened the trip; obj2 keeps the last reading added into
            // the trip distance, and is null right after a trip opens.
            JSONObject obj1 = new JSONObject(), obj2 = null; // trip start point, previous point of the trip

            if(response.length() > 0) {

                for(int k = 0; k < response.length(); k++) {

                    JSONObject object   = response.getJSONObject(k);
                    String temp         = object.getString("temp");
                    String time         = object.getString("datetime");
                    String lat          = object.getString("lat");
                    String lng          = object.getString("lng");
                    String cVolt        = object.getString("c_volt");       // base voltage
                    String tHeight      = object.getString("t_height");     // tank height

                    // Readings with an empty temp field are skipped completely, so they add no
                    // value, time or location and all three lists stay aligned.
                    if (! temp.equals("")) {

                        double dTemp        = Double.parseDouble(temp);
                        // Example: temp "2058", c_volt 1.0 and t_height 254 give 2.058 - 1.0 =
                        // 1.058, /0.01058 = 100, *2.54 = 254, /254 = 1, *100 = 100 percent.
                        dTemp               = dTemp / 1000;

                        double dbVolt       = Double.parseDouble(cVolt);
                        double dTankHeight  = Double.parseDouble(tHeight);

                        // A negative tank height plots a level of 0 and skips the conversion.
                        if(dTankHeight < 0) {

                            dTemp = 0;
                            temps.add(dTemp);

                        } else {

                            dTemp = dTemp - dbVolt;
                            dTemp = dTemp / 0.01058;
                            dTemp = dTemp * 2.54;
                            dTemp = dTemp / dTankHeight;

                            dTemp = dTemp * 100;

                            // Clamps to the range 0 to 100; exactly 0 or 100 passes through
                            // unchanged.
                            if( ! (dTemp < 100 && dTemp > 0) ) { // calculated water level is out of bound of 0 to 100

                                if( dTemp > 100 ) {
                                    dTemp = 100;

                                } else if( dTemp < 0 ) {
                                    dTemp = 0;
                                }

                            }

                            // tanks of height 310 and above that are at least 75% full get 18% added
                            if ( dTankHeight >= 310 && dTemp >= 75 ) {
                                // This runs after the clamp, so a tall tank reading 100 percent is
                                // plotted as 118.
                                dTemp = dTemp + 18;
                            }

                            temps.add(dTemp);

                        }

                        // Added for every reading with a temp value, in both height branches, so
                        // tTimes stays parallel to temps.
                        tTimes.add(time);

                        // Runs before the threshold checks, so the reading that closes a trip adds
                        // its leg to the distance, and the reading that opens a trip adds none.
                        if(isTripStarted){ // trip in progress: add the distance from the previous point

                            // On the first leg of a trip, the distance is measured from the
                            // reading that opened it.
                            if(obj2 == null) {
                                obj2 = obj1;
                            }

                            String lat1 = obj2.getString("lat");
                            String lng1 = obj2.getString("lng");

                            double slat = Double.parseDouble(lat1);
                            double slng = Double.parseDouble(lng1);

                            Location startLocation = new Location("A");
                            startLocation.setLatitude(slat);
                            startLocation.setLongitude(slng);

                            String lat2 = object.getString("lat");
                            String lng2 = object.getString("lng");

                            double elat = Double.parseDouble(lat2);
                            double elng = Double.parseDouble(lng2);

                            Location endLocation = new Location("B");
                            endLocation.setLatitude(elat);
                            endLocation.setLongitude(elng);

                            // Location.distanceTo returns meters, so distance holds meters;
                            // TripAdapter divides by 1000 for km.
                            distance += startLocation.distanceTo(endLocation);
                            obj2     = object;
                        }

                        // Above 75 opens a trip when none is open; when one is open, it closes the
                        // trip only after a drop to 75 or below has been seen since it opened.
                        if(dTemp > 75){ // trip logic starts here

                            if( ! isTripStarted ) {
                                obj1 = object;
                                isTripStarted = true;

                            } else {

                                if( isDeliveryStarted ){

                                    String _startTime   = obj1.getString("datetime");
                                    String _endTime     = object.getString("datetime");

                                    String _startLat    = obj1.getString("lat");
                                    String _startLng    = obj1.getString("lng");

                                    String _endLat      = object.getString("lat");
                                    String _endLng      = object.getString("lng");

                                    // Trip row fields: start time, end time, distance in meters,
                                    // open flag (0 = closed here), start lat, start lng, end lat,
                                    // end lng, and address flag 0 (not geocoded yet).
                                    String trip         = _startTime + "|!|" + _endTime + "|!|" + distance + "|!|0|!|" + _startLat + "|!|" + _startLng + "|!|" + _endLat + "|!|" + _endLng + "|!|0";
                                    trips.add(trip);

                                    // Resets all trip state so the next reading above 75 opens a
                                    // new trip.
                                    isTripStarted       = false;
                                    isDeliveryStarted   = false;
                                    isDeliveryAdded     = false;
                                    obj2                = null;
                                    distance            = 0;
                                }

                            }

                        } else {

                            // Levels of 75 or below outside a trip change nothing; inside a trip
                            // they mark a delivery in progress, whether or not they fall under 50.
                            if( isTripStarted ) {

                                // Only a drop under 50 records a delivery point, so a trip can
                                // close with no delivery row if the level stayed between 50 and
                                // 75.
                                if( dTemp < 50 ) {

                                    // Delivery row fields: time, lat, lng, and address flag 0;
                                    // GetAddress later rewrites them with the address and flag 1.
                                    if ( ! isDeliveryAdded ) {

                                        String _deliverTime = object.getString("datetime");
                                        String _deliverLat  = object.getString("lat");
                                        String _deliverLng  = object.getString("lng");

                                        String delivery = _deliverTime + "|!|" + _deliverLat + "|!|" + _deliverLng + "|!|0";

                                        deliveries.add(delivery);

                                        isDeliveryAdded = true; // only the first delivery point of a trip is kept
                                    }

                                }

                                isDeliveryStarted = true;

                            }

                        }

                        // capturing location values i.e. lat & lng
                        double slat = Double.parseDouble(lat);
                        // Recorded for every reading that reached this point, keeping locations at
                        // the same index as temps for the map.
                        double slng = Double.parseDouble(lng);

                        LatLng latLng = new LatLng(slat, slng);
                        locations.add(latLng);

                    } // ending of temp check

                } // end of loop

                /* Here is the case, where the last trip was not closed */
                if( isTripStarted ){

                    // Closes a trip still open after the last reading with open flag 1; its end
                    // point is the last reading added into the distance.
                    if(obj2 == null) { // the trip started at the last reading
                        obj2 = obj1;
                    }

                    String _startTime   = obj1.getString("datetime");
                    String _endTime     = obj2.getString("datetime");

                    String _startLat    = obj1.getString("lat");
                    String _startLng    = obj1.getString("lng");

                    String _endLat      = obj2.getString("lat");
                    String _endLng      = obj2.getString("lng");

                    // The 1 in the fourth field makes TripAdapter shade this row as a trip that
                    // did not close within the range.
                    String trip         = _startTime + "|!|" + _endTime + "|!|" + distance + "|!|1|!|" + _startLat + "|!|" + _startLng + "|!|" + _endLat + "|!|" + _endLng + "|!|0";
                    trips.add(trip);

                } // ends here

                // draw line chart
                setTempChart(temps, tTimes);

                // The adapter is made once and then refilled with the current lists on later
                // loads.
                if(adapter == null){
                    adapter = new TripAdapter(trips, deliveries);
                    tripList.setAdapter(adapter);

                } else {
                    adapter.refill(trips, deliveries);
                    adapter.notifyDataSetChanged();
                }

                // Dropping the old task references means onDestroy only cancels lookups from the
                // latest load.
                addressTasks.clear();

                // One lookup per trip row and one per delivery row, skipping the header at index
                // 0; each replaces its own row when it finishes.
                for(int i = 0; i < trips.size(); i++){

                    if(i != 0){
                        addressTask = new GetAddress(adapter, i, trips, 0);
                        addressTask.execute();
                        addressTasks.add(addressTask);
                    }

                }

                for(int i = 0; i < deliveries.size(); i++){

                    if(i != 0){
                        addressTask = new GetAddress(adapter, i, deliveries, 1);
                        addressTask.execute();
                        addressTasks.add(addressTask);
                    }

                }

            }

        } catch (Exception e) {
            Log.v("SECURE_WEB", e.getLocalizedMessage());
        }

    } // tank graph ends

    // method for show alert
    private void showAlert(String alert){
        // Shows a message with a single OK button that just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alert)
                .setNeutralButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    /**
     * Styles a header cell: header colour, bold, 16 size.
     */
    private void setTitleText(TextView textView, String txt){
        textView.setText(txt);
        textView.setTextColor(Color.parseColor("#4CAF50"));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(16);
    }

    /**
     * Shows the trip rows with their matching delivery: row 0 is the header, and each other row i
     * shows trip i and, if there is one, delivery i by position.
     */
    private class TripAdapter extends BaseAdapter {

        List<String> trips;
        List<String> deliveries;

        LayoutInflater inflater;

        /**
         * Keeps references to the lists it is given, so changes made to those lists show up on the
         * next notify.
         */
        TripAdapter(List<String> trips, List<String> deliveries) {
            this.trips = trips;
            this.deliveries = deliveries;
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps in the current lists and notifies, so callers that notify again only cause one
         * more refresh.
         */
        public void refill(List<String> trips, List<String> deliveries) {
            this.trips = trips;
            this.deliveries = deliveries;
            this.notifyDataSetChanged();
        }

        /**
         * The row count follows trips, header included; deliveries never add rows.
         */
        @Override
        public int getCount() {
            return trips.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A new view is inflated for every call, so a row never keeps a background or text
            // from an earlier row.
            if(i == 0) {
                view = inflater.inflate(R.layout.trip_title, viewGroup, false);
            } else {
                view = inflater.inflate(R.layout.trip_item, viewGroup, false);
            }

            // Both layouts are expected to contain these ids, since they are looked up before the
            // header check.
            TextView
                    tNo = (TextView) view.findViewById(R.id.textView40),
                    tStart = (TextView) view.findViewById(R.id.textView41),
                    tDelivered = (TextView) view.findViewById(R.id.textView43),
                    tEnd = (TextView) view.findViewById(R.id.textView44),
                    tDuration = (TextView) view.findViewById(R.id.textView45),
                    tDrivenInKms = (TextView) view.findViewById(R.id.textView46);

            if( i == 0 ) {

                setTitleText(tNo, "S.No");
                setTitleText(tStart, "Trip Open");
                setTitleText(tDelivered, "Delivery");
                setTitleText(tEnd, "Trip Close");
                setTitleText(tDuration, "Duration");
                setTitleText(tDrivenInKms, "Distance");

            } else { // for other than title

                TextView
                        tStartLoc     = (TextView) view.findViewById(R.id.textView47),
                        tEndLoc       = (TextView) view.findViewById(R.id.textView75),
                        tDeliverLoc   = (TextView) view.findViewById(R.id.textView48);

                // Splits the pipe-delimited row built by setTankGraph or rewritten by GetAddress;
                // both keep nine fields, so the indexes below are the same either way.
                String trip = trips.get(i);
                String[] arr = trip.split("\\|!\\|");

                // The header takes index 0, so the trip number shown equals i.
                tNo.setText(String.valueOf(i));

                // set trip start, end time and duration
                try {

                    Date _startTime = sdf6.parse(arr[0]);
                    Date _endTime = sdf6.parse(arr[1]);

                    String startTime = sdf7.format(_startTime);
                    String endTime = sdf7.format(_endTime);

                    tStart.setText(startTime);
                    tEnd.setText(endTime);

                    // Whole minutes, truncated; for example 125 minutes shows "2 h 5 m", while
                    // exactly 60 minutes shows "60 m".
                    long difference = _endTime.getTime() - _startTime.getTime(); // gets in millis
                    difference = (difference / 1000) / 60; // get minutes

                    // if time difference was more than 1 hour
                    if(difference > 60) {
                        long hours = difference / 60;
                        long minutes = difference % 60;

                        tDuration.setText(hours + " h " + minutes + " m");

                    } else { // if time difference was at most 1 hour

                        tDuration.setText(difference + " m");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // set distance driven in km
                double dDriven = Double.parseDouble(arr[2]);
                // Converts meters to kilometers with one decimal; 12345 meters shows "12.3 km".
                dDriven = dDriven / 1000;
                tDrivenInKms.setText(String.format(Locale.ENGLISH,"%.1f", dDriven) + " km");

                // Flag 1 marks a trip that was still open at the end of the data and gets a shaded
                // background.
                if(arr[3].equals("1")) {
                    view.setBackgroundColor(Color.parseColor("#80F5DEB3"));
                }

                // set trip start address and end address
                if(arr[8].equals("0")) {

                    // Flag 0 means GetAddress has not finished; once it does, fields 4 and 6 hold
                    // the start and end addresses.
                    tStartLoc.setText("loading...");
                    tEndLoc.setText("loading...");

                } else {

                    tStartLoc.setText(arr[4]);
                    tEndLoc.setText(arr[6]);

                }

                if(i != 0) {

                    // There may be fewer deliveries than trips, so rows with no delivery at their
                    // index show N/A.
                    if(i < deliveries.size()) {

                        String delivery = deliveries.get(i);
                        String[] deliveryArr = delivery.split("\\|!\\|");

                        try {

                            // set delivery time
                            Date _dTime = sdf6.parse(deliveryArr[0]);
                            String dTime = sdf7.format(_dTime);
                            tDelivered.setText(dTime);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // After GetAddress runs, field 1 holds the address and field 3 becomes 1.
                        if(deliveryArr[3].equals("0")) {
                            tDeliverLoc.setText("loading...");
                        } else {
                            tDeliverLoc.setText(deliveryArr[1]);
                        }

                    } else {
                        tDelivered.setText("N/A");
                        tDeliverLoc.setText("N/A");
                    }

                } // delivery loader ends here

            } // other trips end here

            return view;
        }
    }

    /**
     * Posts the login and time window in the background and hands the raw text to onPostExecute,
     * which routes errors to an alert and data to the graph builder for the current mode.
     */
    private class GetData extends AsyncTask<Void, Void, String> {

        /**
         * The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
         * dismisses it.
         */
        ProgressDialog dialog;

        String date, start, end;

        /**
         * The date must be yyyy-MM-dd and the times HH:mm:ss; they are joined into the start and
         * end parameters.
         */
        GetData(String date, String start, String end) {
            this.date   = date;
            this.start  = start;
            this.end    = end;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(TempGraph.this);
            dialog.setCancelable(false);
            dialog.setMessage("Loading. . .");
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // get username, password from shared preferences
            final String username = account.getString("username", "");
            // Empty defaults are sent if nothing is stored; the server reply then decides which
            // alert is shown.
            final String password = account.getString("password", "");

            // Holds either the response body or an error text that starts with "Error", which
            // onPostExecute detects.
            StringBuilder data = new StringBuilder();

            try {
                // Posts the form-encoded fields and reads the body line by line; a failure at any
                // step becomes an error string instead of an exception.
                URL url = new URL("https://tracker.example/app_play_jcb.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Each timeout is 20 seconds, for connecting and for each read.
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(20000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();

                // The Uri builder encodes each value, and getQuery gives a body such as
                // u_name=...&pass=...&imei=...&s_d=...&e_d=....
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("u_name", username)
                        .appendQueryParameter("pass", password)
                        .appendQueryParameter("imei", imei)
                        .appendQueryParameter("s_d", date + " " + start)
                        .appendQueryParameter("e_d", date + " " + end);

                // The query string becomes the request body, written as UTF-8 below.
                String query = builder.build().getQuery();

                BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // Lines are appended without separators; that is harmless here because the body is
                // JSON.
                urlConnection.connect();

                // Read the response
                int responseCode = urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK){

                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    while ((line = br.readLine()) != null) {
                        data.append(line);
                    }
                    br.close();
                }
                else {
                    // Any status other than 200 becomes an error text with the code, and the body
                    // is not read.
                    data = new StringBuilder("Error : \n" + responseCode);
                }

            } catch (Exception e) {
                // Exceptions become text too, so onPostExecute always gets a string to check.
                data = new StringBuilder("Error : \n" + e.toString());
            }

            return data.toString();
        }

        /**
         * Checks are substring matches in a fixed order, so a body containing "Invalid
         * credentials" wins over "nodata", and anything containing "Error" is shown raw.
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Dismissed before any branch, so the dialog closes whatever the outcome.
            dialog.dismiss();

            if(response.contains("Invalid credentials")) {
                showAlert("Invalid username or password");

            }
            else if(response.contains("nodata")) {
                showAlert("No Data Found");

            }
            else if(response.contains("Error")) {
                showAlert(response);

            } else {

                // Stored before parsing, so a body that later fails to parse as JSON can still
                // enable export.
                sResponse = response;

                try {

                    // A body that is not a JSON array throws here; the exception is printed and
                    // the chart keeps its previous data.
                    JSONArray jsonArray = new JSONArray(response);

                    // Only the three known modes reach a graph builder.
                    switch (mode) {

                        case "temp":
                            setTempGraph(jsonArray);
                            break;

                        case "tank":
                            setTankGraph(jsonArray);
                            break;

                        case "fuel":
                            setFuelGraph(jsonArray);
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Geocodes one trip or delivery row in the background and writes it back into the shared list
     * with its address flag set, so the adapter stops showing "loading...".
     */
    private class GetAddress extends AsyncTask<Void, Void, String> {

        /**
         * The adapter is captured when the task is made; setTankGraph passes the current one.
         */
        TripAdapter adapter;
        int index;
        /**
         * Decides which fields hold coordinates: trips use fields 4 to 7, deliveries fields 1 and
         * 2.
         */
        int kind; // 0 for trips, 1 for deliveries
        List<String> list;

        /**
         * The list is the same object as the activity's trips or deliveries, so the write in
         * onPostExecute changes what the adapter shows.
         */
        GetAddress(TripAdapter adapter, int position, List<String> list, int kind) {
            this.adapter = adapter;
            this.index = position;
            this.list = list;
            this.kind = kind;
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Reads the row at run time; if the list was rebuilt in the meantime, the index refers
            // to the new row.
            String item = list.get(index);
            String[] arr = item.split("\\|!\\|");

            // Each address goes into both its lat and lng slots so the row keeps nine fields; the
            // adapter only reads fields 4 and 6.
            if(kind == 0) {

                double startLat = Double.parseDouble(arr[4]);
                double startLng = Double.parseDouble(arr[5]);

                double endLat = Double.parseDouble(arr[6]);
                double endLng = Double.parseDouble(arr[7]);

                // The geocoder call blocks, which is why it runs here off the main thread.
                String startAddress = getAddressFromGeoCoder(startLat, startLng);
                String endAddress = getAddressFromGeoCoder(endLat, endLng);

                // return updated trip card information
                return (arr[0] + "|!|" + arr[1] + "|!|" + arr[2] + "|!|" + arr[3] + "|!|" + startAddress + "|!|" + startAddress + "|!|" + endAddress + "|!|" + endAddress + "|!|1");

            } else {

                // The address fills both coordinate slots of the delivery row, and the final field
                // becomes 1.
                double lat = Double.parseDouble(arr[1]);
                double lng = Double.parseDouble(arr[2]);
                String address = getAddressFromGeoCoder(lat, lng);

                // return updated delivery card information
                return (arr[0] + "|!|" + address + "|!|" + address + "|!|1");
            }

        }

        /**
         * Writes the rebuilt row back and refreshes the list; nothing is written if the list has
         * no adapter yet.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(tripList.getAdapter() != null) {

                // update the addresses in the list
                list.set(index, s);

                // list is the same object as the field, so these assignments change nothing beyond
                // what list.set already did, and refill then gets the updated lists.
                if(kind == 0) {
                    trips = list;

                } else {
                    deliveries = list;
                }

                // refill to adapter
                adapter.refill(trips, deliveries);
                // refill already notifies, so this triggers a second refresh.
                adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Returns the first result's address lines joined with newlines, or "Location not found" if
     * the lookup fails or returns nothing.
     */
    private String getAddressFromGeoCoder(double lat, double lng) {

        // The default remains when the call throws, returns null, or returns an empty list (get(0)
        // throws and is caught).
        String address = "Location not found";
        Geocoder geocoder = new Geocoder(TempGraph.this, Locale.getDefault());

        try {

            // A blocking call; both GetAddress and ExcelExport call it from background threads.
            List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);

            if(null != listAddresses) {

                Address objAddress = listAddresses.get(0);
                StringBuilder sb = new StringBuilder();

                // Every line gets a trailing newline, including the last, so the text ends with a
                // line break.
                for(int j = 0; j <= objAddress.getMaxAddressLineIndex(); j++) {
                    sb.append(objAddress.getAddressLine(j)).append("\n");
                }

                address = sb.toString();
            }

        } catch (Exception e) {
            // falls back to "Location not found"
        }

        return address;
    }

    /**
     * Samples the stored temperature response down to one reading per chosen interval, applies the
     * calibration offset, and writes date, time, value and address rows to an .xls file in the
     * app's external files folder.
     */
    private class ExcelExport extends AsyncTask<Void, Void, String> {

        /**
         * Not cancellable, so the screen stays blocked until the export finishes and onPostExecute
         * dismisses it.
         */
        ProgressDialog progressDialog;
        Date dFileDate;
        int mins;
        /**
         * These fields hide the activity's sdf1 to sdf3 inside this class; sdf7 below still refers
         * to the activity's format.
         */
        SimpleDateFormat sdf1, sdf2, sdf3;

        /**
         * The date only names the file; the data comes from sResponse, whatever window it was
         * loaded for.
         */
        public ExcelExport(Date dFileDate, int mins){
            this.dFileDate = dFileDate;
            this.mins = mins;

            // Gives file names such as Name_dd_MM_yy.xls.
            sdf1 = new SimpleDateFormat("dd_MM_yy", Locale.ENGLISH);
            sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf3 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before the background work starts.
            progressDialog = new ProgressDialog(TempGraph.this);
            progressDialog.setMessage("Loading. . .");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns "success" when a file is written, an exception message when something throws, or
         * an empty string when no rows were kept.
         */
        @Override
        protected String doInBackground(Void... voids) {

            try {

                // Parsed again from the raw response, so the export does not apply the graph's
                // skipping of sudden rises.
                JSONArray tempResponse = new JSONArray(sResponse);

                // Only tells whether the first reading has been taken; it is never incremented
                // again.
                int index = 0;
                List<String> data = new ArrayList<>();

                // The time of the last row written, which sets the start of the next interval.
                Date lastCapturedDate = null;

                // The readings are assumed to be in time order, since each is compared only with
                // the last kept one.
                for (int j = 0; j < tempResponse.length(); j++) {

                    JSONObject obj = tempResponse.getJSONObject(j);

                    String datetime = obj.getString("datetime");
                    String temp = obj.getString("temp");
                    String lat = obj.getString("lat");
                    String lng = obj.getString("lng");

                    // A timestamp that does not parse ends the export with that exception's
                    // message.
                    Date dateTime = sdf2.parse(datetime);

                    double dTemp = Double.parseDouble(temp);

                    // apply the saved calibration offset
                    String key = imei + "_cal";

                    // Same offset rule as the chart: the device id plus "_cal", stored as text and
                    // added to each reading.
                    if (pref.contains(key)) {
                        String cal = pref.getString(key, "");
                        double cal1 = Float.parseFloat(cal);
                        dTemp = dTemp + cal1;
                    }

                    // The first reading is always kept and starts the first interval.
                    if (index == 0) {
                        String tempStr = datetime + "!" + dTemp + "!" + lat + "!" + lng;
                        data.add(tempStr);
                        index++;
                        lastCapturedDate = dateTime;

                    } else {

                        // Example with mins = 15 and readings at 10:00, 10:05, 10:16, 10:20 and
                        // 10:31: 10:00, 10:16 and 10:31 are kept.
                        if (lastCapturedDate != null) {

                            Calendar nowTime = Calendar.getInstance();
                            nowTime.setTime(dateTime);
                            long now = nowTime.getTimeInMillis();

                            Calendar lastTime = Calendar.getInstance();
                            lastTime.setTime(lastCapturedDate);
                            long last = lastTime.getTimeInMillis();

                            long diff = now - last;
                            // Truncates to whole minutes, so a gap of 14 minutes 59 seconds counts
                            // as 14 and does not meet a 15-minute interval.
                            long mm = TimeUnit.MILLISECONDS.toMinutes(diff);

                            // keep one reading per selected interval
                            if (mm >= mins) {
                                // Fields are joined with "!" and split again when the sheet is
                                // written.
                                String tempStr = datetime + "!" + dTemp + "!" + lat + "!" + lng;
                                data.add(tempStr);
                                lastCapturedDate = dateTime;
                            }
                        }

                    }

                } // end of forloop

                // file name to save
                String fileName = name.replaceAll(" ", "") + "_" + sdf1.format(dFileDate) + ".xls";

                // get file path via getExternalFilesDir() method
                File dir = new File(getExternalFilesDir("Files"), "");

                // The folder is created on first use and passed to the media scanner.
                if (!dir.exists()) {
                    dir.mkdirs();
                    MediaScannerConnection.scanFile(TempGraph.this, new String[]{dir.toString()}, null, null);
                }

                // The same name is rebuilt in onPostExecute to open the file, so the two name
                // rules must stay the same.
                File file = new File(dir, fileName);

                WorkbookSettings settings = new WorkbookSettings();
                settings.setLocale(new Locale("en", "EN"));

                // With no kept rows, no workbook is created and the method returns an empty
                // string.
                if (data.size() > 0) {

                    // Creates or replaces the file for this device and date.
                    WritableWorkbook workbook = Workbook.createWorkbook(file, settings);
                    WritableSheet sheet = workbook.createSheet("QR_LIST", 0);

                    try {

                        // Row 0 holds the headers, so data row j goes to sheet row j + 1 with
                        // serial number j + 1.
                        sheet.addCell(new Label(0, 0, "S.No"));
                        sheet.addCell(new Label(1, 0, "Date"));
                        sheet.addCell(new Label(2, 0, "Time"));
                        sheet.addCell(new Label(3, 0, "Temperature"));
                        sheet.addCell(new Label(4, 0, "Address"));

                        for (int j = 0; j < data.size(); j++) {

                            String tempStr = data.get(j);
                            // Field order: timestamp, calibrated value, lat, lng.
                            String[] arr = tempStr.split("!");

                            Date dDateTime = sdf2.parse(arr[0]);
                            String date = sdf3.format(dDateTime);
                            // Uses the activity's sdf7, giving 12-hour times with seconds.
                            String time = sdf7.format(dDateTime);

                            double lat = Double.parseDouble(arr[2]);
                            double lng = Double.parseDouble(arr[3]);

                            sheet.addCell(new Label(0, j + 1, String.valueOf(j + 1)));
                            sheet.addCell(new Label(1, j + 1, date));
                            sheet.addCell(new Label(2, j + 1, time));
                            sheet.addCell(new Label(3, j + 1, arr[1]));
                            // Geocodes every row one after another on this thread, so long exports
                            // wait on one lookup per row.
                            sheet.addCell(new Label(4, j + 1, getAddressFromGeoCoder(lat, lng)));
                        }

                    } catch (WriteException e) {
                        e.printStackTrace();
                        Log.v("QR_LOG", e.getLocalizedMessage());
                    }

                    // The cells are written only here; if a cell write fails, the rows added
                    // before it are still saved.
                    workbook.write();

                    try {
                        workbook.close();

                    } catch (WriteException e) {
                        e.printStackTrace();
                    }

                    // Lets the media scanner index the new file.
                    MediaScannerConnection.scanFile(TempGraph.this, new String[]{file.toString()}, null, null);
                    return "success";
                }

            } catch (Exception e) {
                Log.v("SECURE_WEB", "e: " + e.toString());
                // The message is shown in an alert by onPostExecute.
                return e.getLocalizedMessage();
            }

            return "";
        }

        /**
         * Dismisses the progress dialog, then offers to open the file on "success"; any other
         * result, including an empty one, goes to an alert.
         */
        @Override
        protected void onPostExecute(String success) {
            super.onPostExecute(success);

            progressDialog.dismiss();

            if(success.equals("success")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TempGraph.this);
                builder.setMessage("File exported successfully");
                builder.setNegativeButton("Dismiss", null);
                // Rebuilds the path from the same name and date, since the background task does
                // not return the File.
                builder.setPositiveButton("Open File", (dialog, which) -> {

                    String fileName = name.replaceAll(" ", "") + "_" + sdf1.format(dFileDate) + ".xls";
                    File dir        = new File(getExternalFilesDir("Files"), "");
                    File file       = new File(dir, fileName);

                    if(file.exists()) {

                        // Shares the file through the app's FileProvider authority, the package
                        // name plus ".fileprovider", instead of a file path.
                        Uri uri = FileProvider.getUriForFile(TempGraph.this, getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        Log.v("SECURE_WEB", "uri: " + uri);

                        intent.setData(uri);
                        // Grants the viewing app read access to this one URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);

                    } else
                        Toast.makeText(TempGraph.this, "File not exists", Toast.LENGTH_SHORT).show();

                }).show();

            } else {
                // Shows the exception message, or an empty message when nothing was exported.
                showAlert(success);

            }

        }
    }

}
