/*
 * Shows toll plaza markers from a bundled JSON asset on a map and remembers the chosen map type.
 * onCreate requests the map asynchronously, and onMapReady applies the saved type from the "pref"
 * preferences. It loads the asset only when the MODE extra is "toll". openFile reads the asset
 * into a string, and parseJSON places a marker for each entry and fits the camera to all of them.
 * The menu switches between normal and hybrid maps and saves that choice for setMapMode to read
 * next time.
 */
package com.dalteria.securetrackweb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TollFuel extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "SECURE_WEB";
    MapFragment mapFragment;
    GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toll_fuel);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        if (!ViewUtils.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.toll_fuel_map);
        // googleMap stays null until onMapReady runs, which is why toggleMapMode checks it first.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toll_fuel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_map_mode) {
            toggleMapMode();
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleMapMode() {
        if (googleMap != null) {
            // Only the normal and hybrid types switch; any other map type is left as it is.
            if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addPref("map_mode", "norm");
            } else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                addPref("map_mode", "sat");
            }
        }
    }

    private void addPref(String key, String val) {
        SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.apply();
        // clear() affects only a later commit on this editor; none follows, so the value already
        // applied is kept.
        editor.clear();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        //*************Set Map Type
        setMapMode(googleMap);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        Intent intent = getIntent();
        if (intent.hasExtra("MODE")) {
            // Any other MODE value, or none at all, leaves an empty map with the default title.
            if (intent.getStringExtra("MODE").equals("toll")) {
                setTitle("Toll Plazas");
                openFile("india_toll_plazas");
            }
        }
    }

    private void setMapMode(GoogleMap googleMap) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE);
        // An empty or unknown saved value keeps the map's default type.
        String mode = sharedPreferences.getString("map_mode", "");
        if (mode.equals("norm")) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mode.equals("sat")) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    private void openFile(String fileName) {
        try {
            // The asset is read whole into one buffer and decoded as UTF-8 before parsing.
            InputStream is = getAssets().open("json/" + fileName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            parseJSON(json);
        } catch (Exception ex) {
            // A missing or unreadable asset is only logged, and the map stays empty.
            Log.v(TAG, ex.getLocalizedMessage());
        }
    }

    private void parseJSON(String json) {
        try {
            if (googleMap != null) {
                googleMap.clear();
                List<LatLng> lList = new ArrayList<>();
                JSONObject jObj = new JSONObject(json);
                // Expects a top-level object whose "d" array holds entries with TollName, lat and
                // lng as strings.
                JSONArray jsArray = jObj.getJSONArray("d");
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject obj = jsArray.getJSONObject(i);
                    String name = obj.getString("TollName");
                    String lats = obj.getString("lat");
                    String lngs = obj.getString("lng");
                    double lat = Double.parseDouble(lats);
                    // A bad coordinate throws and stops the loop; markers added before it stay,
                    // but the camera is not moved.
                    double lng = Double.parseDouble(lngs);
                    LatLng latLng = new LatLng(lat, lng);
                    MarkerOptions options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.toll_purple));
                    options.title(name);
                    googleMap.addMarker(options);
                    lList.add(latLng);
                }
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (LatLng l : lList) {
                    builder.include(l);
                }
                // An empty list makes build() throw, and the catch below only logs it.
                LatLngBounds bounds = builder.build();

                // Fits every marker on screen with 100 pixels of padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                googleMap.moveCamera(cu);
            }
        } catch (Exception ex) {
            Log.v(TAG, ex.getLocalizedMessage());
        }
    }
}
