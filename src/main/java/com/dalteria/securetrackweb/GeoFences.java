/*
 * Lets the user outline a geo-fence on a map, name it, and keep it as a row in the local SQLite
 * table "geo_fences"; it also draws any stored fences and a route read from preferences. onCreate
 * opens the per-account database and asks for the map, and onMapReady then applies the saved map
 * type, draws stored fences (setGeoFences) and the route (setRouteData), and wires fence taps to a
 * delete/export menu. The draw-fence menu action works as a two-press toggle keyed on the
 * crosshair's visibility: the first press starts collecting map-center points into lList, the
 * second closes them into a polygon and asks for a name. Each stored fence keeps its vertices as
 * JSON {"locations":["lat,lng",...]}, which getStringList writes and which setGeoFences and
 * exportToJson read back. Until the map arrives googleMap is null, so each method that uses the
 * map checks it first.
 */
package com.dalteria.securetrackweb;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoFences extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "SECURE_WEB";

    /**
     * Null until onMapReady runs; drawFenceTask, setGeoFences, setRouteData, toggleMapMode and the
     * crosshair click all check it before touching the map.
     */
    GoogleMap googleMap;
    MapFragment mapFragment;
    /**
     * Crosshair image over the map; it is visible only while fence points are being collected, and
     * drawFenceTask reads its visibility as the current drawing state.
     */
    ImageView iCenter;
    LatLng lastLatLng;
    /**
     * Fence vertices in the order they were tapped; the polygon joins them in this order and
     * closes from the last back to the first.
     */
    List<LatLng> lList = new ArrayList<>();

    SharedPreferences account,pref;

    LocalDBHelper dbHelper;
    SQLiteDatabase db;

    /**
     * One-shot camera flags: each fit-to-bounds runs only while its flag is 0 and sets it to 1, so
     * later redraws (after save, cancel or delete) leave the camera where the user put it.
     */
    int rZoomFlag = 0,fZoomFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_fences);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (!ViewUtils.isTablet(GeoFences.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        account = getSharedPreferences("account", MODE_PRIVATE);
        pref = getSharedPreferences("pref", MODE_PRIVATE);

        // The helper is built with the stored username, so fences are read and written through
        // that account's helper; an absent username is passed as "".
        dbHelper = new LocalDBHelper(GeoFences.this, account.getString("username", ""));
        db = dbHelper.getReadableDatabase();

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment3);
        // The map arrives later through onMapReady; nothing in onCreate may use googleMap.
        mapFragment.getMapAsync(this);

        iCenter = (ImageView)findViewById(R.id.imageView6);
        // Hidden at start so taps do nothing until the user chooses to draw a fence.
        iCenter.setVisibility(View.INVISIBLE);

        iCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(googleMap!=null){
                    // The camera target is the map center under the fixed crosshair, so the user
                    // pans the map and taps to drop a vertex there.
                    LatLng temp = googleMap.getCameraPosition().target;
                    // Exact duplicates are skipped: tapping twice without panning adds one point,
                    // not two.
                    if(!lList.contains(temp)){
                        lastLatLng = temp;
                        lList.add(temp);
                        // A small marker shows each collected vertex; markers stay until
                        // googleMap.clear() in setGeoFences or the cancel handler.
                        googleMap.addMarker(new MarkerOptions()
                                .position(temp)
                                .icon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.circle_5dp))));
                    }
                }
            }
        });

    }

    /**
     * Draws the "fence_set" preference, a JSON array of {"lat":..,"lng":..} objects, as a
     * polyline. A missing key skips it; a bad entry throws out of the loop, so nothing is drawn
     * and the exception is only logged.
     */
    private void setRouteData(){
        try{
            if(pref.contains("fence_set")&&googleMap!=null){
                String fenceSet = pref.getString("fence_set","");
                JSONArray routeArray = new JSONArray(fenceSet);

                List<LatLng> rList = new ArrayList<>();
                // getDouble throws when "lat" or "lng" is missing, which ends the whole method
                // through the catch below.
                for(int i = 0;i<routeArray.length();i++){
                    JSONObject rPoint = routeArray.getJSONObject(i);
                    double lat = rPoint.getDouble("lat");
                    double lng = rPoint.getDouble("lng");
                    rList.add(new LatLng(lat,lng));
                }

                PolylineOptions trackRoutePL = new PolylineOptions().addAll(rList);
                trackRoutePL.color(Color.parseColor("#00B2FD"));
                trackRoutePL.width(10);
                googleMap.addPolyline(trackRoutePL);

                // Bounds cover every route point; with an empty array, build() throws
                // IllegalStateException after the empty polyline is added, and the catch logs it.
                LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                for(LatLng l : rList){
                    latLngBuilder.include(l);
                }
                if(rZoomFlag==0){
                    // Keeps the route 100 pixels in from the map edges when the camera fits it.
                    int padding = 100;
                    LatLngBounds latLngBounds = latLngBuilder.build();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds,padding);
                    googleMap.animateCamera(cu);
                    rZoomFlag = 1;
                }
            }
        }catch (Exception e){
            Log.v(TAG,e.getLocalizedMessage());
        }
    }

    /**
     * BitmapDescriptorFactory.fromBitmap needs a Bitmap, so the drawable is painted at its
     * intrinsic size onto a fresh ARGB_8888 bitmap through a Canvas.
     */
    private Bitmap getBitmap(int drawableRes) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geo_fences, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Home closes the screen; the other two items dispatch to the map-type toggle and the
        // fence-drawing toggle.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_map_mode) {
            toggleMapMode();
        }else if(id == R.id.action_draw_fence){
            drawFenceTask();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * First press (crosshair hidden) shows the crosshair and resets the points; second press with
     * 3 or more points closes the polygon and opens the naming dialog.
     */
    private void drawFenceTask() {
        if(googleMap!=null){
            // Only one stored fence is allowed; with any row in geo_fences the user just gets a
            // toast.
            if(canDrawFence()){
                if(iCenter.getVisibility()==View.VISIBLE){
                    // A polygon needs three vertices; with fewer, the crosshair stays visible, so
                    // the user can keep adding points and press again.
                    if(lList.size()>2){
                        iCenter.setVisibility(View.INVISIBLE);
                        // This polygon is a preview with no tag; setGeoFences replaces it with a
                        // tagged, clickable one after saving or cancelling.
                        PolygonOptions polygon = new PolygonOptions().addAll(lList);
                        polygon.fillColor(Color.parseColor("#8090CAF9"));
                        googleMap.addPolygon(polygon);

                        AlertDialog.Builder dial = new AlertDialog.Builder(GeoFences.this);
                        // Not cancelable, so back presses and outside taps do not close it and one
                        // of its two buttons has to end it.
                        dial.setTitle("Name").setCancelable(false);
                        final View v = getLayoutInflater().inflate(R.layout.add_toll,null);
                        dial.setView(v);
                        // Empty listeners only make the two buttons exist; their real handlers are
                        // set after show(), because getButton returns null before the dialog is
                        // shown.
                        dial.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        AlertDialog dDial = dial.create();
                        dDial.show();
                        // The add_toll layout's tollName field is reused for the fence name; only
                        // its hint changes here.
                        EditText eText = (EditText)dDial.findViewById(R.id.tollName);
                        eText.setHint("Enter fence name");
                        Button button = dDial.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // Setting the button's own click listener replaces the dialog's
                        // auto-dismiss, so each handler decides when to call dismiss().
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(GeoFences.this,"Cancelling task.",Toast.LENGTH_LONG).show();
                                // Clears the points and every map overlay, then redraws the stored
                                // fences so the preview polygon and vertex markers are gone.
                                lList.clear();
                                googleMap.clear();
                                dDial.dismiss();
                                setGeoFences();
                            }
                        });
                        button = dDial.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String fName = eText.getText().toString();
                                // An empty name shows an error on the field and keeps the dialog
                                // open.
                                if(!fName.equals("")){
                                    try{
                                        JSONObject fObject = new JSONObject();
                                        // Points become strings, e.g. (11.5, 78.25) gives
                                        // "11.5,78.25", so the row holds
                                        // {"locations":["11.5,78.25",...]}.
                                        fObject.put("locations",new JSONArray(getStringList(lList)));
                                        String points = fObject.toString();

                                        ContentValues values = new ContentValues();
                                        values.put("name",fName);
                                        values.put("points",points);
                                        // insert reports failure by returning -1 instead of
                                        // throwing; the dialog then stays open so another name can
                                        // be tried.
                                        if(db.insert("geo_fences",null,values)!=-1){
                                            Toast.makeText(GeoFences.this,"Fence saved",Toast.LENGTH_SHORT).show();
                                            dDial.dismiss();
                                            // Redrawing clears the map, which removes the preview
                                            // polygon and markers; lList is left as is and is
                                            // reset by the next first press.
                                            setGeoFences();
                                        }else {
                                            Toast.makeText(GeoFences.this,"Failed to save the fence. Please try some other name",Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (Exception e){
                                        Toast.makeText(GeoFences.this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                    eText.setError("* invalid name");
                                }

                            }
                        });
                    }else{
                        Toast.makeText(GeoFences.this,"Location points not enough to draw a geo fence. Cancelling task.",Toast.LENGTH_LONG).show();
                    }
                }else{
                    // First press: start collecting from an empty list.
                    iCenter.setVisibility(View.VISIBLE);
                    lList.clear();
                }
            }else {
                Toast.makeText(GeoFences.this,"Sorry, Only one fence drawable for now.",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts all rows in geo_fences and returns true only when there are none; try-with-resources
     * closes the cursor on both return and exception.
     */
    public boolean canDrawFence(){
        String query = "SELECT ALL _id, * FROM "+"geo_fences";
        try (Cursor cursor = db.rawQuery(query,null)) {
            return cursor.getCount() <= 0;
        }
    }

    /**
     * Clears every map overlay, then draws each stored fence as a clickable polygon tagged with
     * its name. The first time any fences exist the camera snaps to fit them; a row that fails to
     * parse stops the loop and is only logged.
     */
    private void setGeoFences(){
        if(googleMap!=null){
            googleMap.clear();
            try{
                String query = "SELECT ALL _id, * FROM "+"geo_fences";
                Cursor cursor = db.rawQuery(query,null);
                if(cursor.getCount()>0){
                    List<Polygon> pList = new ArrayList<>();
                    while (cursor.moveToNext()){
                        List<LatLng> geoList = new ArrayList<>();
                        String fName = cursor.getString(cursor.getColumnIndex("name"));
                        String fPoints = cursor.getString(cursor.getColumnIndex("points"));
                        JSONObject object = new JSONObject(fPoints);
                        JSONArray array = object.optJSONArray("locations");

                        for(int i=0;i<array.length();i++){
                            // Splitting on the comma reverses getStringList: "11.5,78.25" gives
                            // "11.5" and "78.25".
                            String[] point = array.optString(i).split(",");
                            double lat = Double.parseDouble(point[0]);
                            double lng = Double.parseDouble(point[1]);
                            geoList.add(new LatLng(lat,lng));
                        }
                        PolygonOptions polygon = new PolygonOptions().addAll(geoList);
                        polygon.fillColor(Color.parseColor("#8090CAF9"));
                        Polygon p = googleMap.addPolygon(polygon);
                        p.setClickable(true);
                        // The tag carries the fence name, which the polygon click menu uses as the
                        // key for delete and export.
                        p.setTag(fName);
                        pList.add(p);
                    }
                    // Bounds cover the vertices of every drawn fence.
                    LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                    for(Polygon p : pList){
                        for(LatLng l : p.getPoints()){
                            latLngBuilder.include(l);
                        }
                    }
                    if(fZoomFlag==0){
                        LatLngBounds latLngBounds = latLngBuilder.build();
                        // Zero padding and an instant move, unlike the padded animation used for
                        // the route in setRouteData.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds,0);
                        googleMap.moveCamera(cu);
                        fZoomFlag = 1;
                    }
                }
                cursor.close();
            }catch (Exception e){
                Log.v(TAG,e.getLocalizedMessage());
            }
        }
    }

    /**
     * Double.toString writes a "." decimal point whatever the locale, so the single comma added
     * here is the only comma and the split in setGeoFences gets exactly two parts.
     */
    private ArrayList<String> getStringList(List<LatLng> latList){
        ArrayList<String> strings = new ArrayList<>();
        for(LatLng temp : latList) {
            strings.add(String.valueOf(temp.latitude) + "," + String.valueOf(temp.longitude));
        }
        return strings;
    }

    /**
     * Swaps only between hybrid and normal, storing "norm" or "sat" for setMapMode; any other map
     * type is left unchanged.
     */
    private void toggleMapMode() {
        if(googleMap!=null){
            if(googleMap.getMapType()== GoogleMap.MAP_TYPE_HYBRID){
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addPref("map_mode","norm");
            }else if(googleMap.getMapType()==GoogleMap.MAP_TYPE_NORMAL){
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                addPref("map_mode","sat");
            }
        }
    }

    /**
     * apply() writes the value to the "pref" file in the background.
     */
    private void addPref(String key, String value) {
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor et = pref.edit();
        et.putString(key, value);
        et.apply();
        et.clear();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in the field so the menu actions and dialogs can reach the map.
        this.googleMap = googleMap;
        final GoogleMap mMap = googleMap;
        setMapMode(googleMap);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        //zoom to default location
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(11.1271, 78.6569), 7.0f));
        setGeoFences();  //if has geo fences set them
        setRouteData();
        mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                final String name = polygon.getTag().toString();
                // Choice 0 deletes, 1 exports, and 2 has no branch, so it only closes the list.
                String[] options = new String[]{"Delete","Export to JSON","Cancel"};
                AlertDialog.Builder dial = new AlertDialog.Builder(GeoFences.this);
                dial.setTitle(name+" - Options");
                dial.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if(i == 0){
                            AlertDialog dDial = new AlertDialog.Builder(GeoFences.this).setTitle("Alert").
                                    setMessage("Do you want to delete this geo-fence?").
                                    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletes every row with this name, then redraws so
                                            // the polygon disappears.
                                            db.delete("geo_fences","name=?",new String[]{name});
                                            setGeoFences();
                                        }
                                    }).
                                    setNegativeButton("No", null).show();
                        }else if(i == 1){
                            //export_geo_fences
                            exportToJson(name);
                        }
                    }
                });
                dial.show();
            }
        });
    }

    /**
     * Finds the fence by name, turns each "lat,lng" string into {"lat":"..","lng":".."} with
     * string values, and writes {"points":[...]} to <name>.json in the app's external "Files"
     * folder, overwriting any file of that name. A name with no row only shows a toast; any
     * failure is shown as a toast.
     */
    private void exportToJson(String name) {
        try{
            // rowid is aliased to _id; the rest of the row comes from the * columns.
            String query = "SELECT rowid _id, * FROM geo_fences WHERE name=?";
            Cursor cursor = db.rawQuery(query,new String[]{name});
            if(cursor.getCount()>0){
                cursor.moveToFirst();
                String fPoints = cursor.getString(cursor.getColumnIndex("points"));
                JSONObject object = new JSONObject(fPoints);
                JSONArray array = object.optJSONArray("locations");
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    String[] point = array.optString(i).split(",");
                    JSONObject o = new JSONObject();
                    // point[0] and point[1] are strings, so the exported values are JSON strings,
                    // e.g. "11.5" rather than 11.5.
                    o.put("lat",point[0]);
                    o.put("lng",point[1]);
                    newArray.put(o);
                }
                JSONObject json = new JSONObject();
                json.put("points",newArray);

                File file = new File(getExternalFilesDir("Files"),name+".json");
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    writer.write(json.toString());
                }

                String[] paths = new String[]{file.toString()};
                // Asks the media scanner to index the new file so other apps and USB browsing can
                // see it.
                MediaScannerConnection.scanFile(GeoFences.this, paths, null, null);
                Toast.makeText(getApplicationContext(), "File saved", Toast.LENGTH_LONG).show();

            }else {
                Toast.makeText(GeoFences.this,"No geo-fence found with name "+name,Toast.LENGTH_SHORT).show();
            }
            cursor.close();
        }catch (Exception e){
            Toast.makeText(GeoFences.this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the stored map type; an empty or unknown value leaves the map's current type.
     */
    private void setMapMode(GoogleMap mMap) {
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        String mode = pref.getString("map_mode","");
        if(mode.equals("norm"))
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else if(mode.equals("sat"))
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

}
