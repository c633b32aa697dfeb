/*
 * Puts a marker on one map for each selected vehicle. onCreate sets up the toolbar, holds phones
 * in portrait and asks the map fragment for its map. onMapReady then reads both intent extras,
 * adds a marker for each JSON record whose imei is in the list, and fits the camera around those
 * markers. The home arrow closes the screen.
 */
package com.dalteria.securetrackweb;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The dashboard's shown group on one map: a marker for each vehicle of "imeiList" at its position in the
 * live reply "storedData".
 */
public class MultipleVehicles extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "SECURE_WEB";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_vehicles);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.title_activity_multiple_vehicles);

        // Only phones are held in portrait; tablets keep any orientation.
        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment);
        // Markers can only be added in onMapReady, because the map object does not exist before
        // the callback runs.
        fm.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        List<String> imeiList = getIntent().getStringArrayListExtra("imeiList");
        try {
            // storedData must be a JSON array of records with imei, lat, lng, vehicle, speed and
            // time. A missing key or a bad number throws, which ends the loop with the markers
            // added so far and no camera move.
            JSONArray jArray = new JSONArray(getIntent().getStringExtra("storedData"));
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject one_obj = jArray.getJSONObject(i);
                if (imeiList.contains(one_obj.getString("imei"))) {
                    LatLng latLng = new LatLng(one_obj.getDouble("lat"), one_obj.getDouble("lng"));
                    // Snippet example: speed "42" and time "10:15:00" give "42 KM/H, 10:15:00".
                    googleMap.addMarker(new MarkerOptions().position(latLng).title(one_obj.getString("vehicle"))
                            .snippet(one_obj.getString("speed") + " KM/H, " + one_obj.getString("time")));
                    builder.include(latLng);
                }
            }
            // A padding of 100 px keeps edge markers inside the view. If the list is non-empty but
            // no record matched, the builder holds no point and build throws, which the catch
            // logs.
            if (!imeiList.isEmpty()) googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        } catch (Exception e) {
            Log.v(TAG, "" + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
