/*
 * Activity for the vehicle groups in the account's local database. set_adapter reads each group
 * name and, for each one, the vehicles whose vGroup equals it. It feeds an adapter that is created
 * once and refilled afterwards. The add action inserts into veh_groups, refreshes the list and
 * asks DashboardTabs to rebuild its tabs. A static instance lets other code reach the running
 * activity.
 */
package com.dalteria.securetrackweb;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the groups of veh_groups with their vehicles; ExpandableListAdapter edits them.
 */
public class ManageGroups extends AppCompatActivity {
    /**
     * Set in onCreate and not cleared by this class, so it holds the last created activity even
     * after that activity finishes.
     */
    private static ManageGroups instance;
    ExpandableListView grpList;
    ExpandableListAdapter adapter;
    SQLiteDatabase database;
    GeneralHelper genHelp = new GeneralHelper(this);

    /**
     * Returns null until the first onCreate.
     */
    public static ManageGroups getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_groups);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        instance = this;
        grpList = findViewById(R.id.grp_list);
        // The helper is opened with the stored username, so each account's groups come from its
        // own database.
        database = new LocalDBHelper(this, getSharedPreferences("account", MODE_PRIVATE).getString("username", "")).getReadableDatabase();
        set_adapter(database);
    }

    public void set_adapter(SQLiteDatabase database) {
        ArrayList<String> groups = new ArrayList<>();
        HashMap<String, ArrayList<String>> vehicles = new HashMap<>();
        Cursor cursor = database.rawQuery("SELECT ALL _id, name FROM veh_groups", null);
        while (cursor.moveToNext()) {
            String group = cursor.getString(cursor.getColumnIndex("name"));
            ArrayList<String> names = new ArrayList<>();
            // Vehicles are matched to a group by its name, with one query per group. A vehicle
            // whose vGroup names no listed group is not shown.
            Cursor vehCursor = database.rawQuery("SELECT ALL _id, vName FROM vehicles WHERE vGroup=?", new String[]{group});
            while (vehCursor.moveToNext()) {
                names.add(vehCursor.getString(vehCursor.getColumnIndex("vName")));
            }
            vehCursor.close();
            groups.add(group);
            // groups keeps the query order for the headers; vehicles maps each header to its child
            // names.
            vehicles.put(group, names);
        }
        cursor.close();
        // The adapter is built once; later calls pass new lists to reFill so the list view keeps
        // the same adapter.
        if (adapter == null) {
            adapter = new ExpandableListAdapter(this, groups, vehicles);
            grpList.setAdapter(adapter);
        } else {
            adapter.reFill(groups, vehicles);
        }
    }

    private void addGroup() {
        // show() comes first because the dialog's content views exist only after it is shown.
        AlertDialog dialog = genHelp.customDialog("Add Group", R.layout.add_toll, true, "Add", "Cancel", true);
        dialog.show();
        EditText etName = dialog.findViewById(R.id.tollName);
        etName.setHint("Enter group name");
        // The positive button's listener is replaced after show(), so an error keeps the dialog
        // open; only a successful insert dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            ContentValues values = new ContentValues();
            values.put("name", name);
            if (name.equals("")) {
                etName.setError("This field is important");
            } else if (database.insert("veh_groups", null, values) == -1) {
                etName.setError("Please provide a unique name");
            } else {
                Toast.makeText(this, "Group added", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                set_adapter(database);
                // This needs a running DashboardTabs, whose tabs are rebuilt so the new group
                // shows there too.
                DashboardTabs.getInstance().set_tabs();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_grps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.addGrp) {
            addGroup();
        }
        return super.onOptionsItemSelected(item);
    }
}
