/*
 * Shows one vehicle position on a Google map, in a screen that only its close button can finish.
 * onCreate locks phones to portrait and asks the map fragment for its map. onMapReady then
 * installs a custom info window, reads the "data" extra, drops a marker at that spot and opens its
 * info window. The marker snippet joins speed, time and address with "!", and the info window
 * adapter splits it back apart, so both sides must keep the same field order.
 */
package com.dalteria.securetrackweb;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationOnMap extends AppCompatActivity implements OnMapReadyCallback{
    Button btnClose;
    String TAG = "SECURE_WEB";
    /**
     * kk means hours 1-24 and is used to parse the incoming time; sdf4 rewrites it in 12-hour
     * form, so "14:05:09" becomes "02:05:09 PM".
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat("kk:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf4 = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_on_map);
        if(!ViewUtils.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        btnClose = findViewById(R.id.button5);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Stops a touch outside the window from finishing the activity.
        setFinishOnTouchOutside(false);
        MapFragment fm = (MapFragment)getFragmentManager().findFragmentById(R.id.fragment5);
        fm.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null makes the map draw its default frame and ask getInfoContents for
                // the inner view.
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker arg0) {

                // Getting view from the layout file info_window
                View v = getLayoutInflater().inflate(R.layout.info_window, null);

                // Getting the text views of the info window
                TextView name = v.findViewById(R.id.textView8);
                TextView speed = v.findViewById(R.id.textView10);
                TextView time = v.findViewById(R.id.textView11);
                TextView address = v.findViewById(R.id.textView12);

                // Setting the marker title
                name.setText(arg0.getTitle());

                // A snippet that begins with "Tollgate" swaps the info window image for the toll
                // icon.
                if(arg0.getSnippet().startsWith("Tollgate")){
                    ImageView imageView = v.findViewById(R.id.imageView2);
                    imageView.setImageResource(R.drawable.toll);
                }

                // The fields are the ones built in onMapReady: speed, time and address, in that
                // order.
                String[] info = arg0.getSnippet().split("!");
                speed.setText(info[0] + " KM/H");

                String pDateTime = info[1];
                String dateTime = "";
                // If the time does not parse, the stack trace is printed and the time row stays
                // empty.
                try {
                    Date date1 = sdf2.parse(pDateTime);
                    dateTime = sdf4.format(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                time.setText(dateTime);
                address.setText(info[2]);

                // Returning the view containing InfoWindow contents
                return v;
            }
        });
        Intent intent = getIntent();
        if(intent.hasExtra("data")){
            String data = intent.getStringExtra("data");
            // The extra is expected as name!lat!lng!datetime!speed!address. lat and lng are parsed
            // as doubles, and the rest is reordered below into speed!datetime!address for the info
            // window.
            String [] array = data.split("!");
            String name = array[0];
            String latString = array[1];
            String lngString = array[2];
            double lat = Double.parseDouble(latString);
            double lng = Double.parseDouble(lngString);
            String datetime = array[3];
            String speed = array[4];
            String address = array[5];

            BitmapDescriptor icon1 = BitmapDescriptorFactory.fromResource(R.drawable.park_green);
            Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng))
                    .title(name).snippet(speed+"!"+datetime+"!"+address).icon(icon1));

            // Centres the camera on the marker at zoom 15; showInfoWindow then opens the bubble
            // without a tap.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng),15f));
            marker.showInfoWindow();

        }
    }

    /**
     * The empty body swallows the back key, so in this class only the close button calls finish.
     */
    @Override
    public void onBackPressed() {

    }
}
