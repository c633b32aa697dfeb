/*
 * Shows a daily report for one tracked device: a list of history records is turned into a speed
 * chart, start and end times, distance, top speed, over-speed count, idle time and, if enabled, a
 * temperature chart. Records arrive as a JSON array either from an HTTP history request, whose
 * reply reaches processFinish, or from the stored_history preference when opened with from_map.
 * The last accepted reply stays in stored_response, so a new over-speed limit can redraw without
 * refetching and playback can pass it on. Per-device settings in pref use keys made of imei plus
 * _OSA, _temp or _cal.
 */
package com.dalteria.securetrackweb;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HttpHelper so HttpTask replies for this screen are delivered to processFinish.
 */
public class DailyReport extends AppCompatActivity implements HttpHelper{
    public static final String TAG = "SECURE_WEB";

    GeneralHelper genHelp = new GeneralHelper(this);

    /**
     * Format of the server datetime fields and of the s_d/e_d request parameters.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Hour:minute format used for chart axis labels and to parse the time picker result.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    /**
     * Display format of the start and end time views; query_data and the picker parse those views
     * back with it, so any text written there must match it.
     */
    SimpleDateFormat sdf4 = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa", Locale.ENGLISH);
    /**
     * Date half of a picked value; together with sdf6 it rebuilds the sdf4 pattern.
     */
    SimpleDateFormat sdf5 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    SimpleDateFormat sdf6 = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);


    /**
     * Identifies the device in requests and forms the prefix of every per-device preference key.
     */
    String imei;
    String name;
    /**
     * Last history JSON accepted from the server or read from stored_history; null until one is
     * loaded.
     */
    String stored_response;
    String lastData;
    /**
     * Current history request, kept so a second query is not started while one runs and so
     * onDestroy can cancel it.
     */
    HttpTask dataTask;

    ProgressBar progressBar;
    LineChart lineChart,tempChart;
    TextView tvDistance,tvStartTime,tvEndTime,tvTopSpeed,tvSpeedLimit,tvSpeedCount,tvIdleTime;
    RelativeLayout rlPlayBack,rlLive,rlOSA;
    LinearLayout llStart,llEnd;
    ImageButton imgPlayBack,imgLive;
    CardView cardTemp;

    SharedPreferences account,pref,sPref;

    /**
     * Parallel lists: speeds[k] was recorded at times[k], and the chart uses k as the x value, so
     * both must stay the same length.
     */
    List<Integer> speeds = new ArrayList<>();
    List<String> times = new ArrayList<>();
    /**
     * Parallel lists for the temperature chart, filled the same way as speeds and times but
     * without any filtering.
     */
    List<Double> temps = new ArrayList<>();
    List<String> sTimes = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Phones are locked to portrait; tablets may rotate.
        if(!ViewUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        account = getSharedPreferences("account", MODE_PRIVATE);
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        progressBar = findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.INVISIBLE);

        lineChart = findViewById(R.id.speedChart);
        tvDistance = findViewById(R.id.textView60);
        tvStartTime = findViewById(R.id.textView63);
        tvEndTime = findViewById(R.id.textView64);
        tvTopSpeed = findViewById(R.id.textView67);
        tvSpeedLimit = findViewById(R.id.textView69);
        tvSpeedCount = findViewById(R.id.textView72);
        tvIdleTime = findViewById(R.id.textView74);

        rlPlayBack = findViewById(R.id.rlPlayBack);
        imgPlayBack = findViewById(R.id.imageButton5);
        rlLive = findViewById(R.id.rlLive);
        llStart = findViewById(R.id.ll_start);
        llEnd = findViewById(R.id.ll_end);
        imgLive = findViewById(R.id.imageButton6);
        rlOSA = findViewById(R.id.rlOSA);

        cardTemp = findViewById(R.id.cardTemp);
        tempChart = findViewById(R.id.tempChart);

        Intent intent = getIntent();

        // Launched with name and imei extras: today's history is requested from the server.
        if(intent.hasExtra("name") && intent.hasExtra("imei")){
            imei = intent.getStringExtra("imei");
            name = intent.getStringExtra("name");
            lastData = intent.getStringExtra("lastData");
            setTitle(name);
            getTodayData();
        }else if(intent.hasExtra("from_map")){
            // from_map packs the device as "imei!name", the same form open_live_track and
            // open_playback send, so the split yields imei then name.
            String[] det = intent.getStringExtra("from_map").split("!");
            imei = det[0];
            name = det[1];

            setTitle(name);

            // No request is made here; the history saved under stored_history is parsed directly,
            // and lastData stays null on this path.
            stored_response = pref.getString("stored_history","");
            progressBar.setVisibility(View.VISIBLE);
            parseTodayData(stored_response,progressBar);
        }

        rlPlayBack.setOnClickListener(view -> open_playback());
        imgPlayBack.setOnClickListener(view -> open_playback());

        rlLive.setOnClickListener(view -> open_live_track());
        imgLive.setOnClickListener(view -> open_live_track());

        rlOSA.setOnClickListener(view -> setSpeedLimit());

        llStart.setOnClickListener(view -> {
            // Before any data is loaded the view shows "--", which sdf4 cannot parse, so the
            // picker is not opened.
            if(!tvStartTime.getText().toString().equals("--")){
                show_date_time_picker(tvStartTime);
            }
        });

        llEnd.setOnClickListener(view -> {
            if(!tvEndTime.getText().toString().equals("--")){
                show_date_time_picker(tvEndTime);
            }
        });


        // Fixed offsets leave room around the plot for axis labels; the right axis is hidden so
        // only the left scale shows.
        lineChart.setViewPortOffsets(75, 50, 75, 50);
        lineChart.getAxisRight().setEnabled(false);

        tempChart.setViewPortOffsets(75, 50, 75, 50);
        tempChart.getAxisRight().setEnabled(false);

    }

    /**
     * Opens a date picker, then a time picker, both starting at the time shown in tv, and writes
     * the combined result back into tv before querying that range.
     */
    private void show_date_time_picker(TextView tv){
        try{
            String date = tv.getText().toString();
            // Throws if the text does not match sdf4; the catch below only logs, so no dialog
            // appears.
            Date cur_date = sdf4.parse(date);

            Calendar mcurrentDate = Calendar.getInstance();
            mcurrentDate.setTime(cur_date);

            DatePickerDialog mDatePicker = new DatePickerDialog(this, R.style.AppTheme_Dialog_Date, (datepicker, selectedyear, selectedmonth, selectedday) -> {
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, selectedyear);
                myCalendar.set(Calendar.MONTH, selectedmonth);
                myCalendar.set(Calendar.DAY_OF_MONTH, selectedday);
                String myFormat = sdf5.format(myCalendar.getTime());

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(this,R.style.AppTheme_Dialog_Date, (timepicker, selectedhour, selectedmin) -> {
                    try{
                        // Picker values are joined without padding, e.g. 14 and 5 give "14:5",
                        // which sdf2 still parses; sdf6 then formats it as "02:05:00 PM".
                        String selected_time = String.valueOf(selectedhour)+":"+String.valueOf(selectedmin);
                        Date time = sdf2.parse(selected_time);
                        // Date from sdf5 plus time from sdf6, e.g. "03 Mar 2021 02:05:00 PM",
                        // matches sdf4 so query_data can parse it.
                        String date_time = myFormat + " " + sdf6.format(time);
                        tv.setText(date_time);

                        query_data();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                        , mcurrentDate.get(Calendar.HOUR_OF_DAY)
                        , mcurrentDate.get(Calendar.MINUTE)
                        , false);//12 hour time

                mTimePicker.show();
            }

                    , mcurrentDate.get(Calendar.YEAR)
                    , mcurrentDate.get(Calendar.MONTH)
                    , mcurrentDate.get(Calendar.DAY_OF_MONTH));

            mDatePicker.show();

        }catch (Exception e){
            Log.v(TAG,e.getLocalizedMessage());
        }
    }

    /**
     * Requests history between the times shown in the start and end views.
     */
    private void query_data(){
        try{
            Date start = sdf4.parse(tvStartTime.getText().toString());
            Date end = sdf4.parse(tvEndTime.getText().toString());

            // A tap while a request is running is ignored, so two replies never race to redraw the
            // charts.
            if(dataTask == null || dataTask.getStatus() != AsyncTask.Status.RUNNING){
                progressBar.setVisibility(View.VISIBLE);
                dataTask = new HttpTask(this, "https://tracking-service.example/app_play.php",getParams(start, end),null);
                dataTask.execute();
            }

        }catch (Exception e){
            Log.v(TAG,e.getLocalizedMessage());
        }

    }

    /**
     * Builds the history request body; with a null start the range is the whole current day, e.g.
     * "2021-03-03 00:00:00" to "2021-03-03 23:59:59", and end is not read. With a non-null start,
     * end must also be non-null.
     */
    public HashMap<String, String> getParams(Date start,Date end){
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        HashMap<String, String> params = new HashMap<>();
        params.put("req_type", "history");
        // Credentials come from the account preferences; empty strings are sent if they are
        // missing.
        params.put("u_name", account.getString("username",""));
        params.put("pass", account.getString("password",""));

        if(start == null){
            params.put("s_d", sdf3.format(currentTime)+" 00:00:00");
            params.put("e_d",sdf3.format(currentTime)+" 23:59:59");
        }else{
            params.put("s_d", sdf1.format(start));
            params.put("e_d", sdf1.format(end));
        }

        params.put("imei", imei);

        return params;
    }

    /**
     * Lets the user pick the over-speed limit for this device, stores it under imei_OSA, and
     * redraws the report with the new limit.
     */
    private void setSpeedLimit(){
        AlertDialog mDialog = genHelp.customDialog("Select Over Speed Value",R.layout.speed_slider,false,"Save","Cancel",true);
        // The dialog is shown before its views are looked up, since its layout is only inflated
        // once it is shown.
        mDialog.show();

        SeekBar speed_filter = mDialog.findViewById(R.id.speed_filter);
        TextView tvSpeed = mDialog.findViewById(R.id.textView29);

        Button btnPlus = mDialog.findViewById(R.id.button8);
        Button btnMinus = mDialog.findViewById(R.id.button7);

        btnPlus.setOnClickListener(v->{
            // Steps of 1 km/h; SeekBar keeps the value within 0 to the max set below.
            speed_filter.setProgress(speed_filter.getProgress()+1);
        });

        btnMinus.setOnClickListener(v->{
            speed_filter.setProgress(speed_filter.getProgress()-1);
        });

        speed_filter.setMax(200);

        String speed_key = imei+"_OSA";

        // The saved value is stored as a string and parsed back to set the slider.
        if(pref.contains(speed_key)){
            int speed = Integer.parseInt(pref.getString(speed_key,""));
            speed_filter.setProgress(speed);
            tvSpeed.setText(pref.getString(speed_key,"")+" km/h");
        }


        speed_filter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Enforces a minimum of 50 km/h: any lower value is pushed back to 50, which calls
                // this listener again with 50 and updates the label.
                if(i<50){
                    speed_filter.setProgress(50);
                }
                tvSpeed.setText(String.valueOf(speed_filter.getProgress())+" km/h");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The positive button is replaced with a handler that saves, so it only works after
        // show().
        Button btnOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOk.setOnClickListener(v->{
            genHelp.addPref(speed_key,String.valueOf(speed_filter.getProgress()),pref,false);

            Toast.makeText(this,"Setting saved",Toast.LENGTH_SHORT).show();
            mDialog.dismiss();

            // Re-parsing the last history applies the new limit to the limit line and over-speed
            // count without a new request.
            if(stored_response != null && !stored_response.equals("")){
                progressBar.setVisibility(View.VISIBLE);
                parseTodayData(stored_response,progressBar);
            }

        });
    }

    /**
     * Opens MapView for live tracking, passing "imei!name" and the lastData extra received at
     * launch.
     */
    private void open_live_track(){
        Log.v(TAG,"lastData: "+ lastData);
        Intent it = new Intent(DailyReport.this,MapView.class);
        it.putExtra("imei",imei+"!"+name);
        it.putExtra("lastData",lastData);
        startActivity(it);
    }

    /**
     * Playback needs history, so nothing happens until stored_response is set; the JSON is handed
     * over through the stored_history preference, which the from_map path of onCreate reads.
     */
    private void open_playback(){
        if(stored_response != null){
            Intent it = new Intent(DailyReport.this,MapView.class);
            it.putExtra("play_back",imei+"!"+name);
            genHelp.addPref("stored_history", stored_response, pref, false);
            startActivity(it);
        }
    }


    /**
     * Starts the default request for today's full day; unlike query_data it does not check for a
     * running task.
     */
    private void getTodayData(){

        progressBar.setVisibility(View.VISIBLE);
        dataTask = new HttpTask(this,"https://tracking-service.example/app_play.php",getParams(null,null),null);
        dataTask.execute();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a still-running request so its reply is not handled after the activity is gone.
        if(dataTask != null){
            if(dataTask.getStatus() == AsyncTask.Status.RUNNING){
                dataTask.cancel(true);
            }
        }
    }

    @Override
    public void processFinish(String output, String url,HashMap<String, String> params) {
        if(params.get("req_type").equals("history")){
            // Replies reporting bad credentials, no data or an error are shown to the user as-is
            // instead of being parsed.
            if(!output.contains("Invalid credentials") && !output.equals("nodata") && !output.startsWith("Error")){
                parseTodayData(output,progressBar);
                // Saved only for replies that passed the checks above, for later redraws and
                // playback.
                stored_response = output;

                try{
                    String temp_key = imei+"_temp";

                    // imei_temp set to YES draws the temperature chart and NO hides its card; if
                    // the key is absent the card is left as laid out.
                    if(pref.contains(temp_key)){
                        if(pref.getString(temp_key,"").equals("YES")){
                            setTempGraph(new JSONArray(output));
                        }else if(pref.getString(temp_key,"").equals("NO")){
                            cardTemp.setVisibility(View.GONE);
                        }
                    }

                }catch (Exception e){
                    Log.v(TAG,e.getLocalizedMessage());
                }

            }else{
                genHelp.showAlert(null,output);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds every report view from a JSON array of records; an empty array leaves all views
     * unchanged.
     */
    private void parseTodayData(String data,ProgressBar progressBar){
        try{
            JSONArray res = new JSONArray(data);
            // Cleared first so a re-parse after a limit change does not append to the previous
            // day's points.
            speeds.clear();
            times.clear();

            if(res.length()>0){
                for(int i=0;i<res.length();i++){
                    JSONObject jObj = res.getJSONObject(i);
                    String speed = jObj.getString("speed");
                    String stime = jObj.getString("datetime");

                    int speed_int = Integer.parseInt(speed);

                    // Points below 20 km/h are left out of the chart, so the x axis counts moving
                    // samples rather than clock time; other totals still use every record.
                    if(speed_int >= 20){
                        speeds.add(speed_int);
                        times.add(stime);
                    }
                }

                setSpeedChart(speeds,times,progressBar);
                setStartEndTime(res);
                setTotalDistance(res);
                setIdleTime(res);
            }
        }catch (Exception e){
            // Any parse failure, such as a non-array reply or a missing field, is shown in an
            // alert and the spinner is hidden.
            genHelp.showAlert(null,e.getMessage());
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sums idle time from the records' idle_time counters, treated as minutes. A counter falling
     * between neighbours ends an idle stretch, whose peak is added. For values 5,10,0,3,8: the
     * drop 10→0 adds 10, the last value 8 ≥ lastitem 8 adds 8, the first value 5 is subtracted,
     * giving 13, shown as "00:13 Hrs".
     */
    private void setIdleTime(JSONArray res){
        try{
            int st_idle,end_idle;
            int total=0,lastitem=0;

            // Stops one short of the end so each record can be compared with the next.
            for(int i=0;i<res.length()-1;i++){
                JSONObject jObj = res.getJSONObject(i);
                st_idle = Integer.parseInt(jObj.getString("idle_time"));
                end_idle = Integer.parseInt(res.getJSONObject(i+1).getString("idle_time"));
                lastitem = end_idle;

                if(st_idle > end_idle){
                    total+=st_idle;
                }
            }

            // The final record has no successor, so its counter is added if it is positive and not
            // below the value lastitem held from the loop.
            int x = Integer.parseInt(res.getJSONObject(res.length()-1).getString("idle_time"));

            if(x > 0 && x >= lastitem){
                total+=x;
            }

            // The counter may already be running when the range begins, so its starting value is
            // removed. With a single record the loop is skipped and the result is 0 or the value
            // minus itself.
            int first_idle = Integer.parseInt(res.getJSONObject(0).getString("idle_time"));
            total-=first_idle;

            int hrs = total / 60;
            int min = total % 60;

            tvIdleTime.setText(String.format(Locale.ENGLISH,"%02d",hrs)+":"+String.format(Locale.ENGLISH,"%02d",min)+" Hrs");

        }catch (Exception e){
            Log.v(TAG,e.toString());
        }
    }

    /**
     * Computes distance, top speed and over-speed count from all records, using the device's limit
     * or 100 km/h if none is saved.
     */
    private void setTotalDistance(JSONArray res) {

        try{
            String speed_key = imei+"_OSA";
            String osa = pref.getString(speed_key,"100");

            tvSpeedLimit.setText(osa+" KM/H");

            int osa_int = Integer.parseInt(osa);

            if(res.length() > 0){
                double distance = 0;
                double lat,lng,lat2,lng2;
                // Jumps of 5 km or more between consecutive points are not added to the distance.
                double maxdis = 5;
                float dis;
                // Unlike the speeds field, this local list keeps every record's speed, including
                // those below 20 km/h.
                List<Integer> speeds = new ArrayList<>();


                if(res.length()>1){
                    for(int i=0;i<res.length()-1;i++){
                        JSONObject jObj = res.getJSONObject(i);

                        lat = Double.parseDouble(jObj.getString("lat"));
                        lng = Double.parseDouble(jObj.getString("lng"));
                        speeds.add(Integer.parseInt(jObj.getString("speed")));

                        JSONObject nextItem = res.getJSONObject(i+1);
                        lat2 = Double.parseDouble(nextItem.getString("lat"));
                        lng2 = Double.parseDouble(nextItem.getString("lng"));

                        Location locationA = new Location("A");
                        Location locationB = new Location("B");

                        locationA.setLatitude(lat);
                        locationA.setLongitude(lng);

                        locationB.setLatitude(lat2);
                        locationB.setLongitude(lng2);

                        // Location.distanceTo returns metres, hence the comparison with
                        // maxdis*1000.
                        dis = locationA.distanceTo(locationB);

                        if(dis < maxdis*1000){
                            distance+=dis;
                        }

                    }
                }
                JSONObject lastItem = res.getJSONObject(res.length()-1);

                //adding last speed too
                speeds.add(Integer.parseInt(lastItem.getString("speed")));

                // Distance is shown in km with at most one decimal, e.g. 12345.6 m gives "12.3
                // KM".
                DecimalFormat df = new DecimalFormat("#.#");

                double txt_dis = distance/1000;
                tvDistance.setText(df.format(txt_dis)+" KM");

                int max_speed = Collections.max(speeds);
                tvTopSpeed.setText(String.valueOf(max_speed)+" KM/H");

                int speed_count=0;

                for (Integer speed : speeds) {
                    // A sample counts as over speed when it is equal to or above the limit, e.g.
                    // with limit 100 the speeds 90,100,120 count 2.
                    if (speed >= osa_int) {
                        speed_count += 1;
                    }
                }

                tvSpeedCount.setText(String.valueOf(speed_count));

            }else{
                tvDistance.setText("0 KM");
                tvTopSpeed.setText("0 KM/H");
            }
        }catch (Exception e){
            Log.v(TAG,e.getMessage());
        }

    }

    /**
     * Shows the first and last record times in sdf4 format; with a single record both views show
     * the same time.
     */
    private void setStartEndTime(JSONArray res){
        try{
            if(res.length() == 1){
                JSONObject jObj = res.getJSONObject(0);
                String sdt = jObj.getString("datetime");
                Date date = sdf1.parse(sdt);
                String txt = sdf4.format(date);
                tvStartTime.setText(txt);
                tvEndTime.setText(txt);
            }else if(res.length()>1){
                JSONObject jObj = res.getJSONObject(0);
                String sdt = jObj.getString("datetime");
                Date date = sdf1.parse(sdt);
                String txt = sdf4.format(date);

                JSONObject lastItem = res.getJSONObject(res.length()-1);
                sdt = lastItem.getString("datetime");
                date = sdf1.parse(sdt);
                String txt2 = sdf4.format(date);

                tvStartTime.setText(txt);
                tvEndTime.setText(txt2);
            }
        }catch (Exception e){
            Log.v(TAG,e.getMessage());
        }
    }

    /**
     * Draws the filtered speeds against their index and always hides the spinner when done, even
     * when there is nothing to plot.
     */
    private void setSpeedChart(List<Integer> spd,List<String> time, ProgressBar progressBar){
        if(spd.size() > 0){
            lineChart.clear();

            ArrayList<Entry> entries = new ArrayList<>();

            for (int k = 0; k < spd.size(); k++) {

                float y = Float.parseFloat(String.valueOf(spd.get(k)));
                entries.add(new Entry(k, y));

            }

            lineChart.getDescription().setText("");
            lineChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawLabels(false);

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Maps an x index back to its timestamp in time and shows it as HH:mm; an index
            // outside the list or an unparsable time gives an empty label.
            xAxis.setValueFormatter((value, axis) -> {
                int x = (int) value;
                try{
                    String stime = time.get(x);
                    Date data = sdf1.parse(stime);
                    return sdf2.format(data);
                }catch (Exception e){
                    return "";
                }

            });

            MyMarkerView mv = new MyMarkerView(DailyReport.this, R.layout.custom_marker_layout, time, false);
            mv.setChartView(lineChart); // For bounds control
            lineChart.setMarker(mv); // Set the marker to the chart

            Legend legend = lineChart.getLegend();
            legend.setEnabled(false);

            //limit lines for over speed
            YAxis leftAxis = lineChart.getAxisLeft();
            // Old limit lines are removed so a redraw after a limit change shows only the current
            // limit.
            leftAxis.removeAllLimitLines();

            String speed_key = imei+"_OSA";

            // Limit line at the device's saved over-speed value, or 100 km/h by default, matching
            // the value used for the over-speed count.
            float osa = Float.parseFloat(pref.getString(speed_key,"100"));

            LimitLine ll1 = new LimitLine(osa);
            ll1.setLineColor(Color.parseColor("#FF0000"));
            ll1.setLineWidth(1f);
            ll1.enableDashedLine(25, 10, 10);
            leftAxis.addLimitLine(ll1);

            // create a dataset and give it a type
            LineDataSet dataSet = new LineDataSet(entries, "SPEED");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.parseColor("#95009688"));
            dataSet.setLineWidth(1f);
            dataSet.setDrawCircles(false);
            dataSet.setCircleColor(Color.parseColor("#95009688"));
            dataSet.setDrawFilled(true);
            dataSet.setFillAlpha(75);
            dataSet.setFillColor(Color.parseColor("#75009688"));
            dataSet.setHighLightColor(Color.parseColor("#00000000"));
            dataSet.setDrawValues(false);

            // create a data object with the data sets
            LineData data = new LineData(dataSet);

            // set data
            lineChart.setData(data);
            // Redraws from scratch with a two-second animation on both axes.
            lineChart.animateXY(2000, 2000);
            lineChart.invalidate();

        }else{
            lineChart.clear();
        }

        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Collects each record's temperature and time, adds the device's calibration offset if one is
     * saved, and draws the temperature chart.
     */
    private void setTempGraph(JSONArray json){
        try{
            double temp;
            temps.clear();
            sTimes.clear();
            if(json.length() > 0){
                for(int i=0;i<json.length();i++){
                    JSONObject jObj = json.getJSONObject(i);
                    temp = Double.parseDouble(jObj.getString("temp"));

                    String time = jObj.getString("datetime");
                    sTimes.add(time);

                    String cal_key = imei+"_cal";

                    if(pref.contains(cal_key)){
                        // The offset is added to the reading, e.g. 24.5 with a saved "-1.5" gives
                        // 23.0; a failure to parse any record aborts the whole chart and is only
                        // logged.
                        double caled = temp + Float.parseFloat(pref.getString(cal_key,""));
                        temps.add(caled);
                    }else{
                        temps.add(temp);
                    }
                }

                setTempChart(temps,sTimes);
            }
        }catch (Exception e){
            Log.v(TAG,e.toString());
        }

    }

    /**
     * Same chart setup as setSpeedChart but for temperature, with the marker created in
     * temperature mode; x values are record indexes and labels come from time.
     */
    private void setTempChart(List<Double> spd,List<String> time){
        if(spd.size() > 0){
            tempChart.clear();

            MyMarkerView mv = new MyMarkerView(DailyReport.this, R.layout.custom_marker_layout, time, true);
            mv.setChartView(tempChart); // For bounds control
            tempChart.setMarker(mv); // Set the marker to the chart

            Legend legend = tempChart.getLegend();
            legend.setEnabled(false);

            ArrayList<Entry> entries = new ArrayList<>();

            for (int k = 0; k < spd.size(); k++) {

                float y = Float.parseFloat(String.valueOf(spd.get(k)));
                entries.add(new Entry(k, y));

            }

            tempChart.getDescription().setText("");
            tempChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawLabels(false);

            XAxis xAxis = tempChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setValueFormatter((value, axis) -> {
                int x = (int) value;
                try{
                    String stime = time.get(x);
                    Date data = sdf1.parse(stime);
                    return sdf2.format(data);
                }catch (Exception e){
                    return "";
                }

            });

            // create a dataset and give it a type
            LineDataSet dataSet = new LineDataSet(entries, "TEMPERATURE");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.parseColor("#95D32F2F"));
            dataSet.setLineWidth(1f);
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setFillAlpha(75);
            dataSet.setFillColor(Color.parseColor("#75D32F2F"));
            dataSet.setHighLightColor(Color.parseColor("#00000000"));
            dataSet.setDrawValues(false);

            // create a data object with the data sets
            LineData data = new LineData(dataSet);

            // set data
            tempChart.setData(data);
            tempChart.animateXY(2000, 2000);
            tempChart.invalidate();

        }else{
            tempChart.clear();
        }

    }


}
