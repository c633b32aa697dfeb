/*
 * Shows one vehicle on a Google map in one of three modes, chosen from the launching intent once
 * the map is ready. In live mode a coloured marker starts from the passed row, then follows
 * matching LIVE_DATA broadcasts and draws a growing blue path. Each move starts a background
 * reverse geocode that fills the address in the info window. Playback draws the stored route with
 * start and end flags and steps a marker along it every half second. A notification's single point
 * is shown with its own details. onDestroy stops the stepping and unregisters any receiver.
 */
package com.dalteria.securetrackweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One vehicle on the map: live ("imei" = "imei!name" with the dashboard's "lastData" row, then its LIVE_DATA
 * records), the day's playback ("play_back" with pref "stored_history") or a notification's point.
 */
public class MapView extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "SECURE_WEB";
    private static final String LIVE_DATA = "com.dalteria.securetrackweb.LIVE_DATA";

    /**
     * Parses the rtc_date and time of live records; the difference in minutes feeds the marker
     * colour.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    String imei, name;
    GoogleMap map;
    Marker marker;
    Polyline path;
    /**
     * Live mode appends every fix, so the path grows as long as the screen stays open. In playback
     * it holds the whole route.
     */
    List<LatLng> points = new ArrayList<>();
    /**
     * Used only in playback, in step with points. Each entry ends with an empty address part.
     */
    List<String> snippets = new ArrayList<>();
    /**
     * Index of the playback marker's current point; the marker starts at index 0.
     */
    int step = 0;
    /**
     * Created on the main thread, so the posted playback steps run on the UI thread.
     */
    Handler handler = new Handler();
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        // play_back wins when both extras are present, and one of the two must be present. Either
        // value is split on '!' into the imei and an optional name.
        String[] det = (intent.hasExtra("play_back") ? intent.getStringExtra("play_back") : intent.getStringExtra("imei")).split("!");
        imei = det[0];
        // The notification hands a bare imei and the name on its own.
        name = det.length > 1 ? det[1] : intent.getStringExtra("name");
        setTitle(name);

        MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment);
        // All map work waits for onMapReady; map stays null until then.
        fm.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The snippet is "speed!time!address" (the notification's mode stands in the address line).
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null keeps the default window frame and takes the body from
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                View v = getLayoutInflater().inflate(R.layout.info_window, null);
                // The -1 limit keeps trailing empty fields. So a playback snippet ending in '!'
                // still gives three parts, and info[2] is empty instead of missing.
                String[] info = arg0.getSnippet().split("!", -1);
                ((TextView) v.findViewById(R.id.textView8)).setText(arg0.getTitle());
                ((TextView) v.findViewById(R.id.textView10)).setText(info[0] + " KM/H");
                ((TextView) v.findViewById(R.id.textView11)).setText(info[1]);
                ((TextView) v.findViewById(R.id.textView12)).setText(info[2]);
                return v;
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra("play_back")) {
            playBack();
        } else if (intent.hasExtra("lat")) {
            // lat and lng arrive as strings and must parse as doubles.
            LatLng latLng = new LatLng(Double.parseDouble(intent.getStringExtra("lat")), Double.parseDouble(intent.getStringExtra("lng")));
            marker = map.addMarker(new MarkerOptions().position(latLng).title(name)
                    .snippet(intent.getStringExtra("speed") + "!" + intent.getStringExtra("date") + "!" + intent.getStringExtra("mode")));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
            // Opened at once so the notification's details show without a tap.
            marker.showInfoWindow();
        } else {
            // lastData is the dashboard's row (null from the report's from_map path): name!lat!lng!status!imei!idle_flag!speed!time!address!...!minutes since stopped
            String lastData = intent.getStringExtra("lastData");
            if (lastData != null) {
                String[] d = lastData.split("!");
                // Both this path and the broadcast path pass the record's status as moveTo's
                // colorFlag and its idle_flag as moveTo's status.
                moveTo(new LatLng(Double.parseDouble(d[1]), Double.parseDouble(d[2])), d[3], d[5], d[6], d[7], Long.parseLong(d[19]));
            }
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        JSONObject one_obj = new JSONObject(intent.getStringExtra("data"));
                        // Broadcasts carry records for every vehicle; only those with this
                        // screen's imei move the marker.
                        if (one_obj.getString("imei").equals(imei)) {
                            String time = one_obj.getString("time");
                            long minutes = 0;
                            try {
                                // Minutes from the record's time to its rtc_date. Example: time
                                // 10:00 and rtc_date 10:30 give 30. If either fails to parse,
                                // minutes stays 0, which counts as a fresh fix.
                                minutes = (sdf.parse(one_obj.getString("rtc_date")).getTime() - sdf.parse(time).getTime()) / 60000;
                            } catch (Exception ignored) {
                            }
                            moveTo(new LatLng(one_obj.getDouble("lat"), one_obj.getDouble("lng")), one_obj.getString("status"),
                                    one_obj.getString("idle_flag"), one_obj.getString("speed"), time, minutes);
                        }
                    } catch (Exception e) {
                        // A malformed record is only logged, and later broadcasts are still
                        // handled.
                        Log.v(TAG, "" + e.getMessage());
                    }
                }
            };
            // From Android 13 this flag marks the receiver as not exported, so only broadcasts
            // from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, new IntentFilter(LIVE_DATA), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, new IntentFilter(LIVE_DATA));
            }
        }
    }

    /** Puts the live marker at the vehicle's position in its status colour and extends the path travelled. */
    private void moveTo(LatLng latLng, String colorFlag, String status, String speed, String time, long minutes) {
        // The icon is built before the point is stored, so a speed that is not an integer throws
        // before points changes.
        BitmapDescriptor icon = statusIcon(colorFlag, status, speed, minutes);
        points.add(latLng);
        // The first fix creates the marker and path and jumps the camera; later fixes move them
        // and animate the camera.
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(latLng).title(name).icon(icon));
            path = map.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(8f));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
        } else {
            marker.setPosition(latLng);
            marker.setIcon(icon);
            // setPoints is given the whole growing list each time.
            path.setPoints(points);
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
        // A placeholder address shows at once until the geocode below replaces it.
        marker.setSnippet(speed + "!" + time + "!loading. . .");
        // Geocoder lookups block, so this runs on a background thread and posts the result back
        // with runOnUiThread.
        AsyncTask.execute(() -> {
            String address = "Location not found";
            try {
                List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (Exception ignore) {
            }
            String found = address;
            runOnUiThread(() -> {
                // Applied only if the marker has not moved since, so a slow lookup cannot label a
                // newer position with an older address.
                if (marker.getPosition().equals(latLng)) marker.setSnippet(speed + "!" + time + "!" + found);
            });
        });
    }

    /** The marker in the colour CustomAdapter gives the vehicle's card: grey or red when silent for a day, green moving, yellow or orange standing. */
    private BitmapDescriptor statusIcon(String colorFlag, String status, String speed, long minutes) {
        int layout = R.layout.custom_marker_layout_green;
        // With status "Y" or "N", more than 1440 minutes gives red and more than 2880 gives grey.
        // Example: 2000 minutes gives red, 3000 gives grey.
        if ((status.equals("Y") || status.equals("N")) && minutes > 1440) {
            layout = minutes > 2880 ? R.layout.custom_marker_layout_grey : R.layout.custom_marker_layout_red;
        } else if (status.equals("Y") && !(Integer.parseInt(speed) > 0 && minutes < 3)) {
            if (colorFlag.equals("1")) layout = R.layout.custom_marker_layout_orange;
            else if (colorFlag.equals("0")) layout = R.layout.custom_marker_layout_yellow;
        } else if (status.equals("N") && minutes >= 3) {
            // Status "N" turns yellow from 3 minutes and is green before that.
            layout = R.layout.custom_marker_layout_yellow;
        }
        return markerIcon(layout);
    }

    private BitmapDescriptor markerIcon(int layout) {
        // The layout's root must be an ImageView. It gets the vehicle's icon as CustomAdapter
        // picks it from the pref settings.
        ImageView view = (ImageView) getLayoutInflater().inflate(layout, null);
        view.setImageResource(CustomAdapter.getWhiteIcon(getSharedPreferences("pref", MODE_PRIVATE), imei));
        // A view that is not attached has no size, so it is measured and laid out by hand before
        // being drawn into a bitmap of that size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** The day's route from the report, flags at its ends and the vehicle stepping along it. */
    private void playBack() {
        try {
            // stored_history must hold a non-empty JSON array. A missing or empty history throws
            // at the parse or at points.get(0), and the catch only logs it.
            JSONArray res = new JSONArray(getSharedPreferences("pref", MODE_PRIVATE).getString("stored_history", ""));
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (int i = 0; i < res.length(); i++) {
                JSONObject one_obj = res.getJSONObject(i);
                LatLng latLng = new LatLng(one_obj.getDouble("lat"), one_obj.getDouble("lng"));
                points.add(latLng);
                snippets.add(one_obj.getString("speed") + "!" + one_obj.getString("datetime") + "!");
                bounds.include(latLng);
            }
            int last = points.size() - 1;
            map.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(8f));
            map.addMarker(new MarkerOptions().position(points.get(0)).title("Start").snippet(snippets.get(0))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_flag_50)));
            map.addMarker(new MarkerOptions().position(points.get(last)).title("End").snippet(snippets.get(last))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_flag_50)));
            marker = map.addMarker(new MarkerOptions().position(points.get(0)).title(name).snippet(snippets.get(0))
                    .icon(markerIcon(R.layout.custom_marker_layout_green)));
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
            // Moves one point every 500 ms and posts itself again until the last index. Example: 4
            // points take 3 moves, about 1.5 s.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (++step <= last) {
                        marker.setPosition(points.get(step));
                        marker.setSnippet(snippets.get(step));
                        handler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception e) {
            Log.v(TAG, "" + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The report reads the stored history, which is this vehicle's only on playback.
        if (getIntent().hasExtra("play_back")) getMenuInflater().inflate(R.menu.menu_map_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.history_graph) {
            Intent it = new Intent(this, DailyReport.class);
            // DailyReport gets the same imei!name form this screen accepts.
            it.putExtra("from_map", imei + "!" + name);
            startActivity(it);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every callback stops the playback stepping once the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // receiver is set only in live mode, so playback and notification screens skip this step.
        if (receiver != null) unregisterReceiver(receiver);
    }
}
