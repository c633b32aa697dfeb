/*
 * Runs the main live-tracking dashboard. It polls the server on a timer for the latest status of
 * every vehicle and turns each JSON record into a "!"-separated string. Those strings are filtered
 * by the selected group tab and the search text, then shown in a grid whose addresses are filled
 * in afterwards by background geocoding tasks. The navigation drawer switches between a feature
 * menu and a list of stored accounts; picking an account swaps the stored credentials and the
 * per-user database, then polls again. processFinish is the one callback for every HTTP request
 * and branches on req_type, which also drives fuel lookup tables, payment reminders and logout.
 */
package com.dalteria.securetrackweb;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HttpTask reports each server reply back through processFinish, which this activity provides as
 * an HttpHelper. The activity's lists, flags and open database are shared by that callback, the
 * tab and search handlers, the drawer and the geocoding tasks.
 */
public class DashboardTabs extends AppCompatActivity implements HttpHelper {
    /**
     * The helper is built with this activity as its context and is used for preferences, dialogs,
     * broadcasts and opening screens.
     */
    GeneralHelper genHelp = new GeneralHelper(this);

    SearchView searchView;
    /**
     * True while a search of two or more characters is active, even when it matched nothing;
     * GetAddress uses it to keep refreshing the search results rather than the full list.
     */
    boolean searchFlag = false;
    /**
     * Set just before opening a detail screen. onPause then keeps polling, and the following
     * onResume clears the flag instead of starting a second timer.
     */
    boolean pauseFlag = false;
    /**
     * The list currently shown for the selected group. Searches filter it, and clearing or
     * collapsing the search restores it.
     */
    ArrayList<String> searchList = new ArrayList<>();
    /**
     * Records that matched the last search. While it is non-empty, finished address lookups are
     * copied into it as well.
     */
    ArrayList<String> nList = new ArrayList<>();

    /**
     * Name of the selected tab. "ALL" is the starting value and is also the tab that set_tabs
     * always appends last.
     */
    String selected_group = "ALL";

    /**
     * Replaced by each runTask call, because a cancelled Timer cannot be scheduled again.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Set in onCreate so other screens can reach the running dashboard through getInstance.
     */
    static DashboardTabs dashboardTabs;
    CustomAdapter adapter;
    GridView gridView;
    ProgressBar progressBar;

    private static final String TAG = "SECURE_WEB";
    private static final String LIVE_DATA = "com.dalteria.securetrackweb.LIVE_DATA";
    /**
     * IMEI of the vehicle last opened on the map. set_adapter re-broadcasts that vehicle's fresh
     * JSON under LIVE_DATA on every refresh.
     */
    String selectedImei = "";

    int grp_position = 0;
    /**
     * Last refresh response that was accepted. filter_group rebuilds from it when the chosen group
     * has no vehicles, and "view all" passes it to MultipleVehicles.
     */
    String storedData = "";

    /**
     * The current user's LocalDBHelper database. It is replaced when the user switches accounts or
     * restores a backup.
     */
    SQLiteDatabase database;
    LocalDBHelper dbHelper;
    SharedPreferences account;
    SharedPreferences pref;

    /**
     * Every vehicle record from the last refresh, whatever its group; filter_group picks the
     * selected group's records out of it.
     */
    ArrayList<String> allList = new ArrayList<>();

    HttpTask mTask;

    /**
     * Geocoding tasks for the list on screen. They write results back by position, so they are
     * cancelled whenever a new list replaces the old one.
     */
    List<AsyncTask> addressTasks = new ArrayList<>();

    GetAddress addressTask;

    /**
     * IMEIs in the current group whose position is not (0, 0); this is passed to MultipleVehicles.
     */
    List<String> imeiList = new ArrayList<>();

    /**
     * Static, so the one-second window for the exit double-press is shared by every instance of
     * this screen.
     */
    private static long back_pressed_time;

    TabLayout tabLayout;

    ExpandableListView drawerList;

    View headerView;

    /**
     * False shows the feature menu in the drawer; true shows the stored-account list.
     */
    boolean isListToggled = false;

    RelativeLayout view;

    /**
     * Each entry is "flag!vehicle!imei!ex_date!days", with flag "1" for expired and "0" for due
     * within 30 days.
     */
    List<String> expiryList = new ArrayList<>();

    /**
     * Set by the first showExpiryList call, so the payment reminder appears at most once per
     * instance of this screen.
     */
    boolean expiryFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Firebase is set up before subUnsubFCM, further down, may ask it for a registration
        // token.
        FirebaseApp.initializeApp(this);

        // Phones are locked to portrait; tablets keep free rotation.
        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        dashboardTabs = this;

        view = findViewById(R.id.dashboardTabs);

        tabLayout = findViewById(R.id.tabLayout);

        // The "account" preferences hold the username and password. They must be open before
        // LocalDBHelper below, which opens a database for that username.
        account = getSharedPreferences("account", MODE_PRIVATE);
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        // With readAgain false, the XML defaults are written only if they were never applied
        // before, so user changes survive.
        PreferenceManager.setDefaultValues(this, R.xml.app_settings, false);

        addPrefsIfNot();

        genHelp.addPref("random_num", genHelp.getRandom(), pref, false);

        // Each username gets its own local database, holding that user's groups, vehicles and fuel
        // tables.
        dbHelper = new LocalDBHelper(this, account.getString("username", ""));
        database = dbHelper.getReadableDatabase();

        setTitle(account.getString("username", ""));

        gridView = findViewById(R.id.gridView);

        progressBar = findViewById(R.id.progressBar);

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            String lastData = adapter.getStringAt(position);
            // Grid records use the layout built in set_adapter: index 0 is the name, 1 and 2 are
            // latitude and longitude, and 4 is the IMEI. Parsing fails if a coordinate is not
            // numeric.
            String[] vDetails = lastData.split("!");

            String vName = vDetails[0];
            String imei = vDetails[4];

            String lat = vDetails[1];
            String lng = vDetails[2];
            double xAxis = Double.parseDouble(lat);
            double yAxis = Double.parseDouble(lng);
            LatLng latLng = new LatLng(xAxis, yAxis);

