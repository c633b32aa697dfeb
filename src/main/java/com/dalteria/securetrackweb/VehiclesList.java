/*
 * Lists the signed-in user's vehicles from a local SQLite table and keeps that table in step with
 * the server. onCreate opens the per-user database, and onResume, through set_adapter, reads every
 * row into list as "name!imei!sim - operator" strings for VehiclesAdapter; the search box filters
 * that list by substring. The sync menu item sends the stored credentials through HttpTask,
 * processFinish receives the reply, and parseIncomingList inserts, updates and deletes rows to
 * match the returned JSON array, then reloads the list. list always holds the full set, and
 * filtered copies go only to the adapter.
 */
package com.dalteria.securetrackweb;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HttpHelper so that HttpTask can hand its response back through processFinish.
 */
public class VehiclesList extends AppCompatActivity implements HttpHelper {
    ListView vehGrid;
    GeneralHelper genHelper = new GeneralHelper(this);
    HttpTask syncTask;
    VehiclesAdapter adapter;
    SharedPreferences account;
    LocalDBHelper dbHelper;
    SQLiteDatabase database;
    String TAG = "SECURE_WEB";
    /**
     * The full, unfiltered set of rows; searches build new lists and never change this one.
     */
    List<String> list = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles_list);
       Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        vehGrid = (ListView) findViewById(R.id.gridView2);
        account = getSharedPreferences("account",MODE_PRIVATE);
        // The stored username selects the local database, and an empty string is used when none is
        // stored.
        dbHelper = new LocalDBHelper(this,account.getString("username",""));
        // parseIncomingList replaces this field, and the other methods always query whichever
        // database it currently holds.
        database = dbHelper.getReadableDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.veh_list_menu,menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_vehicle_list));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both a submitted query and every keystroke re-filter the list.
                searchVehicles(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchVehicles(s);
                return true;
            }
        };
        searchView.setOnQueryTextListener(listener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.sync_list) {
            sync_vehicles_list();
        } else if (id == R.id.action_add_vehicle) {
            addNewDevice();
        }
        // Items not matched above are passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void addNewDevice() {
        // Reuses the Login screen, with the add_device flag set to "YES".
        Intent intent = new Intent(this,Login.class);
        intent.putExtra("add_device","YES");
        startActivity(intent);
    }

    private void sync_vehicles_list() {
        // Posts the stored username and password; the reply arrives later in processFinish while
        // the progress dialog is shown.
        HashMap<String,String> source = new HashMap<>();
        source.put("u_name",account.getString("username",""));
        source.put("pass",account.getString("password",""));
        syncTask = new HttpTask(this,"https://tracker-api.example/app_list_back.php",source,genHelper.createProDia("Syncing. . ."));
        syncTask.execute();
    }

    private void searchVehicles(String keyWord){
        // Does nothing before the first load has filled list; an empty keyword restores the full
        // list.
        if (list.size()>0){
            if (keyWord.equals("")){
                fillAdapter(list);
            }else {
                List<String> newList = new ArrayList<>();
                for (String i:list){
                    // A case-sensitive substring test over the whole entry, so a name, IMEI, SIM
                    // number or operator can match; for example, "98" keeps every entry containing
                    // "98".
                    if (i.contains(keyWord)){
                        newList.add(i);
                    }
                }
                fillAdapter(newList);
            }

        }
    }

    /**
     * Does nothing until set_adapter has created the adapter; reFill already notifies the view, so
     * the second notify repeats that step.
     */
    public void fillAdapter(List<String> list){
        if (adapter!=null){
            adapter.reFill(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so changes made on other screens show when the user returns.
        super.onResume();
        set_adapter();
    }

    private void set_adapter() {
        // The same list object is cleared and refilled, and the adapter received this object when
        // it was created, so both see the new rows.
        list.clear();
        String query = "SELECT ALL _id, * FROM vehicles";
        Cursor cursor = database.rawQuery(query,null);
        if (cursor.getCount()>0){
            while (cursor.moveToNext()){
                String vName = cursor.getString(cursor.getColumnIndex("vName"));
                String vImei = cursor.getString(cursor.getColumnIndex("vImei"));
                String vSimNo = cursor.getString(cursor.getColumnIndex("vSimNum"));
                String vOpr = cursor.getString(cursor.getColumnIndex("vOperator"));
                // A null or empty SIM becomes "N/A", giving for example "Car!356938035643809!N/A -
                // Op"; the operator is appended unchanged.
                vSimNo = vSimNo==null||vSimNo.equals("")?"N/A":vSimNo;
                list.add(vName+"!"+vImei+"!"+vSimNo+" - "+vOpr);
            }

            // The adapter is created on the first load that finds rows, so with an empty table it
            // stays null and fillAdapter does nothing.
            if (adapter==null){
                this.adapter = new VehiclesAdapter(this,list);
                vehGrid.setAdapter(adapter);
            }else {
                adapter.reFill(list);
                adapter.notifyDataSetChanged();
            }

        }else fillAdapter(list); // the last vehicle was removed
        cursor.close();
    }

    @Override
    public void processFinish(String result, String url, HashMap<String, String> source) {
        // Only these two reply forms are treated as errors; any other text goes to the JSON
        // parser.
        if (result.equalsIgnoreCase("Invalid Credentials")||result.startsWith("Error")){
            genHelper.showAlert(null,result);
        }else {
            parseIncomingList(result);
            Toast.makeText(this,"Synced",Toast.LENGTH_SHORT).show();
        }
    }

    private void parseIncomingList(String result) {
        // Closes and reopens the helper for the current username before writing, so the sync
        // writes to the signed-in user's database.
        String username = account.getString("username","");
        dbHelper.close();
        dbHelper = new LocalDBHelper(this,username);
        database = dbHelper.getReadableDatabase();
        // incomingVehList collects every IMEI in the reply and compareList every IMEI stored
        // locally; local rows whose IMEI is absent from the reply are deleted afterwards.
        List<String >  incomingVehList = new ArrayList<>();
        List<String >  compareList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Log.v(TAG,obj.toString());
                // getString throws on a missing key, which skips the remaining records and the
                // deletion pass through the outer catch.
                String vName = obj.getString("vehicle");
                String vImei = obj.getString("imei"); //vehicle imei
                incomingVehList.add(vImei);
                String vRegNo = obj.getString("reg_number");
                String vType = obj.getString("vehicle_type");
                String vSimNum = obj.getString("sim_number");
                String vOperator = obj.getString("sim_operator");
                String vDriver = obj.getString("driver_name");
                String vDriverNo = obj.getString("driver_mobile");
                String vHw = obj.getString("dev_hw"); //Hardware version
                String vSw = obj.getString("dev_sw"); //Software version
                String activation = obj.getString("activation_date");
                String expiry = obj.getString("expiry_date");
                String recharge = obj.getString("recharge_date"); //Recharge Date
                String simCycle = obj.getString("sim_bill_cycle"); //Sim Recharge Cycle
                String sMaint = obj.getString("maint_date");
                String fc = obj.getString("fc_date");
                String sInsur = obj.getString("insur_date");
                String batt = obj.getString("battery_warn");
                String odo = obj.getString("initail_odo");
                String kmAlert = obj.getString("km_alert");

                SharedPreferences sharedPreferences = getSharedPreferences("pref",MODE_PRIVATE);
                // Per-IMEI preference defaults are written for every vehicle in the reply.
                genHelper.addPref(vImei+"_temp","NO",sharedPreferences,true);
                genHelper.addPref(vImei+"_OSA","100",sharedPreferences,true);
                genHelper.addPref(vImei+"_JCB_AC","NO",sharedPreferences,true);
                genHelper.addPref(vImei+"_halt_time","20",sharedPreferences,true);
                genHelper.addPref(vImei+"_tank","NO",sharedPreferences,true);

               //check the incoming vehicle is already in table
                if (nameContains(vName)){
                    if (!imeiContains(vImei)){
                        //only imei changed
                        updateValue("imei",obj);
                    }
                }else if (imeiContains(vImei)){ // only name changes(vName != incomingName && vImei == incomingImei)
                    if (!nameContains(vName)){ //only name changed keep imei
                        updateValue("name",obj);
                    }
                }else { //new vehicle - insert into db
                    ContentValues values = new ContentValues();
                    values.put("vName",vName);
                    values.put("vImei",vImei);
                    values.put("vRegNo",vRegNo);
                    values.put("vType",vType);
                    values.put("vSimNum",vSimNum);
                    values.put("vOperator",vOperator);
                    // New rows start in group "UN-GROUPED"; updateValue never writes vGroup, so a
                    // group set locally is kept across syncs.
                    values.put("vGroup","UN-GROUPED");
                    values.put("vDriver",vDriver);
                    values.put("vDriverNo",vDriverNo);
                    values.put("vHw",vHw);
                    values.put("vSw",vSw);
                    values.put("vActivation",activation);
                    values.put("vExpiry",expiry);
                    values.put("vRecharge",recharge);
                    values.put("cSimBill",simCycle);
                    values.put("vMaintenance",sMaint);
                    values.put("vFc",fc);
                    values.put("vInsurance",sInsur);
                    values.put("vBattery",batt);
                    values.put("vOdoInit",odo);
                    values.put("vKmAlert",kmAlert);
                    database.insert("vehicles",null,values);
                }

                // Runs after the branches above, so a row that was just inserted or renamed also
                // matches here and has the same values written again.
                if (bothContains(vName,vImei)){
                    //both already in db,other details may be change
                    updateValue("other",obj);
                }
            }

            //check removed devices and delete from device sync
            String query = "SELECT ALL _id, vImei FROM vehicles";
            Cursor cursor = database.rawQuery(query,null);
            if (cursor.getCount()>0){
                while (cursor.moveToNext()){
                    compareList.add(cursor.getString(cursor.getColumnIndex("vImei")));
                }
                for (String i:compareList){
                    // For example, with local IMEIs 111 and 222 and a reply containing only 111,
                    // the row for 222 is deleted.
                    if (!incomingVehList.contains(i)){ //this vehicle was removed,so delete from db
                        database.delete("vehicles","vImei=?",new String[]{i});
                    }
                }
            }
            cursor.close();

            // Reloads list and refreshes the adapter, including the case where every row was
            // deleted.
            set_adapter();
        }catch (Exception e){
            Log.v(TAG,e.toString());
        }
    }

    /**
     * triggered chooses the row match: "name" matches by IMEI and writes the new name, "imei"
     * matches by name and writes the new IMEI, and any other value matches on both. All other
     * fields except vGroup are overwritten in every case.
     */
    private void updateValue(String triggered, JSONObject obj){
        try {
            String vName = obj.getString("vehicle");
            String vImei = obj.getString("imei");
            String vRegNo = obj.getString("reg_number");
            String vType = obj.getString("vehicle_type");
            String vSimNum = obj.getString("sim_number");
            String vOperator = obj.getString("sim_operator");
            String vDriver = obj.getString("driver_name");
            String vDriverNo = obj.getString("driver_mobile");
            String vHw = obj.getString("dev_hw"); //Hardware version
            String vSw = obj.getString("dev_sw"); //Software version
            String activation = obj.getString("activation_date");
            String expiry = obj.getString("expiry_date");
            String recharge = obj.getString("recharge_date"); //Recharge Date
            String simCycle = obj.getString("sim_bill_cycle"); //Sim Recharge Cycle
            String sMaint = obj.getString("maint_date");
            String fc = obj.getString("fc_date");
            String sInsur = obj.getString("insur_date");
            String batt = obj.getString("battery_warn");
            String odo = obj.getString("initail_odo");
            String kmAlert = obj.getString("km_alert");
            ContentValues values = new ContentValues();
            values.put("vRegNo",vRegNo);
            values.put("vType",vType);
            values.put("vSimNum",vSimNum);
            values.put("vOperator",vOperator);
            values.put("vDriver",vDriver);
            values.put("vDriverNo",vDriverNo);
            values.put("vHw",vHw);
            values.put("vSw",vSw);
            values.put("vActivation",activation);
            values.put("vExpiry",expiry);
            values.put("vRecharge",recharge);
            values.put("cSimBill",simCycle);
            values.put("vMaintenance",sMaint);
            values.put("vFc",fc);
            values.put("vInsurance",sInsur);
            values.put("vBattery",batt);
            values.put("vOdoInit",odo);
            values.put("vKmAlert",kmAlert);
            String where = "";
            String[] whereArgs;
            switch (triggered){
                case "name":
                    where = "vImei=?";
                    whereArgs = new String[]{vImei};
                    values.put("vName",vName);
                    break;
                case "imei":
                    where = "vName=?";
                    whereArgs = new String[]{vName};
                    values.put("vImei",vImei);
                    break;
                default:  //changes on other fields
                    where = "vImei=? AND vName=?";
                    whereArgs = new String[]{vImei, vName};
                    break;
            }
            // update returns the number of changed rows, which is only logged.
            long rowsUpdated = database.update("vehicles",values,where,whereArgs);
            if (rowsUpdated!=0){
                Log.v(TAG,"updated");
            }else {
                Log.v(TAG,"not updated");
            }
        }catch (Exception e){
            Log.v(TAG,e.getLocalizedMessage());
        }
    }

    /**
     * True when at least one row has this IMEI; try-with-resources closes the cursor on every
     * path.
     */
    private boolean imeiContains(String imei){
        String query = "SELECT rowid _id, * FROM vehicles WHERE vImei=?";
        try (Cursor cursor = database.rawQuery(query,new String[]{imei})) {
            if (cursor.getCount()>0)return true;
            return false;
        }
    }

    /**
     * True when at least one row has this exact name.
     */
    private boolean nameContains(String name){
        String query = "SELECT rowid _id, * FROM vehicles WHERE vName=?";
        try (Cursor cursor = database.rawQuery(query,new String[]{name})) {
            if (cursor.getCount()>0)return true;
            return false;
        }
    }

    /**
     * True only when a single row holds both this IMEI and this name.
     */
    private boolean bothContains(String name,String imei){
        String query = "SELECT rowid _id, * FROM vehicles WHERE vImei=? AND vName=?";
        try (Cursor cursor = database.rawQuery(query,new String[]{imei, name})) {
            if (cursor.getCount()>0)return true;
            return false;
        }
    }
}
