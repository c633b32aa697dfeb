/*
 * Backs a dashboard list or grid of vehicles, where each row is one "!"-separated string read by
 * index up to field 19. getView picks a grid or single-column layout from the default preferences,
 * and setColorAndOtherParams splits the string again to fill the views. The card color comes from
 * the movement flag, speed and an elapsed duration, and optional temperature, fuel, tank and
 * on/off readings are switched by per-IMEI flags in the "pref" file. isExpired decides whether an
 * expired-subscription overlay replaces the content. setTextViewColor and setDrawableEnd keep text
 * and icons readable on the chosen background, and taps launch other activities through
 * openActivityWithIntent.
 */
package com.dalteria.securetrackweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class CustomAdapter extends BaseAdapter {

    /**
     * The dashboard activity passed to the constructor; used for inflating, reading preferences
     * and drawables, and starting activities.
     */
    Context context;
    private List<String> idle_list;
    /**
     * Static, so every adapter instance shares it, and each constructor call overwrites it with
     * the inflater of the newest context.
     */
    private static LayoutInflater inflater = null;

    /**
     * sdf1 reads the date part of row fields (expiry and timestamp), sdf2 the time part with hours
     * 1 to 24 (kk), sdf3 formats expiry dates for display, and sdf4 parses the full date-time
     * payment stamp in isExpired.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private SimpleDateFormat sdf2 = new SimpleDateFormat("kk:mm:ss", Locale.ENGLISH);
    private SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf5 = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
    /**
     * pref holds per-IMEI feature flags and calibration values, sPref the settings-screen values,
     * and account the logged-in username read by isExpired and the demo polygon check.
     */
    private SharedPreferences pref, sPref, account;
    private List<String> expiryList;

    /**
     * All three preference handles are opened once here, so each getView call reads current values
     * without reopening them.
     */
    CustomAdapter(DashboardTabs mainActivity, ArrayList<String> idle_list, List<String> expiryList) {
        context = mainActivity;
        this.idle_list = idle_list;
        this.expiryList = expiryList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        sPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Stores the new lists by reference and calls notifyDataSetChanged, so the hosting view calls
     * getView again for each visible row.
     */
    void reFill(ArrayList<String> idle_list, List<String> expiryList) {
        this.idle_list = idle_list;
        this.expiryList = expiryList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return idle_list.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View vi;
        final String item;
        final String[] lastData;

        boolean singleColumn = sPref.getBoolean("pref_single_column", false);
        if (!singleColumn) {
            vi = inflater.inflate(R.layout.dashboard_grid_item, parent, false);
            // The mode string goes on to setTextViewColor, and the color given here is the card
            // background used for a row that reports recently.
            setColorAndOtherParams(position, vi, Color.parseColor("#088A29"), "double");
            item = idle_list.get(position);
            // Split only for the click extras; setColorAndOtherParams splits its own copy of the
            // same string.
            lastData = item.split("!");
            ImageView imageView = vi.findViewById(R.id.imageView4);
            // The lambda reads lastData only when tapped, so a row with fewer than five fields
            // fails on the tap rather than while drawing.
            imageView.setOnClickListener(view -> openActivityWithIntent(context, DailyReport.class, "imei|" + lastData[4], "name|" + lastData[0], "lastData|" + item));
        } else {
            vi = inflater.inflate(R.layout.d_item, parent, false);
            setColorAndOtherParams(position, vi, Color.parseColor("#4CAF50"), "single");
            item = idle_list.get(position);
            lastData = item.split("!");
            RelativeLayout relativeLayout = vi.findViewById(R.id.rl_report);
            relativeLayout.setOnClickListener(view -> openActivityWithIntent(context, DailyReport.class, "imei|" + lastData[4], "name|" + lastData[0], "lastData|" + item));
        }

        return vi;
    }

    /**
     * Fills one row's views from the string at position. Fields read: 0 name, 1 and 2 lat/lng, 3
     * color flag, 4 IMEI, 5 status Y/N, 6 speed, 7 timestamp, 8 address, 9 sensor value, 10 idle
     * minutes, 11 on/off serial, 12 RPM, 13 expiry, 16 RV, 17 TH, 18 diesel, 19 duration. The body
     * is one try, so a missing field or unparsable number stops filling at that point and views
     * already set keep their values.
     */
    private void setColorAndOtherParams(int position, View vi, int bgColor, String mode) {
        String name, imei, v_status, speed, lat, lng, dateTime, colorFlag, address, water_value, jcb_serial_ac, last_IGN_OFF, rpm, expiry_date;
        String TH, RV, dur, diesel;
        final String[] lastData;

        @SuppressLint({"SetTextI18n", "SimpleDateFormat", "DefaultLocale"}) final TextView tvWater, tvOnOff, tvRPM, tvName, tvImei, tvDate, tvStatus, tvAddress, tvExpireDate, eName, eMsg1, eDate;
        final CardView cardView;
        LinearLayout content, eCard;
        RelativeLayout onOff;
        final ImageView share;
        Button pay;

        try {
            cardView = vi.findViewById(R.id.card);
            tvName = vi.findViewById(R.id.tv_name);
            tvImei = vi.findViewById(R.id.tv_imei);
            tvDate = vi.findViewById(R.id.tv_time);
            tvStatus = vi.findViewById(R.id.tv_status);
            tvAddress = vi.findViewById(R.id.tv_address);
            share = vi.findViewById(R.id.shars_icon);
            tvOnOff = vi.findViewById(R.id.tv_on_off);
            tvRPM = vi.findViewById(R.id.tv_rpm);
            tvWater = vi.findViewById(R.id.tv_water_debug);
            onOff = vi.findViewById(R.id.rOnOff);
            content = vi.findViewById(R.id.ok_layout);
            eCard = vi.findViewById(R.id.expired_layout);
            eName = vi.findViewById(R.id.tv_e_name);
            eDate = vi.findViewById(R.id.tv_e_date);
            eMsg1 = vi.findViewById(R.id.tv_e_msg1);
            pay = vi.findViewById(R.id.b_pay);

            tvExpireDate = vi.findViewById(R.id.tv_expd);

            // String.split drops trailing empty strings, so a row ending in empty fields yields
            // fewer elements and the highest index read here then throws into the outer catch.
            lastData = idle_list.get(position).split("!");
            name = lastData[0];
            lat = lastData[1];
            lng = lastData[2];
            colorFlag = lastData[3];
            imei = lastData[4];
            v_status = lastData[5];
            speed = lastData[6];
            last_IGN_OFF = lastData[10];
            dateTime = lastData[7];
            address = lastData[8];
            jcb_serial_ac = lastData[11];
            rpm = lastData[12];
            diesel = lastData[18];
            dur = lastData[19];

            // The anonymous listener captures this row's imei and name, so each card shares its
            // own vehicle.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Sharelocation.class);
                    intent.putExtra("imei", imei);
                    intent.putExtra("vehicle", name);
                    context.startActivity(intent);
                }
            });

            Date today = new Date(System.currentTimeMillis());
            // setting expire date
            try {
                expiry_date = lastData[13];

                // Parsing with sdf1 gives midnight of the expiry day, and integer division
                // truncates toward zero: at noon the day before expiry the difference is 12 hours,
                // shown as 0 Days, and 36 hours past expiry shows -1. Any failure is swallowed and
                // leaves only the expiry label unset.
                Date expiryDate = sdf1.parse(expiry_date);
                long diff = expiryDate.getTime() - today.getTime();
                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;
                int daysdiff = (int) ((diff / daysInMilli));

                tvExpireDate.setText("exp:" + sdf3.format(expiryDate) + " - ( " + daysdiff + " Days)");
            } catch (Exception ignored) {
            }
            // setting unique id
            boolean showImei = sPref.getBoolean("pref_show_imei", false);
            // IMEI visibility follows the pref_show_imei setting, default hidden.
            if (showImei) tvImei.setVisibility(View.VISIBLE);
            else tvImei.setVisibility(View.GONE);

            tvName.setText(name);
            tvImei.setText(imei);
            tvRPM.setText("RPM: " + rpm);
            tvAddress.setText(address);
            // Field 10 is idle minutes; above 60 it splits into hours and minutes, so 135 gives
            // "IDLE 2 h 15 min", while exactly 60 stays "IDLE 60 min". A non-integer throws into
            // the outer catch.
            int idleMinutes = Integer.parseInt(last_IGN_OFF);
            String idleText;

            if (idleMinutes > 60) idleText = "IDLE " + idleMinutes / 60 + " h " + idleMinutes % 60 + " min";
            else idleText = "IDLE " + idleMinutes + " min";

            // This status text is provisional; the color branches below overwrite it with
            // "Offline", speed or "IDLE" in several cases.
            if (v_status.equals("Y")) tvStatus.setText(idleText);
            else tvStatus.setText("SPEED " + speed + " km/h");

            // 1 means the row uses white text and 0 black; setDrawableEnd later picks the chart
            // icon that contrasts with the card.
            int textColor;
            // Field 19 with field 5 picks the card. With "Y": above 1440 the row shows Offline in
            // white (one color above 2880, another from 1441 to 2880); otherwise a positive speed
            // with duration under 3 gets bgColor and white text, and every other case uses the
            // field-3 flag ("1" or "0") with black text. With "N": the same Offline thresholds, a
            // fixed color with "IDLE" from 3 to 1440, and bgColor below 3. Another status or flag
            // leaves the background as inflated.
            final long duration = Long.parseLong(dur);
            if (lastData[5].equals("Y")) {
                if (duration > 1440) {
                    if (duration > 2880)
                        cardView.setCardBackgroundColor(Color.parseColor("#607D8B"));
                    else cardView.setCardBackgroundColor(Color.parseColor("#FF0000"));
                    tvStatus.setText("Offline");
                    setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.WHITE, mode, vi, imei);
                    textColor = 1;
                } else if (Integer.parseInt(speed) > 0) {
                    if (duration < 3) {
                        cardView.setCardBackgroundColor(bgColor);
                        tvStatus.setText("SPEED " + speed + " km/h");
                        setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.WHITE, mode, vi, imei);
                        textColor = 1;
                    } else {
                        if (colorFlag.equals("1")) {
                            cardView.setCardBackgroundColor(Color.parseColor("#FFB74D"));
                            tvExpireDate.setTextColor(Color.parseColor("#A5A4A2"));
                        } else if (colorFlag.equals("0")) {
                            tvExpireDate.setTextColor(Color.parseColor("#A5A4A2"));
                            cardView.setCardBackgroundColor(Color.parseColor("#FFEB3B"));
                        }
                        setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.BLACK, mode, vi, imei);
                        textColor = 0;
                    }
                } else {
                    if (colorFlag.equals("1")) {
                        cardView.setCardBackgroundColor(Color.parseColor("#FFB74D"));
                        tvExpireDate.setTextColor(Color.parseColor("#A5A4A2"));
                    } else if (colorFlag.equals("0")) {
                        tvExpireDate.setTextColor(Color.parseColor("#A5A4A2"));
                        cardView.setCardBackgroundColor(Color.parseColor("#FFEB3B"));
                    }
                    setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.BLACK, mode, vi, imei);
                    textColor = 0;
                }
            } else if (lastData[5].equals("N")) {
                if (duration > 1440) {
                    if (duration > 2880) {
                        cardView.setCardBackgroundColor(Color.parseColor("#607D8B"));
                        setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.WHITE, mode, vi, imei);
                    } else {
                        cardView.setCardBackgroundColor(Color.parseColor("#ff0000"));
                        setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.WHITE, mode, vi, imei);
                    }
                    tvStatus.setText("Offline");
                    textColor = 1;

                } else if (duration >= 3) {
                    cardView.setCardBackgroundColor(Color.parseColor("#FFEB3B"));
                    setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.BLACK, mode, vi, imei);
                    tvStatus.setText("IDLE");
                    tvExpireDate.setTextColor(Color.parseColor("#A5A4A2"));
                    textColor = 0;
                } else {
                    cardView.setCardBackgroundColor(bgColor);
                    setTextViewColor(tvName, tvImei, tvWater, tvRPM, tvDate, tvStatus, tvAddress, Color.WHITE, mode, vi, imei);
                    textColor = 1;
                }
            } else {
                textColor = 0;
            }

            String temp_unit = sPref.getString("pref_temp_unit", "\u2103");

            String key_temp = lastData[4] + "_temp";
            water_value = lastData[9];
            // This if has no braces and the inner if is its body; the temperature suffix needs
            // the flag "YES" and a non-empty sensor value.
            if (pref.contains(key_temp))
                if (pref.getString(key_temp, "").equals("YES") && !water_value.equals("")) {
                    // With an optional "<imei>_cal" string added as an offset and one decimal
                    // kept, a value of 25.0 with calibration "1.5" appends " (26.5 <unit>)" to the
                    // name. The name then gets an underline, a chart icon and a tap that opens
                    // TempGraph in temp mode.
                    double waterValue = Double.parseDouble(water_value);
                    String cal_key = lastData[4] + "_cal";
                    if (pref.contains(cal_key)) {
                        float calibration = Float.parseFloat(pref.getString(cal_key, ""));
                        String temp = String.format(Locale.ENGLISH, "%.1f", waterValue + calibration);
                        tvName.setText((tvName.getText().toString() + " (" + temp + " " + temp_unit + ")"));
                    } else {
                        String temp = String.format(Locale.ENGLISH, "%.1f", waterValue);
                        tvName.setText((tvName.getText().toString() + " (" + temp + " " + temp_unit + ")"));
                    }
                    setDrawableEnd(context, tvName, textColor);
                    tvName.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tvName.setOnClickListener(v -> openActivityWithIntent(context, TempGraph.class, "imei|" + imei, "name|" + name, "mode|temp"));
                }

            //FUEL
            String key_diesel = imei + "_diesel";
            // Appended after any temperature text, so both can show; setOnClickListener replaces
            // the earlier tap, so with both flags on the name opens TempGraph in fuel mode.
            if (pref.contains(key_diesel) && pref.getString(key_diesel, "").equals("YES")) {
                tvName.setText(tvName.getText().toString() + " (" + diesel + " L's)");
                setDrawableEnd(context, tvName, textColor);
                tvName.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                tvName.setOnClickListener(v -> openActivityWithIntent(context, TempGraph.class, "imei|" + imei, "name|" + name, "mode|fuel"));
            }
            // Tank Progress
            final CircleProgress tankProgress = vi.findViewById(R.id.tank_progress);

            // The gauge shows only when "<imei>_tank" is "YES" and field 9 is non-empty, otherwise
            // it is hidden. TH (field 17) at or below zero shows 0, and a sensor value of "N/A"
            // shows 5.
            String key_tank = imei + "_tank";
            if (pref.getString(key_tank, "").equals("YES") && !water_value.equals("")) {
                TH = lastData[17];
                RV = lastData[16];

                double readValue = Double.parseDouble(RV), heightValue = Double.parseDouble(TH);
                Log.i("TAGdouble", String.valueOf(readValue));
                if (heightValue > 0) {
                    if (!water_value.equals("N/A")) {
                        // sensor value converted to a fill percentage of the tank height
                        double generalVal = (Double.parseDouble(water_value) / 1000.0);
                        generalVal = generalVal - readValue;
                        generalVal = generalVal / 0.01058;
                        generalVal = (generalVal * 2.54);
                        generalVal = (generalVal / heightValue);
                        generalVal = generalVal * 100;
                        int fillPercent = (int) generalVal;
                        // For TH of 310 or more, readings of 75 and above are raised by 18 before
                        // clamping, so 80 becomes 98 and 90 becomes 108, which the clamp below
                        // shows as 100.
                        if (heightValue >= 310 && fillPercent >= 75) {
                            fillPercent = fillPercent + 18;
                        }

                        // The int cast truncates toward zero, so -0.5 becomes 0; results are then
                        // clamped to the gauge range 0 to 100.
                        if (fillPercent >= 0 && fillPercent <= 100)
                            tankProgress.setProgress((fillPercent));
                        else if (fillPercent > 100) {
                            tankProgress.setProgress(100);
                        } else if (fillPercent < 0) {
                            tankProgress.setProgress(0);
                        }
                    } else {
                        tankProgress.setProgress(5);
                    }
                } else {
                    tankProgress.setProgress(0);
                    Log.v("SECURE_WEB", "HI");
                }
            } else
                tankProgress.setVisibility(View.GONE);

            // The debug line shows the raw sensor, TH and RV fields whether or not the tank gauge
            // is enabled.
            if (sPref.getBoolean("pref_water_debug", false)) {
                tvWater.setVisibility(View.VISIBLE);
                tvWater.setText("SV: " + water_value + " TH: " + lastData[17] + " RV: " + lastData[16]);
            } else {
                tvWater.setVisibility(View.GONE);
            }

            // Attached even when the gauge is hidden; a GONE view receives no taps, so it only
            // acts for tank-enabled rows.
            tankProgress.setOnClickListener(v -> openActivityWithIntent(context, TempGraph.class, "imei|" + imei, "name|" + name, "mode|tank"));

            // Field 7 is "date time" split on one space. The date is shown as d-M-yy, and the time
            // from sdf2 as 12-hour with AM/PM, so "13:05:00" becomes "1:05:00 PM". On a
            // ParseException both parts stay blank; a value with no space throws an index
            // exception instead, which is not caught here and ends the method through the outer
            // catch.
            String[] splitText = dateTime.split(" ");

            String dateText, timeText = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("d-M-yy", Locale.ENGLISH);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH);
            try {
                Date d = sdf1.parse(splitText[0]);
                Date tt = sdf2.parse(splitText[1]);
                dateText = dateFormat.format(d);
                timeText = timeFormat.format(tt);
            } catch (ParseException e) {
                dateText = "";
                e.printStackTrace();
            }
            tvDate.setText(dateText + " " + timeText);

            RelativeLayout rCall = vi.findViewById(R.id.rlCall);
            // The call area is hidden for every row.
            rCall.setVisibility(View.GONE);

            boolean value = sPref.getBoolean("pref_show_rpm", false);
            if (value) tvRPM.setVisibility(View.VISIBLE);
            else tvRPM.setVisibility(View.GONE);

            String key_jcb = imei + "_JCB_AC";

            // Needs "<imei>_JCB_AC" set to "YES" and field 11 not "N/A"; its first character "1"
            // shows the on drawable, anything else the off one, and the label comes from
            // pref_on_off_type. An empty field 11 makes charAt(0) throw into the outer catch.
            if (pref.getString(key_jcb, "NO").equals("YES")) {
                if (!jcb_serial_ac.equals("N/A")) {
                    String onOffString = String.valueOf(jcb_serial_ac.charAt(0));

                    tvOnOff.setText(sPref.getString("pref_on_off_type", ""));
                    if (onOffString.equals("1"))
                        onOff.setBackground(context.getDrawable(R.drawable.image_on));
                    else onOff.setBackground(context.getDrawable(R.drawable.image_off));
                } else onOff.setVisibility(View.GONE);
            } else onOff.setVisibility(View.GONE);

            // check expired vehicles
            if (isExpired(idle_list.get(position))) {
                // Content is made INVISIBLE, not GONE, so it keeps its space and the overlay takes
                // its place without resizing the card.
                eCard.setVisibility(View.VISIBLE);
                content.setVisibility(View.INVISIBLE);

                eName.setText(name);

                Date todayExp = new Date(System.currentTimeMillis());
                try {
                    Date expD = sdf1.parse(lastData[13]);
                    // Overdue days count whole days since midnight of the expiry date, truncated,
                    // so 36 hours past it shows 1.
                    long diffExp = todayExp.getTime() - expD.getTime();
                    long secondsInMilliExp = 1000;
                    long minutesInMilliExp = secondsInMilliExp * 60;
                    long hoursInMilliExp = minutesInMilliExp * 60;
                    long daysInMilliExp = hoursInMilliExp * 24;
                    int days = (int) ((diffExp / daysInMilliExp));

                    eMsg1.setText("Subscription expired on " + sdf3.format(expD));
                    eDate.setText("Overdue by " + days + " days");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                cardView.setCardBackgroundColor(Color.parseColor("#6496EB"));

                // The pay button only shows a toast; no payment flow is started from here.
                pay.setOnClickListener(v -> Toast.makeText(context, "Please contact our team to recharge", Toast.LENGTH_SHORT).show());
            } else {
                content.setVisibility(View.VISIBLE);
                eCard.setVisibility(View.INVISIBLE);
            }

            // Runs only for one fixed demo username: the position in fields 1 and 2 is tested
            // against a polygon built from the asset's "points" array of string lat/lng pairs, and
            // a row outside it gets a bordered background. The asset is read and parsed again for
            // each row drawn, and any failure is printed and skipped.
            if (account.getString("username", "").equals("FLEETDEMO01")) {
                try {
                    double latValue = Double.parseDouble(lat);
                    double lngValue = Double.parseDouble(lng);

                    LatLng latLng = new LatLng(latValue, lngValue);

                    AssetManager am = context.getAssets();
                    InputStream is = am.open("json/TN_SAND_V2.json");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("points");
                    List<LatLng> points = new ArrayList<>();

                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject coordinate = jsonArray.getJSONObject(k);
                        double lat1 = Double.parseDouble(coordinate.getString("lat"));
                        double lng1 = Double.parseDouble(coordinate.getString("lng"));
                        points.add(new LatLng(lat1, lng1));
                    }

                    if (!PolyUtil.containsLocation(latLng, points, false)) {
                        content.setBackgroundResource(R.drawable.red_card_border);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.v("SECURE_WEB", e.getLocalizedMessage());
        }
    }

    /**
     * Date and status are always recolored. In "double" mode the name, IMEI, debug, RPM and
     * address texts follow, and the arrow switches to its dark or light image; in any other mode
     * only the vehicle-type icon is swapped. Only an exact match with Color.BLACK picks the dark
     * variants; any other color gets the light ones.
     */
    private void setTextViewColor(TextView tvName, TextView tvImei, TextView tvWater, TextView tvRPM, TextView tvDate, TextView tvStatus, TextView tvAddress, int color, String mode, View vi, String imei) {
        final ImageView imageView;
        tvDate.setTextColor(color);
        tvStatus.setTextColor(color);
        if (mode.equals("double")) {
            tvName.setTextColor(color);
            tvImei.setTextColor(color);
            tvWater.setTextColor(color);
            tvRPM.setTextColor(color);
            tvAddress.setTextColor(color);

            imageView = vi.findViewById(R.id.imageView4);
            if (color == Color.BLACK) {
                imageView.setImageResource(R.drawable.go_right_black);
            } else imageView.setImageResource(R.drawable.go_right);
        } else {
            imageView = vi.findViewById(R.id.img_truck);
            if (color == Color.BLACK) {
                imageView.setImageResource(getBlackIcon(imei));
            } else imageView.setImageResource(getWhiteIcon(pref, imei));
        }
    }

    /**
     * Maps the "<imei>_icon" preference to a light vehicle drawable; a missing key or an unknown
     * type, including "", falls back to the truck. Static and given the preferences as an
     * argument, so it needs no adapter instance.
     */
    static int getWhiteIcon(SharedPreferences pref, String imei) {
        if (pref.contains(imei + "_icon")) {
            String type = pref.getString(imei + "_icon", "");

            switch (type) {
                case "jcb":
                    return (R.drawable.jcb_white);
                case "van":
                    return R.drawable.van_white;
                case "bike":
                    return R.drawable.bike_white;
                case "car":
                    return R.drawable.car_white;
                case "bus":
                    return R.drawable.bus_white;
                case "boat":
                    return R.drawable.boat_white;
                case "scooter":
                    return R.drawable.scooter_white;
                default:
                    return R.drawable.truck_white;
            }
        } else return R.drawable.truck_white;
    }

    /**
     * Dark counterpart of getWhiteIcon with the same keys and truck fallback, reading this
     * adapter's pref field.
     */
    private int getBlackIcon(String imei) {
        if (pref.contains(imei + "_icon")) {
            String type = pref.getString(imei + "_icon", "");

            switch (type) {
                case "jcb":
                    return (R.drawable.jcb_black);
                case "van":
                    return R.drawable.van_black;
                case "bike":
                    return R.drawable.bike_black;
                case "car":
                    return R.drawable.car_black;
                case "bus":
                    return R.drawable.bus_black;
                case "boat":
                    return R.drawable.boat_black;
                case "scooter":
                    return R.drawable.scooter_black;
                default:
                    return R.drawable.truck_black;
            }
        } else return R.drawable.truck_black;
    }

    /**
     * Returns the raw row string, since getItem returns only the position.
     */
    String getStringAt(int position) {
        return idle_list.get(position);
    }

    /**
     * textColor 0 (black text) gets the dark chart icon; any other value gets the light one.
     */
    private void setDrawableEnd(Context context, TextView tv, int textColor) {
        if (textColor == 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_line_chart_black), null);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.ic_line_chart_white), null);
        }
    }

    /**
     * Each extra is "key|value", split on every "|" with only the first two parts used. split also
     * drops trailing empty strings, so an extra such as "name|" yields one part and split[1]
     * throws.
     */
    private void openActivityWithIntent(Context context, Class activityClass, String... extras) {
        Intent i = new Intent(context, activityClass);
        for (String extra : extras) {
            String[] split = extra.split("\\|");
            i.putExtra(split[0], split[1]);
        }
        context.startActivity(i);
    }

    /**
     * True only when field 13 is non-empty, the username's "_pay_enforce" flag is "1", and the day
     * of the payment stamp in field 14 is strictly after the expiry day; a parse failure gives
     * false.
     */
    private boolean isExpired(String vehicle) {

        String[] data = vehicle.split("!");
        String expDate = data[13], pay_from, pay_date = data[14];

        String pay_enforce_server;
        // Keys are built from the stored username, so username "abc" reads "abc_pay_enforce"; the
        // default "0" turns the check off.
        pay_enforce_server = pref.getString(account.getString("username", "") + "_pay_enforce", "0");

        pay_from = pref.getString(account.getString("username", "") + "_pay_from", "null");

        if (!expDate.equals("") && pay_enforce_server.equals("1")) {
            try {
                Date ex_date = sdf1.parse(expDate);
                // The payment stamp is formatted to its date and parsed again to drop the time of
                // day, so a stamp on the expiry day at any hour is not after it and gives false,
                // while any later day gives true.
                String today_date = sdf1.format(sdf4.parse(pay_date));

                Date today = sdf1.parse(today_date);
                if (today.after(ex_date)) {
                    return true;
                } else return false;
            } catch (Exception e) {
                return false;
            }
        } else return false;
    }
}