            // A position of exactly (0, 0) is treated as having no fix, so the map is not opened.
            if (!latLng.equals(new LatLng(0, 0))) {
                // The map screen is opened with polling still running. The record for selectedImei
                // is then broadcast to it on every refresh.
                pauseFlag = true;

                selectedImei = imei;

                Intent intent = new Intent(this, MapView.class);
                intent.putExtra("imei", imei + "!" + vName);
                intent.putExtra("lastData", lastData);
                startActivity(intent);
            }
            else {
                Toast.makeText(this, "Location not found", Toast.LENGTH_SHORT).show();
            }
        });

        set_tabs();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab name is stored under "sel_grp", and the grid is re-filtered from the
                // records already held, without a new request.
                selected_group = tab.getText().toString();
                grp_position = tab.getPosition();
                genHelp.addPref("sel_grp", selected_group, pref, false);
                filter_group();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        /**
         * Drawer layout and related tasks goes here*/
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();

        drawerList = findViewById(R.id.dashboard_drawer);

        setDrawerAdapter();

        // Returning false hands the click to ExpandableListView's own expand and collapse
        // handling; returning true means the tap was handled here.
        drawerList.setOnGroupClickListener( (parent, v1, groupPosition, id) -> {
            if(!isListToggled) {
                // In menu mode, rows 4 (Customization) and 7 (Reports) expand to show their
                // children, and row 3 is also left to the default handling.
                if(groupPosition == 3 || groupPosition == 4 || groupPosition == 7) {
                    return false;
                }
                else {
                    drawerItemTapped(groupPosition, mDrawerLayout, v1);
                    return true;
                }
            }
            else {
                // In account mode, row 0 is "Add Account". It acts only while the list adapter
                // holds fewer than six rows, in line with getGroupView dimming it once five
                // entries exist.
                if(groupPosition == 0) {
                    if(drawerList.getAdapter().getCount() < 6) {
                        drawerItemTapped(groupPosition, mDrawerLayout, v1);
                    }
                }
                else {
                    drawerItemTapped(groupPosition, mDrawerLayout, v1);
                }
                return true;
            }
        });

        // Only the children of Customization (4) and Reports (7) open screens; any other child
        // click falls through.
        drawerList.setOnChildClickListener((parent, v1, groupPosition, childPosition, id) -> {
            if(groupPosition == 4 || groupPosition == 7) {
                childItemTapped(groupPosition, childPosition, mDrawerLayout);
                return true;
            }
            else {
                return false;
            }
        });

        drawerList.setOnItemLongClickListener((parent, view1, position, id) -> {
            if(isListToggled) {
                // The long-click id is a packed position, so its type tells group rows apart from
                // child rows. Only account rows from position 1 on offer deletion, which leaves
                // "Add Account" alone.
                final int itemType = ExpandableListView.getPackedPositionType(id);

                if(itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);

                    if(groupPosition != 0) {
                        // The account name is read back from the row's own text view, which
                        // getGroupView filled from hList.
                        String vTitle = ((TextView)view1.findViewById(R.id.tvDrawerText)).getText().toString();

                        deleteUsername(vTitle);
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
            return false;
        });

        // The header shows the current user and toggles the drawer mode. It is added as
        // non-selectable, so taps on it go only to its own click listener.
        headerView = getLayoutInflater().inflate(R.layout.list_header, null);

        drawerList.addHeaderView(headerView, null, false);

        setCurrentUser(headerView);

        // Registration is sent only while "fcm_registered" is absent; processFinish sets it when
        // the server answers "done".
        if (!pref.contains("fcm_registered")) {
            Log.v(TAG, "FCM not registered");
            subUnsubFCM("1");
        }

        deleteExtraUsers();
    }

    /**
     * Trims the stored other accounts to the four oldest. Rows are read in _id order with the
     * current user excluded, and every row after the fourth is removed with its database file. For
     * example, with six other accounts the two newest are deleted.
     */
    private void deleteExtraUsers() {
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        String query = "SELECT `username` FROM `other_acc` WHERE `username` <> ? ORDER BY `_id` ASC";
        Cursor cursor = database.rawQuery(query, new String[]{account.getString("username" , "")});

        if(cursor.getCount() > 4) {

            int i = 0;

            while(cursor.moveToNext()) {
                String n = cursor.getString(cursor.getColumnIndex("username"));

                // i counts from 0, so i > 3 selects the fifth row onward.
                if(i > 3) {
                    deleteUserInfo(n);
                }

                i++;
            }
        }
    }

    /**
     * Asks for confirmation, then removes only the other_acc row for that name. Unlike
     * deleteUserInfo, it leaves the account's database file in place, then rebuilds the drawer so
     * the row disappears.
     */
    private void deleteUsername(String v_title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Rounded);
        alertDialogBuilder.setTitle("Alert")
                .setMessage("Do you want to delete user " + v_title + "?")
                .setPositiveButton("Yes", (dialog, which) -> {

                    DBHelper dbHelper = new DBHelper(this);
                    SQLiteDatabase database = dbHelper.getReadableDatabase();

                    // delete reports the number of rows removed. The drawer is rebuilt and a toast
                    // shown whenever that result is not -1.
                    long result = database.delete("other_acc", "username=?", new String[]{v_title});

                    if(result != -1) {
                        Toast.makeText(this, v_title + " is deleted", Toast.LENGTH_SHORT).show();
                        setDrawerAdapter();
                    }
                })
                .setNegativeButton("No", null);

        alertDialogBuilder.show();
    }

    /**
     * Renders both drawer modes from an array of header labels and a map from each label to its
     * child labels. getGroupView reads isListToggled at render time to pick the row layout, so the
     * adapter must be rebuilt whenever the mode changes.
     */
    private class DrawerExpandableAdapter extends BaseExpandableListAdapter {

        String[] hList;
        HashMap<String, String[]> chMap;
        LayoutInflater mInflater;
        /**
         * Each account row's circle colour is chosen by its group position.
         */
        DarkColorGenerator mColorGen = DarkColorGenerator.MATERIAL;

        DrawerExpandableAdapter(String[] hList, HashMap<String, String[]> chMap) {
            this.hList = hList;
            this.chMap = chMap;

            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return hList.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every header must have an entry in chMap, or this lookup throws. setDrawerAdapter
            // therefore stores an empty array for headers without children.
            return chMap.get(hList[groupPosition]).length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return hList[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return chMap.get(hList[groupPosition])[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, because the lists are rebuilt in
            // place on each mode switch or account change.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Account mode shows a round initial badge and a bold name for each stored account.
            if(isListToggled) {
                convertView = mInflater.inflate(R.layout.drawer_item_1, parent, false);

                TextView item_title = convertView.findViewById(R.id.tvDrawerText);
                ImageView item_icon = convertView.findViewById(R.id.imageView9);

                item_title.setText(hList[groupPosition]);

                TextDrawable mDrawable;

                if(groupPosition == 0) {
                    // "Add Account" is always row 0 and shows a "+" badge instead of initials.
                    mDrawable = TextDrawable.builder().buildRound("+", mColorGen.getColor (groupPosition));
                }
                else {
                    // Initials take the first character of each space-separated part; "North Yard"
                    // gives "NY". Every part must be non-empty, since charAt(0) is read from each
                    // one.
                    StringBuilder name = new StringBuilder();
                    String[] name_parts = hList[groupPosition].split(" ");

                    for(String n : name_parts) {
                        name.append(n.charAt(0));
                    }

                    mDrawable = TextDrawable.builder().buildRound(name.toString(), mColorGen.getColor(groupPosition));
                }

                item_title.setTypeface(ResourcesCompat.getFont(DashboardTabs.this, R.font.nunito_bold));

                item_icon.setImageDrawable(mDrawable);

                // Five entries means "Add Account" plus four accounts, and at that point the add
                // row is dimmed and disabled.
                if(hList.length >= 5) {
                    if(groupPosition == 0) {
                        convertView.setEnabled(false);
                        convertView.setAlpha(0.25f);
                    }
                }
            }
            else {
                convertView = mInflater.inflate(R.layout.drawer_item, parent, false);

                TextView item_title = convertView.findViewById(R.id.tvDrawerText);
                ImageView item_icon = convertView.findViewById(R.id.imageView9);

                item_title.setText(hList[groupPosition]);

                // The icons follow the header order in setDrawerAdapter. Reordering those names
                // means updating this chain, the click listeners and drawerItemTapped together.
                if(groupPosition == 0) {
                    setLeftIcon(item_title, R.drawable.drawer_settings_24);
                }
                else if(groupPosition == 1) {
                    setLeftIcon(item_title, R.drawable.drawer_add_24dp);
                }
                else if(groupPosition == 2) {
                    setLeftIcon(item_title, R.drawable.drawer_credit_24);
                }
                else if(groupPosition == 3) {
                    setLeftIcon(item_title, R.drawable.ic_geofence_24dp);
                }
                else if(groupPosition == 4) {
                    setLeftIcon(item_title, R.drawable.drawer_customization_24dp);
                }
                else if(groupPosition == 5) {
                    setLeftIcon(item_title, R.drawable.drawer_toll_24);
                }
                else if(groupPosition == 6) {
                    setLeftIcon(item_title, R.drawable.running_time_24);
                }
                else if(groupPosition == 7) {
                    setLeftIcon(item_title, R.drawable.data_table_24);
                }
                else if(groupPosition == 8) {
                    setLeftIcon(item_title, R.drawable.ic_fleet_24);
                }
                else if(groupPosition == 9) {
                    setLeftIcon(item_title, R.drawable.ic_fleet_24);
                }
                else if(groupPosition == 10) {
                    setLeftIcon(item_title, R.drawable.backup_restore_24);
                }
                else if(groupPosition == 11) {
                    setLeftIcon(item_title, R.drawable.version_icon_24);
                }
                else if(groupPosition == 12) {
                    setLeftIcon(item_title, R.drawable.drawer_logout_24);
                }

                // Only the two expandable rows show an open or closed arrow, which tracks
                // isExpanded.
                if(groupPosition == 4 || groupPosition == 7) {
                    item_icon.setVisibility(View.VISIBLE);

                    if(isExpanded) {
                        item_icon.setImageResource(R.drawable.ic_drawer_opened);
                    }
                    else {
                        item_icon.setImageResource(R.drawable.ic_drawer_closed);
                    }
                }
                else {
                    item_icon.setVisibility(View.GONE);
                }

                // Geo-fences is always drawn dimmed and disabled in menu mode.
                if(groupPosition == 3) {
                    convertView.setEnabled(false);
                    convertView.setAlpha(0.25f);
                }

                // Payments is dimmed while this user's "_pay_enforce" preference is "0", which is
                // also its default when the preference is missing.
                if(pref.getString(account.getString("username", "") + "_pay_enforce", "0").equals("0")) {
                    if (groupPosition == 2) {
                        convertView.setEnabled(false);
                        convertView.setAlpha(0.25f);
                    }
                }
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child rows use a white label on their own selector background. Customization
            // children get icons by index 0 to 4, while every Reports child shares one icon.
            convertView = mInflater.inflate(R.layout.drawer_item, parent, false);
            convertView.setBackgroundResource(R.drawable.drawer_list_selector_2);

            TextView item_title = convertView.findViewById(R.id.tvDrawerText);
            ImageView item_icon = convertView.findViewById(R.id.imageView9);

            item_title.setTextColor(Color.WHITE);
            item_title.setText(getChild(groupPosition, childPosition).toString());

            item_icon.setVisibility(View.GONE);

            if(groupPosition == 4) {
                if(childPosition == 0) {
                    setLeftIcon(item_title, R.drawable.delivery_truck_24);
                }
                else if(childPosition == 1) {
                    setLeftIcon(item_title, R.drawable.thermometer_24);
                }
                else if(childPosition == 2) {
                    setLeftIcon(item_title, R.drawable.ic_on_off_settings);
                }
                else if(childPosition == 3) {
                    setLeftIcon(item_title, R.drawable.ic_tank_truck_24dp);
                }
                else if (childPosition == 4) {
                    setLeftIcon(item_title, R.drawable.tank_24);
                }
            }
            else if(groupPosition == 7) {
                setLeftIcon(item_title, R.drawable.data_table_24);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Builds a new adapter for the current mode and installs it. It is called on each mode toggle,
     * after an account is deleted or switched, and on resume.
     */
    private void setDrawerAdapter() {
        if(isListToggled) {
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            // Every stored account is read, and the logged-in user is skipped in the loop, so only
            // other accounts are listed.
            String query = "SELECT ALL _id,* FROM other_acc";
            Cursor cursor = database.rawQuery(query, null);

            List<String> otherAcc = new ArrayList<>();

            // "Add Account" is added first, so stored accounts start at group position 1.
            otherAcc.add("Add Account");

            while(cursor.moveToNext()) {
                String u_name = cursor.getString(cursor.getColumnIndex("username"));

                if(!account.getString("username", "").equals(u_name)) {
                    otherAcc.add(u_name);
                }
            }

            String[] hList = new String[otherAcc.size()];
            hList = otherAcc.toArray(hList);

            HashMap<String, String[]> chMap = new HashMap<>();

            for(String h : hList) {
                chMap.put(h, new String[]{});
            }

            DrawerExpandableAdapter drawerAdapter = new DrawerExpandableAdapter(hList, chMap);
            drawerList.setAdapter(drawerAdapter);
        }
        else {
            // These positions are fixed throughout this screen: Customization is 4, Reports is 7,
            // and the other indexes match the cases in drawerItemTapped.
            String[] hList = {"Settings", "Add Device", "Payments", "Geo-fences", "Customization", "Toll Plazas", "Running Hours", "Reports", "Manage Groups", "Vehicle List", "Backup/Restore", "App Version", "Logout"};
            HashMap<String, String[]> chMap = new HashMap<>();

            for(int i = 0; i < hList.length; i++) {
                String n = hList[i];

                String[] chList;

                switch (n) {
                    case "Reports":
                        // The child order matches the cases in childItemTapped, from 0 (KM
                        // Summary) to 7 (PDF Documents).
                        chList = new String[]{"KM Summary", "Idle Time Summary", "Run Time Summary", "Engine Idle Hours", "Stop Count", "Overspeed Count", "Travel Report", "PDF Documents"};
                        chMap.put(hList[i], chList);
                        break;

                    case "Customization":
                        // The order matches childItemTapped: 0 opens icon settings, and 1 to 4
                        // open TempSetting in its temp, jcb_ac, tank and diesel modes.
                        chList = new String[]{"Icon Settings", "Temperature Settings", "JCB/RIG/AC Settings", "Tank Level", "Diesel Sensor Settings"};
                        chMap.put(hList[i], chList);
                        break;

                    default:
                        chList = new String[]{};
                        chMap.put(hList[i], chList);
                        break;
                }
            }

            DrawerExpandableAdapter drawerAdapter = new DrawerExpandableAdapter(hList, chMap);

            drawerList.setAdapter(drawerAdapter);
        }
    }

    /**
     * Fills the drawer header with the current username and its initials on a green badge. Tapping
     * the name flips the drawer between menu and account mode, and the same name becomes the
     * screen title.
     */
    private void setCurrentUser(View headerView) {
        ImageView img_c_user = headerView.findViewById(R.id.img_c_user);
        TextView t_c_user = headerView.findViewById(R.id.tv_c_user);

        String u_name = account.getString("username", "");

        StringBuilder name = new StringBuilder();
        String[] name_parts = u_name.split(" ");
        for(String n : name_parts) {
            name.append(n.charAt(0));
        }

        TextDrawable mDrawable = TextDrawable.builder().buildRound(name.toString(), Color.parseColor("#4CAF50"));
        img_c_user.setImageDrawable(mDrawable);

        t_c_user.setText(u_name);

        t_c_user.setOnClickListener(v -> toggleUserSelector(t_c_user));

        setRightIcon(t_c_user, R.drawable.ic_keyboard_arrow_down_18dp);

        setTitle(u_name);
    }

    /**
     * The arrow reflects the mode being entered: up while accounts are listed, down for the menu.
     * The adapter is then rebuilt for that mode.
     */
    private void toggleUserSelector(TextView t_c_user) {
        if(isListToggled) {
            setRightIcon(t_c_user, R.drawable.ic_keyboard_arrow_down_18dp);
        }
        else {
            setRightIcon(t_c_user, R.drawable.ic_keyboard_arrow_up_18dp);
        }
        isListToggled = !isListToggled;
        setDrawerAdapter();
    }

    private void drawerItemTapped(int position, DrawerLayout mDrawerLayout, View view) {
        // The drawer starts closing first, and the chosen action runs 200 ms later on this
        // thread's Handler.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        new Handler().postDelayed(new TimerTask() {
            @Override
            public void run() {
                if(isListToggled) {
                    if (position == 0) {
                        // Login opened with "add_device" set to "ACC" adds another account, as
                        // opposed to "YES", which the menu uses to add a device.
                        startActivity(new Intent(DashboardTabs.this, Login.class).putExtra("add_device", "ACC"));
                    } else {
                        String username = ((TextView)view.findViewById(R.id.tvDrawerText)).getText().toString();

                        DBHelper dbHelper = new DBHelper(DashboardTabs.this);
                        SQLiteDatabase database = dbHelper.getReadableDatabase();

                        // The stored password for the tapped account is read, so switching needs
                        // no new login.
                        String query = "SELECT password FROM other_acc WHERE username=?";
                        Cursor cursor = database.rawQuery(query, new String[]{username});

                        if(cursor.getColumnCount() > 0) {
                            cursor.moveToFirst();
                            String password = cursor.getString(cursor.getColumnIndex("password"));

                            // The chosen account's credentials replace the current ones. Every
                            // later request, the drawer header and the database name now use them.
                            genHelp.addPref("username", username, account, false);
                            genHelp.addPref("password", password, account, false);
                            // The per-user database is reopened for the new username before tabs
                            // and groups are read from it.
                            DashboardTabs.this.database = new LocalDBHelper(DashboardTabs.this, username).getReadableDatabase();
                            // Tabs, tab visibility, header and drawer are rebuilt for the new
                            // account, and refresh_action restarts polling at once with the new
                            // credentials.
                            set_tabs();
                            setTabHiddenOrVisible();

                            if (headerView != null) {
                                setCurrentUser(headerView);
                            }
                            isListToggled = false;
                            setDrawerAdapter();
                            refresh_action();
                        }
                    }
                }
                else {
                    // Menu-mode positions follow the header order. Rows 4 and 7 have no case here
                    // because they expand to their children instead.
                    switch (position) {
                        case 0:
                            genHelp.openActivity(AppSettingsNew.class, null);
                            break;

                        case 1:
                            HashMap<String, Object> addDeviceIntent = new HashMap<>();
                            addDeviceIntent.put("add_device", "YES");
                            genHelp.openActivity(Login.class, addDeviceIntent);
                            break;

                        case 2:
                            Toast.makeText(DashboardTabs.this, "Please contact our team for payment", Toast.LENGTH_SHORT).show();
                            break;

                        case 3:
                            genHelp.openActivity(GeoFences.class, null);
                            break;

                        case 5:
                            openActivityWithIntent(TollFuel.class, "toll");
                            break;

                        case 6:
                            genHelp.openActivity(JcbReports.class, null);
                            break;

                        case 8:
                            genHelp.openActivity(ManageGroups.class, null);
                            break;

                        case 9:
                            genHelp.openActivity(VehiclesList.class, null);
                            break;

                        case 10:
                            show_dia();
                            break;

                        case 11:
                            genHelp.openActivity(WhatsNew.class, null);
                            break;

                        case 12:
                            logout();
                            break;
                    }
                }
            }
        }, 200);
    }

    private void childItemTapped(int groupPosition, int childPosition, DrawerLayout mDrawerLayout) {
        // Same closing delay as drawerItemTapped. Each report or setting screen receives its mode
        // as the "MODE" extra.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        new Handler().postDelayed(() -> {
            if(groupPosition == 4) {
                if(childPosition == 0) {
                    genHelp.openActivity(IconSettings.class, null);
                }
                else if(childPosition == 1) {
                    openActivityWithIntent(TempSetting.class, "temp");
                }
                else if(childPosition == 2) {
                    openActivityWithIntent(TempSetting.class, "jcb_ac");
                }
                else if(childPosition == 3) {
                    openActivityWithIntent(TempSetting.class, "tank");
                }
                else if(childPosition == 4) {
                    openActivityWithIntent(TempSetting.class, "diesel");
                }
            }
            else if(groupPosition == 7) {
                switch (childPosition) {
                    case 0:
                        openActivityWithIntent(ReportPage.class, "KM");
                        break;

                    case 1:
                        openActivityWithIntent(ReportPage.class, "IDLE");
                        break;

                    case 2:
                        openActivityWithIntent(ReportPage.class, "RUN");
                        break;

                    case 3:
                        openActivityWithIntent(ReportPage.class, "E_IDLE");
                        break;

                    case 4:
                        openActivityWithIntent(ReportPage.class, "STOP");
                        break;

                    case 5:
                        openActivityWithIntent(ReportPage.class, "O_SPEED");
                        break;

                    case 6:
                        openActivityWithIntent(traval_report.class, "travel_report");
                        break;

                    case 7:
                        genHelp.openActivity(PdfPicker.class, null);
                        break;
                }
            }
        }, 200);
    }

    /**
     * Seeds the "map_mode" preference with "norm".
     */
    private void addPrefsIfNot() {
        genHelp.addPref("map_mode", "norm", pref, true);
    }

    /**
     * Re-filters the records from the last refresh for the newly selected tab. It cancels pending
     * geocoding, collects allList records whose IMEI belongs to the group, sorts them and starts
     * fresh address lookups for the new list.
     */
    private void filter_group() {
        imeiList.clear();

        if(addressTasks.size() > 0) {
            for(AsyncTask task : addressTasks) {
                if(task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
        }

        ArrayList<String> filter_list = new ArrayList<>();

        String query = "SELECT ALL _id, vImei FROM vehicles WHERE vGroup=?";
        // "ALL" and an empty "UN-GROUPED" normally return no rows here. In that case set_adapter
        // rebuilds from storedData, and its group rule then shows every vehicle.
        Cursor cursor = database.rawQuery(query, new String[]{selected_group});

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String filter_imei = cursor.getString(cursor.getColumnIndex("vImei"));

                for(String vDetails : allList) {

                    // The match is a substring test over the whole record, not a compare of the
                    // IMEI field alone.
                    if(vDetails.contains(filter_imei)) {

                        filter_list.add(vDetails);
                        imeiList.add(filter_imei);
                    }
                }
            }
        }
        else {
            if(!storedData.equals("")) {
                set_adapter(storedData);
            }
        }
        cursor.close();

        if(filter_list.size() > 0) {
            // Records start with the vehicle name, so sorting the strings orders the grid by name.
            Collections.sort(filter_list);

            if(adapter != null) {
                adapter.reFill(filter_list, expiryList);
                adapter.notifyDataSetChanged();

                searchList = filter_list;
            }
            else {
                gridView.setAdapter(null);

                searchList.clear();
            }

            // Addresses are looked up again because the new list reuses the "loading" records from
            // allList.
            addressTasks.clear();

            for (int i = 0; i < filter_list.size(); i++) {
                addressTask = new GetAddress(adapter, i, filter_list);
                addressTask.execute();

                addressTasks.add(addressTask);
            }
        }
    }

    public static DashboardTabs getInstance() {
        return dashboardTabs;
    }

    /**
     * Polling stops here only when the screen is not heading to a map or multi-vehicle view; any
     * failure while cancelling is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!pauseFlag) {
            try {
                timer.cancel();
                timerTask.cancel();

                if (mTask != null) {
                    if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
                        mTask.cancel(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Single-column mode wins on any device. Otherwise tablets get three columns and phones
        // two.
        boolean checkBoxPref = sharedPref.getBoolean("pref_single_column", false);

        if(checkIsTablet()) {
            if(checkBoxPref) {
                gridView.setNumColumns(1);
            }
            else {
                gridView.setNumColumns(3);
            }
        }
        else {
            if(checkBoxPref) {
                gridView.setNumColumns(1);
            }
            else {
                gridView.setNumColumns(2);
            }
        }

        // After a detail screen the first timer is still running, so only the flag is reset.
        // Otherwise polling starts fresh.
        if (!pauseFlag) {
            runTask();
        } else {
            pauseFlag = false;
        }

        // The groups table may have changed in a settings screen, so tab visibility is checked
        // again.
        setTabHiddenOrVisible();

        // The drawer always returns to menu mode, and the header is redrawn in case the account
        // changed elsewhere.
        if(isListToggled) {
            isListToggled = false;
            setDrawerAdapter();

            if(headerView != null) {
                setCurrentUser(headerView);
            }
        }
    }

    /**
     * Sends one refresh request immediately, then re-sends on a timer every refresh interval. The
     * parameters are captured once, so a change of credentials needs a new runTask, which is what
     * refresh_action provides.
     */
    public void runTask() {
        int interval = getRefreshInterval() * 1000;

        final HashMap<String, String> params = new HashMap<>();
        params.put("req_type", "refresh");
        params.put("u_name", account.getString("username", ""));
        params.put("pass", account.getString("password", ""));
        params.put("imei", "ALL");

        // The spinner shows until processFinish handles the "refresh" reply.
        progressBar.setVisibility(View.VISIBLE);

        mTask = new HttpTask(this, "https://fleet-tracker.example/app_live.php", params, null);
        mTask.execute();

        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer's thread. A tick is skipped while the previous
                    // request is still running, so requests never overlap.
                    if(mTask.getStatus() == AsyncTask.Status.RUNNING) {
                        Log.v(TAG, "Still Running");
                    }
                    else {
                        mTask = new HttpTask(DashboardTabs.this, "https://fleet-tracker.example/app_live.php", params, null);
                        mTask.execute();
                    }
                }
            };
            // The first timed tick waits one full interval, since a request was already sent
            // above.
            timer.scheduleAtFixedRate(timerTask, interval, interval);
        }
        catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Shows the tab bar only when at least one named group exists besides "UN-GROUPED"; otherwise
     * only the grid is shown.
     */
    private void setTabHiddenOrVisible() {
        List<String> groupList = new ArrayList<>();

        String query = "SELECT ALL _id, name FROM veh_groups";
        Cursor cursor = database.rawQuery(query, null);

        while(cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));

            if(!name.equals("UN-GROUPED")) {
                groupList.add(name);
            }
        }
        cursor.close();

        if(groupList.size() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Non-digit characters other than dots are stripped before parsing, so "30 sec" gives 30 and
     * the timer then fires every 30,000 ms. A value that is left empty or still contains a dot
     * makes parseInt throw.
     */
    private int getRefreshInterval() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int refresh = Integer.parseInt(sharedPref.getString("pref_refresh_interval", "60").
                replaceAll("[^\\d.]", ""));

        return refresh;
    }

    /**
     * Estimates the screen diagonal in inches from its pixel size and density. For example,
     * 1080×1920 at about 420 dpi gives roughly 2.57 by 4.57 inches, a 5.2-inch diagonal, so it
     * counts as a phone.
     */
    private boolean checkIsTablet() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float w = metrics.widthPixels / metrics.xdpi;
        float h = metrics.heightPixels / metrics.ydpi;
        double diagonal = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));

        return diagonal >= 7;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling timer for good, and cancels the last request if it is still pending.
        timer.cancel();
        timerTask.cancel();
        try {
            mTask.cancel(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);

        // An open drawer absorbs the back press; otherwise the double-press exit check runs.
        if(layout.isDrawerOpen(GravityCompat.START)) {
            layout.closeDrawer(GravityCompat.START);
        }
        else {
            exit_app();
        }
    }

    private void exit_app() {
        // A second press within 1000 ms of the previous one leaves the screen. Each press restarts
        // the window, whether it exits or only shows the toast.
        if (back_pressed_time + 1000 > System.currentTimeMillis()) {
            super.onBackPressed();
        }
        else {
            Toast.makeText(this, "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }

        back_pressed_time = System.currentTimeMillis();
    }

    /**
     * Confirming only sends the unsubscribe request. The actual sign-out and cleanup happen in
     * processFinish once the server replies "done".
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Rounded);
        builder.setTitle("Confirm")
                .setMessage("Do you want logout?")
                .setPositiveButton("Yes", (dialog, which) -> subUnsubFCM("0"))
                .setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Registers ("1") or unregisters ("0") this device's push token for the current user. A cached
     * token is used when present; otherwise one is fetched and cached first. The AtomicReference
     * lets the async listener set the token while the lambda's captured variable stays effectively
     * final.
     */
    private void subUnsubFCM(String request) {
        String uName = account.getString("username", "");
        AtomicReference<String> token = new AtomicReference<>(pref.getString("FCM_TOKEN", ""));

        if(token.get().equals("")) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {
                        // When the token cannot be fetched, nothing is sent. For registration,
                        // "fcm_registered" stays unset, so the next onCreate tries again.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        token.set(task.getResult().getToken());
                        genHelp.addPref("FCM_TOKEN", token.get(), pref, false);

                        final HashMap<String, String> params = new HashMap<>();
                        params.put("username", uName);
                        params.put("reg_id", token.get());
                        params.put("notify", request);
                        params.put("req_type", "fcm");

                        HttpTask task1;

                        // Registration runs silently, while unregistering shows a "Logging out..."
                        // progress dialog.
                        if(request.equals("1")) {
                            task1 = new HttpTask(DashboardTabs.this, "https://fleet-tracker.example/add_to_fcm.php", params, null);
                        }
                        else {
                            task1 = new HttpTask(DashboardTabs.this, "https://fleet-tracker.example/add_to_fcm.php", params, genHelp.createProDia("Logging out..."));
                        }

                        task1.execute();
                    });
        }
        else {
            final HashMap<String, String> params = new HashMap<>();
            params.put("username", uName);
            params.put("reg_id", token.get());
            params.put("notify", request);
            params.put("req_type", "fcm");

            HttpTask task1;

            if(request.equals("1")) {
                task1 = new HttpTask(DashboardTabs.this, "https://fleet-tracker.example/add_to_fcm.php", params, null);
            }
            else {
                task1 = new HttpTask(DashboardTabs.this, "https://fleet-tracker.example/add_to_fcm.php", params, genHelp.createProDia("Logging out..."));
            }

            task1.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        SearchManager searchManager = (SearchManager) this.getSystemService(
                Context.SEARCH_SERVICE);
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search view comes from the menu item's action view and is set up with this
        // activity's searchable configuration.
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchVehicles(s);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text ends the search and restores the group list saved in
                // searchList.
                if(TextUtils.isEmpty(s) || s.equals("")) {
                    searchFlag = false;
                    nList.clear();
                    if(adapter != null) {
                        adapter.reFill(searchList, expiryList);
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    searchVehicles(s);
                }

                return true;
            }
        });

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search box has the same effect as clearing it.
                searchFlag = false;
                nList.clear();
                if(adapter != null) {
                    adapter.reFill(searchList, expiryList);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_refresh) {
                refresh_action();

        } else if (item.getItemId() == R.id.action_view_all) {
                // Polling keeps running so the multi-vehicle screen sees fresh data. It gets the
                // raw last response and the IMEIs of the located vehicles in the current group.
                pauseFlag = true;

                Intent view_multiple_intent = new Intent(this, MultipleVehicles.class);
                view_multiple_intent.putExtra("storedData", storedData);
                view_multiple_intent.putStringArrayListExtra("imeiList", (ArrayList<String>) imeiList);
                startActivity(view_multiple_intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters searchList by vehicle name, ignoring case. For example, "tr" matches "Truck 7" and
     * "Tractor". Queries shorter than two characters leave the grid unchanged.
     */
    private void searchVehicles(String s) {
        if (s.length() >= 2) {
            searchFlag = true;
            ArrayList<String> temp = new ArrayList<>();
            for(String bookmark : searchList) {
                String[] check = bookmark.split("!");
                if (check[0].toLowerCase().contains(s.toLowerCase())) {
                    temp.add(bookmark);
                }
            }
            nList = temp;

            if(adapter != null) {
                adapter.reFill(nList, expiryList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels the current timer and request, then starts over. The try absorbs the exception if
     * nothing was scheduled yet.
     */
    private void refresh_action() {
        try {
            timer.cancel();
            timerTask.cancel();

            if (mTask != null) {
                if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        runTask();
    }

    /**
     * Target screens read "MODE" to choose which report or setting to show.
     */
    private void openActivityWithIntent(Class<?> className, String mode) {
        Intent intent = new Intent(this, className);
        intent.putExtra("MODE", mode);
        startActivity(intent);
    }

    private void show_dia() {
        final CharSequence[] items = {"Backup", "Restore"};
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Rounded)
                .setTitle("Backup/Restore")
                .setItems(items, (dialog, which) -> {
                    String selected = (String) items[which];
                    switch (selected) {
                        case "Backup":
                            backup();
                            break;

                        case "Restore":
                            restore();
                            break;
                    }
                })
                .show();
    }

    /**
     * Restores the current user's database, together with the LocalDB file, from the app's
     * external Backups folder. It only goes ahead when "<username>.db" exists there and the
     * password typed matches the stored one.
     */
    private void restore() {
        String databaseName = account.getString("username", "");
        File backupDB = new File(getExternalFilesDir("Files"), "Secure Track/Backups/" + databaseName + ".db");
        Log.v(TAG, backupDB.toString());

        if (backupDB.exists()) {
            AlertDialog dialog = genHelp.customDialog("Enter Password", R.layout.add_toll, true, "Restore", "Cancel", true);
            dialog.show();

            EditText enter_pass = dialog.findViewById(R.id.tollName);
            enter_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            enter_pass.setGravity(Gravity.CENTER);
            enter_pass.setHint("Enter Password");

            (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setOnClickListener(v -> {
                // An empty entry and a wrong password are both rejected on the field itself, and
                // the dialog stays open.
                if(enter_pass.getText().toString().equals("")) {
                    enter_pass.setError("Please provide valid password");
                }
                else if(enter_pass.getText().toString().equals(account.getString("password", ""))){
                    try {
                        File sdCard = getExternalFilesDir("Files");
                        File data = getDatabasePath(databaseName).getParentFile();

                        File sd_backup_dir = new File(getExternalFilesDir("Files"), "Secure Track/Backups");

                        if(!sd_backup_dir.exists()) {
                            sd_backup_dir.mkdirs();
                        }

                        // Nothing is copied, and the dialog stays open, when the external
                        // directory is not writable.
                        if (sdCard.canWrite()) {
                            // java.io.File collapses the doubled slashes, so this is the same
                            // Backups folder that the existence check used.
                            String backupDBPath = "//Secure Track//Backups//" + databaseName + ".db";
                            File currentDB = new File(data, databaseName);
                            File currentLocalDB = new File(data, "LocalDB");

                            File backupLocalDB = new File(sdCard, "//Secure Track//Backups//LocalDB.db");
                            File backupUserDB = new File(sdCard, backupDBPath);

                            // Both sources are opened before anything else, so a missing
                            // LocalDB.db throws here before the current files are touched.
                            FileChannel userSrc = new FileInputStream(backupUserDB).getChannel();
                            FileChannel localSrc = new FileInputStream(backupLocalDB).getChannel();

                            // The open connection is closed before its file is overwritten, then opened on the restored one
                            database.close();
                            // Opening a FileOutputStream truncates the current file, which the
                            // copy below then refills.
                            FileChannel userDst = new FileOutputStream(currentDB).getChannel();
                            FileChannel localDst = new FileOutputStream(currentLocalDB).getChannel();

                            userDst.transferFrom(userSrc, 0, userSrc.size());
                            localDst.transferFrom(localSrc, 0, localSrc.size());
                            // The connection is reopened on the restored file before the channels
                            // are closed.
                            database = new LocalDBHelper(this, databaseName).getReadableDatabase();

                            userSrc.close();
                            localSrc.close();
                            userDst.close();
                            localDst.close();

                            Toast.makeText(this, "Please Wait...", Toast.LENGTH_SHORT).show();
                            Toast.makeText(this, "Restored successfully", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        // Any copy failure is shown with the exception text. The connection may
                        // then still be closed from the step above.
                        Toast.makeText(this, "Operation Failed\nReason : " + e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    enter_pass.setError("Password Invalid");
                }
            });
        } else {
            Toast.makeText(this, "No Backup Found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies every database file of the app except journal files to the external Backups folder,
     * adding ".db" to each name. For example, "LocalDB" becomes "LocalDB.db" and a user database
     * named after its username becomes "<username>.db". restore later reads those same names back.
     */
    private void backup() {

        File sdCard = getExternalFilesDir("Files");
        File data = getDatabasePath("LocalDB").getParentFile();

        File backup_dir = new File(getExternalFilesDir("Files"), "Secure Track/Backups");

        if(!backup_dir.exists()) {
            backup_dir.mkdirs();
        }

        // The database folder is found from LocalDB's path, so all per-user databases sitting
        // beside it are copied too.
        for (File currentDB : data.listFiles()) {

            if (currentDB.isFile()) {

                String s = currentDB.getName();

                if(!s.contains("journal")) {
                    String backupDBPath = "Secure Track/Backups/" + s + ".db";
                    File sourceDB = new File(data, s);
                    File targetDB = new File(sdCard, backupDBPath);

                    try (FileChannel src = new FileInputStream(sourceDB).getChannel();
                         FileChannel dst = new FileOutputStream(targetDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());

                        File backup_file = new File(getExternalFilesDir("Files"), backupDBPath);
                        // The copied file is handed to the media scanner so that file browsers can
                        // see it.
                        MediaScannerConnection.scanFile(this, new String[]{backup_file.toString()}, null, null);

                        Toast.makeText(this, "Please Wait...", Toast.LENGTH_SHORT).show();

                        Toast.makeText(this, "Backup Created", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        // A failure on one file is shown as a toast, and the loop goes on with the
                        // next file.
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    /**
     * Rebuilds the group tabs from the current user's groups table. Named groups come first in
     * query order, then "UN-GROUPED" only if some vehicle is in it, then "ALL" always last. For
     * example, rows A, UN-GROUPED, B with ungrouped vehicles give the tabs A, B, UN-GROUPED, ALL.
     */
    public void set_tabs() {
        List<String> groups = new ArrayList<>();

        String query = "SELECT ALL _id, name FROM veh_groups";
        Cursor cursor = database.rawQuery(query, null);

        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if(name.equals("UN-GROUPED")) {
                    if(hasUnGroupedVehicles()) {
                        groups.add(name);
                    }
                }
                else {
                    groups.add(name);
                }
            }
        }
        cursor.close();

        List<String> temp = new ArrayList<>();

        for(String group : groups) {
            if(!group.equals("UN-GROUPED")) {
                temp.add(group);
            }
        }

        if(groups.contains("UN-GROUPED")) {
            temp.add("UN-GROUPED");
        }

        temp.add("ALL");

        groups = temp;

        // Tabs are replaced wholesale, so on an account switch no group from the previous user
        // remains.
        tabLayout.removeAllTabs();

        if(groups.size() > 0) {
            for(int i = 0; i < groups.size(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(groups.get(i)));
            }

            // The name of whichever tab the layout now reports as selected becomes the current
            // group and is stored under "sel_grp".
            int position = tabLayout.getSelectedTabPosition();

            TabLayout.Tab tab = tabLayout.getTabAt(position);

            if(tab != null) {
                try {
                    selected_group = tab.getText().toString();
                    genHelp.addPref("sel_grp", selected_group, pref, false);
                }
                catch (Exception e) {
                    Log.v(TAG, e.toString());
                }
            }
        }
    }

    private boolean hasUnGroupedVehicles() {
        // try-with-resources closes the cursor once the count is read.
        String query = "SELECT ALL _id, * FROM vehicles WHERE vGroup='UN-GROUPED'";
        try (Cursor cursor = database.rawQuery(query, null)) {
            return cursor.getCount() > 0;
        }
    }

    @Override
    public void processFinish(String storedData, String attribute, HashMap<String, String> params) {
        // Every HttpTask started here echoes its params back, and req_type picks the branch that
        // handles the reply.
        String req_type = params.get("req_type");

        switch (req_type) {
            case "refresh":
                progressBar.setVisibility(View.INVISIBLE);

                // Credential and server errors are only shown. The grid keeps its previous content
                // and storedData is not replaced.
                if(storedData.equalsIgnoreCase("Invalid Credentials")
                        || storedData.startsWith("Error")) {

                    Toast.makeText(this, storedData, Toast.LENGTH_SHORT).show();
                }
                else if(storedData.equals("nodata")) {
                    // "nodata" removes the grid adapter. A later successful refresh then builds a
                    // new one in set_adapter.
                    Toast.makeText(this, "No data", Toast.LENGTH_SHORT).show();
                    gridView.setAdapter(null);
                }
                else {
                    this.storedData = storedData;

                    set_adapter(storedData);
                }

                break;

            case "fcm":
                String req = params.get("notify");

                if(storedData.equalsIgnoreCase("done")) {
                    // On a confirmed unsubscribe, the stored credentials and the registration
                    // marker are cleared so the next login registers again. Then the account's row
                    // and database are deleted and the screen is swapped for Login.
                    if (req.equals("0")) {
                        genHelp.removePref("remember", account);
                        genHelp.removePref("username", account);
                        genHelp.removePref("password", account);
                        genHelp.removePref("fcm_registered", pref);

                        deleteUserInfo(params.get("username"));

                        genHelp.openActivity(Login.class, null);
                        finish();
                    } else {
                        genHelp.addPref("fcm_registered", "YES", pref, false);
                    }
                }
                else {
                    Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
                break;

            case "f_s_file":
                if(!storedData.equals("") && !storedData.startsWith("Error")) {
                    // The table is stored first, then its file id is saved, so set_adapter stops
                    // requesting it while the server keeps sending the same f_s_file.
                    String imei = params.get("imei");

                    parseIncomingData(storedData, imei);
                    genHelp.addPref(imei + "_f_s_file", params.get("f_s_file"), pref, false);
                }
                break;
        }
    }

    /**
     * Removes an account's other_acc row and deletes the database file named after that username.
     * A failed file delete is only logged.
     */
    private void deleteUserInfo(String username) {
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        database.delete("other_acc", "username=?", new String[]{username});
        try {
            getDatabasePath(username).delete();
        }
        catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds every vehicle record from one refresh response. It saves the raw JSON, cancels old
     * geocoding and clears the per-refresh lists. For each vehicle it builds a "!" record, keeps
     * the selected group's records, then refreshes the grid and starts address lookups. A missing
     * JSON key throws out of the loop; the outer catch only logs it, and the grid is left as it
     * was.
     */
    private void set_adapter(String storedData) {
        genHelp.addPref("last_live_data", storedData, pref, false);

        if(addressTasks.size() > 0) {
            for(AsyncTask task : addressTasks) {
                if(task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
        }

        imeiList.clear();

        allList.clear();

        expiryList.clear();

        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(storedData);

            for (int i = 0; i < jArray.length(); i++) {

                JSONObject one_obj = jArray.getJSONObject(i);

                String imei = one_obj.getString("imei");

                if(imei.equals(selectedImei)) {
                    // The selected vehicle's raw JSON is broadcast on every refresh, so an open
                    // map screen can follow it live.
                    genHelp.setInnerBroadcast(LIVE_DATA, "data", one_obj.toString());
                }

                // Expiry reminders are built from every vehicle in the response, not only those in
                // the selected group.
                checkAndAdd(one_obj);

                String ac = one_obj.getString("status");
                String ign = one_obj.getString("idle_flag");
                String time = one_obj.getString("time");
                String temp = one_obj.getString("temp");
                String idleTime = one_obj.getString("idle_time");
                String jcbRig = one_obj.getString("jcb_rig");
                String sLites = one_obj.getString("s_lites");
                String ex_date = one_obj.getString("ex_date");
                String rtcDate = one_obj.getString("rtc_date");
                String fuelLevel = one_obj.getString("fuel_level");
                String c_volt = one_obj.getString("c_volt");
                String t_height = one_obj.getString("t_height");
                String f_s = one_obj.getString("f_s");
                String f_s_file = one_obj.getString("f_s_file");
                String fuelReplace = "N/A";

                // Only vehicles flagged "Y" have a fuel lookup table. For all others fuelReplace
                // stays "N/A".
                if(f_s.equals("Y")) {

                    // A file id that differs from the one stored for this IMEI triggers a
                    // download. That request repeats on each refresh until processFinish saves the
                    // new id.
                    if(!f_s_file.equals(pref.getString(imei + "_f_s_file", ""))) {
                        getLookupTableFromServer(imei, f_s_file);
                    }

                    // The conversion runs only when this vehicle's "_diesel" preference is "YES".
                    if(pref.getString(imei + "_diesel", "").equals("YES")) {
                        String rawFuel = one_obj.getString("fuel_level");

                        try {
                            int raw_value = Integer.parseInt(rawFuel);

                            /*Fuel Conversion*/

                            SparseIntArray lookupTable = getFuelLookupTable(imei);

                            // B maps each sensor key to the next key, and A maps each table value
                            // to the next value. Together they describe every segment between two
                            // neighbouring lookup points.
                            SparseIntArray sparseIntArrayA = new SparseIntArray();
                            SparseIntArray sparseIntArrayB = new SparseIntArray();

                            for (int k = 0; k < lookupTable.size() - 1; k++) {
                                sparseIntArrayB.put(lookupTable.keyAt(k), lookupTable.keyAt((k + 1)));
                                sparseIntArrayA.put(lookupTable.get(lookupTable.keyAt(k))
                                        , lookupTable.get((lookupTable.keyAt(k + 1))));
                            }
                            sparseIntArrayB.put(lookupTable.keyAt(lookupTable.size() - 2)
                                    , lookupTable.keyAt(lookupTable.size() - 1));
                            sparseIntArrayA.put(lookupTable.get(lookupTable.keyAt(lookupTable.size() - 2))
                                    , lookupTable.get(lookupTable.keyAt(lookupTable.size() - 1)));

                            // The j-th entries of A and B are read as one segment. They line up as
                            // long as the table's values rise together with its keys.
                            for (int j = 0; j < sparseIntArrayB.size(); j++) {
                                int sparseIntArrayBkey = sparseIntArrayB.keyAt(j);
                                int valueB = sparseIntArrayB.get(sparseIntArrayBkey);

                                int sparseIntArrayAkey = sparseIntArrayA.keyAt(j);
                                int valueA = sparseIntArrayA.get(sparseIntArrayAkey);

                                if (raw_value >= sparseIntArrayBkey && raw_value <= valueB) {

                                    // Linear interpolation between the two lookup points around the raw reading
                                    double output = (double) (valueA - sparseIntArrayAkey) * (((raw_value - sparseIntArrayBkey) * 100) / (valueB - sparseIntArrayBkey)) / 100.0 + sparseIntArrayAkey;
                                    // Example: with points 100→0 and 300→1000, a raw reading of
                                    // 175 gives (75×100)/200 = 37, since the integer percentage is
                                    // truncated. That leads to 1000×37/100.0 = 370.0, which is
                                    // divided by ten and shown as "37.0".
                                    fuelReplace = String.format(Locale.ENGLISH ,"%.1f", output / 10.0);
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any failure while parsing or converting is logged, and fuelReplace
                            // stays "N/A".
                            Log.v(TAG, e.getLocalizedMessage());

                            StackTraceElement[] trace = e.getStackTrace();

                            for(StackTraceElement t1 : trace) {
                                Log.v(TAG, t1.toString());
                            }
                        }

                    }
                    else {
                        fuelReplace = "N/A";
                    }
                }

                // Blank fields become "N/A", and a blank fuel level becomes "0", so no record
                // field is empty when it is split later.
                if(temp.equals("")) {
                    temp = "N/A";
                }

                if(jcbRig.equals("")) {
                    jcbRig = "N/A";
                }

                if(sLites.equals("")) {
                    sLites = "N/A";
                }

                if(fuelLevel.equals("")) {
                    fuelLevel = "0";
                }

                if(c_volt.equals("")) {
                    c_volt = "N/A";
                }

                if(t_height.equals("")) {
                    t_height = "N/A";
                }

                String lastStopped = "0";

                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                try {
                    Date date = timeFormat.parse(time);
                    Date rtc = timeFormat.parse(rtcDate);

                    // lastStopped is the whole number of minutes from "time" to "rtc_date";
                    // readings 45 minutes 30 seconds apart give "45". If either value fails to
                    // parse, it stays "0".
                    lastStopped = String.valueOf(((rtc.getTime() - date.getTime()) / 1000) / 60);
                } catch (Exception e) {

                }

                String group_query = "SELECT ALL _id, vImei FROM vehicles WHERE vGroup=?";
                // The group's IMEIs are queried again for every vehicle, and the cursor is closed
                // at the end of each pass.
                Cursor all_cursor = database.rawQuery(group_query, new String[]{selected_group});

                String vName = one_obj.getString("vehicle");

                // Record layout: 0 name, 1 lat, 2 lng, 3 status, 4 imei, 5 idle_flag, 6 speed, 7
                // time, 8 address (a loading placeholder until GetAddress fills it), 9 temp, 10
                // idle_time, 11 jcb_rig, 12 s_lites, 13 ex_date, 14 rtc_date, 15 fuel_level, 16
                // c_volt, 17 t_height, 18 converted fuel, 19 minutes since stop.
                String v_details = vName + "!" + one_obj.getString("lat") + "!" + one_obj.getString("lng") + "!" + ac + "!" + imei + "!" + ign + "!" + one_obj.getString("speed") + "!" + time + "!loading. . .!" + temp + "!" + idleTime + "!" + jcbRig + "!" + sLites + "!" + ex_date + "!" + rtcDate + "!" + fuelLevel + "!" + c_volt + "!" + t_height + "!" + fuelReplace + "!" + lastStopped;
                allList.add(v_details);

                // When the selected group has vehicles, only those IMEIs are shown. When it has
                // none, every vehicle is shown, but only for "UN-GROUPED" or "ALL".
                if(all_cursor.getCount() > 0) {

                    while(all_cursor.moveToNext()) {
                        String filter_imei = all_cursor.getString(all_cursor.getColumnIndex("vImei"));
                        if(filter_imei.equals(imei)) {
                            list.add(vName + "!" + one_obj.getString("lat") + "!" + one_obj.getString("lng") + "!" + ac + "!" + imei + "!" + ign + "!" + one_obj.getString("speed") + "!" + time + "!loading. . .!" + temp + "!" + idleTime + "!" + jcbRig + "!" + sLites + "!" + ex_date + "!" + rtcDate + "!" + fuelLevel + "!" + c_volt + "!" + t_height + "!" + fuelReplace + "!" + lastStopped);

                            double xAxis = Double.parseDouble(one_obj.getString("lat"));
                            double yAxis = Double.parseDouble(one_obj.getString("lng"));
                            LatLng latLng = new LatLng(xAxis, yAxis);

                            // Only vehicles with a real position are passed on for the
                            // multi-vehicle view.
                            if(!latLng.equals(new LatLng(0, 0))) {

                                imeiList.add(imei);
                            }
                        }
                    }
                }
                else {
                    if (selected_group.equals("UN-GROUPED") || selected_group.equals("ALL")) {

                        list.add(vName + "!" + one_obj.getString("lat") + "!" + one_obj.getString("lng") + "!" + ac + "!" + imei + "!" + ign + "!" + one_obj.getString("speed") + "!" + time + "!loading. . .!" + temp + "!" + idleTime + "!" + jcbRig + "!" + sLites + "!" + ex_date + "!" + rtcDate + "!" + fuelLevel + "!" + c_volt + "!" + t_height + "!" + fuelReplace + "!" + lastStopped);

                        double xAxis = Double.parseDouble(one_obj.getString("lat"));
                        double yAxis = Double.parseDouble(one_obj.getString("lng"));
                        LatLng latLng = new LatLng(xAxis, yAxis);

                        if(!latLng.equals(new LatLng(0, 0))) {

                            imeiList.add(imei);
                        }
                    }
                }

                all_cursor.close();
            }

            if(expiryFlag == false) {
                // By now expiryList holds this refresh's reminders, so the popup can list them.
                showExpiryList();
            }

            // Records start with the vehicle name, so the grid is ordered by name.
            Collections.sort(list);

            Collections.sort(list);

            // A missing adapter means this is the first load or the grid was cleared by "nodata".
            // Otherwise the existing adapter is refilled in place.
            if (gridView.getAdapter() == null) {
                adapter = new CustomAdapter(this, list, expiryList);
                gridView.setAdapter(adapter);

                searchList = list;
            } else {
                adapter.reFill(list, expiryList);
                adapter.notifyDataSetChanged();

                searchList = list;
            }

            addressTasks.clear();

            // execute() queues each task on AsyncTask's serial executor, so addresses arrive in
            // position order and the last one completes the list.
            for (int i = 0; i < list.size(); i++) {
                addressTask = new GetAddress(adapter, i, list);
                addressTask.execute();

                addressTasks.add(addressTask);
            }
        }
        catch (Exception e) {
            Log.v(TAG, "995 " + e.getLocalizedMessage());
        }
    }

    /**
     * Shows the payment reminder only when payment enforcement is on ("1") for this user and some
     * vehicle is expired or near expiry. expiryFlag is set either way, so the check runs only once
     * per instance of this screen.
     */
    private void showExpiryList() {
        String uName = account.getString("username", "");

        boolean enforce = pref.getString(uName + "_pay_enforce", "0").equals("1");

        if(enforce) {
            if(expiryList.size() > 0) {
                AlertDialog dialog = genHelp.customDialog("Payment Reminder", R.layout.layout_expiry_pop, false, null, "Skip", true);
                dialog.show();

                // The button is labelled "Skip", and closing the dialog just lets the dashboard
                // continue.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Skip");

                ListView expiryList = dialog.findViewById(R.id.expiryList);
                ExpiryAdapter adapter = new ExpiryAdapter(DashboardTabs.this.expiryList);
                expiryList.setAdapter(adapter);
            }
        }

        expiryFlag = true;
    }

    /**
     * Lists the expiry entries in the reminder popup. Each row is built from the fields of one
     * "flag!vehicle!imei!ex_date!days" entry.
     */
    private class ExpiryAdapter extends BaseAdapter {
        List<String> expiryList;
        LayoutInflater mInflater;

        public ExpiryAdapter(List<String> list) {
            this.expiryList = list;
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return expiryList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.layout_expiry_item, parent, false);

            TextView vname = convertView.findViewById(R.id.textView88);
            TextView exDate = convertView.findViewById(R.id.textView89);
            TextView days = convertView.findViewById(R.id.textView90);

            String info = expiryList.get(position);

            // Index 1 is the vehicle name, 3 the expiry date in yyyy-MM-dd, and 4 the day count.
            String vehicle = info.split("!")[1];
            String date = info.split("!")[3];
            String daysToEx = info.split("!")[4];

            vname.setText(vehicle);

            try {
                // The date is shown as dd-MM-yyyy. If it cannot be parsed, the row keeps only the
                // vehicle name.
                Date dateObj = sdf1.parse(date);
                date = sdf3.format(dateObj);

                // Flag "1" rows are expired and shown in red with the days overdue. A "0" row with
                // zero days shows "Expiring today".
                if (info.split("!")[0].equals("1")) {
                    exDate.setText("Expired on " + date);
                    days.setText("Over due by " + daysToEx + " days");

                    vname.setTextColor(Color.RED);
                    exDate.setTextColor(Color.RED);
                    days.setTextColor(Color.RED);
                } else {
                    if(daysToEx.equals("0")) {
                        exDate.setText("Expiring today");
                        days.setText("Please recharge now to avoid over dues");
                    }
                    else {
                        exDate.setText("Expires on " + date);
                        days.setText("Subscription remaining for " + daysToEx + " days");
                    }
                }
            } catch (Exception e) {
                Log.v(TAG, e.getLocalizedMessage());
            }

            return convertView;
        }
    }

    /**
     * Adds an entry to expiryList for a vehicle that is expired (flag "1") or due within 30 days
     * (flag "0"). Day counts are measured between calendar days. A blank or unparsable date
     * throws, is logged, and adds nothing.
     */
    private void checkAndAdd(JSONObject jsonObject) {
        try {
            String rtcDate = jsonObject.getString("rtc_date");
            String exDate = jsonObject.getString("ex_date");

            // rtc_date is cut down to its day by formatting it and parsing it back, so the time of
            // day does not affect the count.
            Date rtcDateFormatted = sdf1.parse(sdf1.format(sdf2.parse(rtcDate)));
            Date exDateFormatted = sdf1.parse(exDate);

            String vName = jsonObject.getString("vehicle");
            String vImei = jsonObject.getString("imei");
            String exDateString = jsonObject.getString("ex_date");

            if(isExpired(rtcDate, exDate)) {
                // Days overdue: with the device date 12 days after the expiry day, (difference in
                // ms) / 86,400,000 gives 12.
                int daysDue = (int) ((rtcDateFormatted.getTime() - exDateFormatted.getTime()) / (1000 * 60 * 60 * 24));
                expiryList.add("1!" + vName + "!" + vImei + "!" + exDateString + "!" + daysDue);
            }
            else {
                int daysToExpiry = (int) ((exDateFormatted.getTime() - rtcDateFormatted.getTime()) / (1000 * 60 * 60 * 24));
                // For example, an expiry day 10 days ahead gives "0!…!10". Anything more than 30
                // days away is left out.
                if(daysToExpiry <= 30) {
                    expiryList.add("0!" + vName + "!" + vImei + "!" + exDateString + "!" + daysToExpiry);
                }
            }
        }
        catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * sdf1 holds a calendar day, sdf2 parses the server's full timestamps, and sdf3 formats dates
     * for display.
     */
    private final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private final SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

    /**
     * Reports a vehicle as expired only when enforcement is "1", ex_date is present, and the rtc
     * day is strictly after the expiry day. The expiry day itself is therefore not expired. A
     * parse failure counts as not expired.
     */
    private boolean isExpired(String rtcDate, String exDate) {
        String uName = account.getString("username", "");

        String enforce = pref.getString(uName + "_pay_enforce", "0");
        String profile = pref.getString(uName + "_pay_from", "null");

        if(!exDate.equals("")) {
            if(!enforce.equals("1")) {
                return false;
            }
            else {
                try {
                    Date exDateOb = sdf1.parse(exDate);
                    rtcDate = sdf1.format(sdf2.parse(rtcDate));
                    Date rtcDateOb = sdf1.parse(rtcDate);

                    return rtcDateOb.after(exDateOb);
                }
                catch (Exception ignore) {

                }
            }
        }

        return false;
    }

    /**
     * Asks the server for one vehicle's fuel lookup table. The reply comes back to processFinish
     * under "f_s_file" along with these params.
     */
    private void getLookupTableFromServer(String imei, String f_s_file) {
        Log.v(TAG, "f_s_file mismatch, getting fuel lookup table from server");

        final HashMap<String, String> params = new HashMap<>();
        params.put("req_type", "f_s_file");
        params.put("u_name", account.getString("username", ""));
        params.put("pass", account.getString("password", ""));
        params.put("imei", imei);
        params.put("f_s_file", f_s_file);

        HttpTask task = new HttpTask(this, "https://tracker.example/get_fuel_data.php", params, null);
        task.execute();
    }

    /**
     * Loads one vehicle's fuel table as integer key-to-value pairs. SparseIntArray keeps its keys
     * sorted, which the segment building in set_adapter relies on. A non-integer entry throws to
     * the caller, whose catch leaves fuel as "N/A".
     */
    private SparseIntArray getFuelLookupTable(String imei) {
        SparseIntArray sparseIntArray = new SparseIntArray();

        String query = "SELECT fKey, fVal FROM fuelTable WHERE imei=?";
        Cursor cursor = database.rawQuery(query, new String[]{imei});

        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String k2 = cursor.getString(cursor.getColumnIndex("fKey"));
                String v2 = cursor.getString(cursor.getColumnIndex("fVal"));

                sparseIntArray.put(Integer.parseInt(k2), Integer.parseInt(v2));
            }
        }
        cursor.close();

        return sparseIntArray;
    }

    private void deleteDataFromLookupTable(String imei) {
        try {
            // delete returns the number of rows removed, and the result only chooses which message
            // is logged.
            long result = database.delete("fuelTable", "imei=?", new String[]{imei});

            if (result != -1) {
                Log.v(TAG, "Lookup table deleted");
            } else {
                Log.v(TAG, "Lookup table not deleted");
            }
        }
        catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Pushes the list to the grid after every fifth finished address, and again when the last one
     * arrives. With 12 records, index runs from 1 to 12 and the grid updates at 5, 10 and 12.
     */
    private void reFill(CustomAdapter adapter, ArrayList<String> list, int index) {
        if(index % 5 == 0) {
            adapter.reFill(list, expiryList);
            adapter.notifyDataSetChanged();
        }
        else if(index == list.size()) {
            adapter.reFill(list, expiryList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the street address for one record of a list in the background. onPostExecute writes
     * the updated record back into that list at the same position.
     */
    private class GetAddress extends AsyncTask<Void, Void, String> {

        int position;
        ArrayList<String> list;
        CustomAdapter adapter;

        GetAddress(CustomAdapter adapter, int position, ArrayList<String> list) {
            this.adapter = adapter;
            this.position = position;
            this.list = list;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Every field is unpacked so the record can be rebuilt with the address in slot 8 and
            // all other fields unchanged.
            String item = list.get(position);
            String address = "Location not found";

            String[] vDetails = item.split("!");
            String vImei = vDetails[4];
            String lat = vDetails[1];
            String lng = vDetails[2];
            String status = vDetails[3];
            String vName = vDetails[0];
            String idle_flag = vDetails[5];
            String speed = vDetails[6];
            String time = vDetails[7];
            String temp = vDetails[9];
            String idleTime = vDetails[10];
            String jcbRig = vDetails[11];
            String sLites = vDetails[12];
            String ex_date = vDetails[13];
            String rtcDate = vDetails[14];
            String fuelLevel = vDetails[15];
            String c_volt = vDetails[16];
            String t_height = vDetails[17];
            String fuelReplace = vDetails[18];
            String lastStopped = vDetails[19];

            Double xAxis = Double.parseDouble(lat);
            Double yAxis = Double.parseDouble(lng);

            // At most one result is requested, in the device's locale.
            Geocoder geocoder = new Geocoder(DashboardTabs.this, Locale.getDefault());
            List<Address> addresses;
            try {
                xAxis.getClass();
                yAxis.getClass();
                addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);

                if (addresses != null) {
                    if (addresses.size() > 0) {

                        if (addresses.get(0).getAddressLine(0) != null) {
                            address = addresses.get(0).getAddressLine(0);
                        }

                        try {
                            if (addresses.get(0).getAddressLine(1) != null) {
                                address += ", " + addresses.get(0).getAddressLine(1);
                            }

                            if (addresses.get(0).getAddressLine(2) != null) {
                                address += ", " + addresses.get(0).getAddressLine(2);
                            }
                        } catch (Exception ignored) {
                            address = "Location not found";
                        }
                    }
                }
            }
            catch (Exception ignore) {
            }

            // Same field order as set_adapter, with the placeholder replaced by the address found,
            // or by "Location not found".
            return vName + "!" + lat + "!" + lng + "!" + status + "!" + vImei + "!" + idle_flag + "!" + speed + "!" + time + "!" + address + "!" + temp + "!" + idleTime + "!" + jcbRig + "!" + sLites + "!" + ex_date + "!" + rtcDate + "!" + fuelLevel + "!" + c_volt + "!" + t_height + "!" + fuelReplace + "!" + lastStopped;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // No adapter means the grid was cleared in the meantime, so the result is dropped.
            if(gridView.getAdapter() != null) {
                list.set(position, s);

                int newPosition = position + 1;

                // While search results exist, the matching result row gets the address too, and
                // the search results are what gets shown.
                if(nList.size() > 0) {
                    String vImei = s.split("!")[4];

                    if(checkIfListContains(nList, vImei)) {
                        int list_position = getIndexInListFor(nList, vImei);

                        nList.set(list_position, s);
                    }

                    reFill(adapter, nList, newPosition);
                }
                else if(searchFlag) {
                    // A search that matched nothing keeps the grid showing that empty result.
                    reFill(adapter, nList, newPosition);
                }
                else {
                    reFill(adapter, list, newPosition);
                }

                // The list holding the new address becomes the base that searching filters and
                // restores.
                searchList = list;
            }
        }
    }

    /**
     * Substring test over each whole record. It reads the full list rather than stopping at the
     * first match.
     */
    public boolean checkIfListContains(ArrayList<String> list, String imei) {
        boolean contains = false;
        for (String s : list) {
            if (s.contains(imei)) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * Returns the first record containing the IMEI, or 0 when none does. The caller checks
     * checkIfListContains first, so 0 is not mistaken for a match.
     */
    public int getIndexInListFor(ArrayList<String> list, String vImei) {
        int index = 0;

        for(int i = 0; i < list.size(); i++) {
            boolean contains = list.get(i).contains(vImei);

            if(contains) {
                index = i;

                break;
            }
        }

        return index;
    }

    private void setLeftIcon(TextView textView, int drawable) {
        // Replaces every compound drawable on the view with this one on the left.
        textView.setCompoundDrawablesWithIntrinsicBounds(getDrawable(drawable), null, null, null);
    }

    private void setRightIcon(TextView textView, int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(drawable), null);
    }

    /**
     * Replaces one vehicle's stored fuel table with the table received from the server. The old
     * rows are deleted first. Then every key and value of every object in the array becomes an
     * (imei, fKey, fVal) row. Keys must be integer strings for getFuelLookupTable to read them,
     * and a parse failure part-way leaves whatever rows were already inserted.
     */
    private void parseIncomingData(String storedData, String imei) {
        try {
            deleteDataFromLookupTable(imei);

            JSONArray array = new JSONArray(storedData);

            for(int i = 0; i < array.length(); i++) {
                JSONObject object1 = array.getJSONObject(i);

                Iterator<String> iterator = object1.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = object1.get(key);

                    ContentValues values = new ContentValues();
                    values.put("imei", imei);
                    values.put("fKey", key);
                    values.put("fVal", value.toString());

                    database.insert("fuelTable", null, values);
                }
            }

            Log.v(TAG, "Lookup table updated");
        }
        catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
    }
}
