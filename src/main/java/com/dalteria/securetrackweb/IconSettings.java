/*
 * Lists the current account's vehicles from the local "vehicles" table and lets the user choose an
 * icon for each one. setAdapter reads the rows into "name!imei" strings, IconAdapter splits them
 * back to show each name with its current icon, and a tap opens a picker preset to the saved
 * choice. Saving stores the chosen radio button's tag in the "pref" file under "<imei>_icon", and
 * choosing the "default" tag removes that key. Every save then runs setAdapter again so the row
 * shows the new icon.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/*
* Adding icons to the vehicles here...
* Saving - shared preference with <Vehicle Imei> _icon.
* Choosing the default icon removes the <Vehicle Imei> _icon preference.
* */

public class IconSettings extends AppCompatActivity {

    private static final String TAG = "SECURE_WEB";

    SQLiteDatabase db;
    LocalDBHelper dbHelper;
    SharedPreferences pref, account;

    /**
     * Shared by the activity and the adapter, one entry per vehicle as "vName!vImei", e.g.
     * "Truck!123".
     */
    List<String> list = new ArrayList<>();
    IconAdapter adapter;

    GeneralHelper genHelp = new GeneralHelper(IconSettings.this);

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (!ViewUtils.isTablet(IconSettings.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        account = getSharedPreferences("account", MODE_PRIVATE);
        pref = getSharedPreferences("pref", MODE_PRIVATE);

        dbHelper = new LocalDBHelper(IconSettings.this, account.getString("username", ""));
        db = dbHelper.getReadableDatabase();

        listView = (ListView) findViewById(R.id.iconList);
        setAdapter();
        listView.setOnItemClickListener((parent, view, which, id) -> {
            showIconPicker(which);
        });
    }

    private void showIconPicker(int workingPos) {
        // The position indexes list, which setAdapter refills on every refresh.
        // The IMEI follows the last "!", as a vehicle's name may hold one too.
        final String imei = list.get(workingPos).substring(list.get(workingPos).lastIndexOf("!") + 1);
        // Preference key for this vehicle, e.g. "123_icon".
        final String saveAs = imei + "_icon";

        AlertDialog dial = genHelp.customDialog("Choose Icon", R.layout.icon_popup, true, "Save", "Cancel",true);
        // Shown first because the dialog's views can be looked up only once it is shown.
        dial.show();
        RadioGroup radioGroup = (RadioGroup) dial.findViewById(R.id.iconGroup);
        ViewGroup vGroup = (ViewGroup) dial.findViewById(R.id.scrollIcon);
        // The saved value must equal a radio button's tag in icon_popup; with no saved value the
        // "default" button is checked.
        if (pref.contains(saveAs)) {
            RadioButton radiobutton = (RadioButton) vGroup.findViewWithTag(pref.getString(saveAs, ""));
            radiobutton.setChecked(true);
        } else {
            RadioButton radiobutton = (RadioButton) vGroup.findViewWithTag("default");
            radiobutton.setChecked(true);
        }

        // Replacing the positive button's listener keeps the dialog open when nothing is checked;
        // it is closed only after a save.
        dial.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view) -> {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when no button is checked.
            if (selectedId != -1) {
                RadioButton radioButton = (RadioButton) dial.findViewById(selectedId);
                String name = radioButton.getTag().toString();
                // Removing the key rather than storing "default" makes getView fall back to the
                // no_image drawable.
                if (name.equals("default"))
                    genHelp.removePref(saveAs, pref);
                else
                    genHelp.addPref(saveAs, name, pref, false);
                Toast.makeText(IconSettings.this, "Icon Saved!", Toast.LENGTH_SHORT).show();
                dial.dismiss();
                setAdapter(); //refresh
            } else {
                Toast.makeText(IconSettings.this, "Please select something before save", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setAdapter() {
        try {
            // Clearing in place also empties the adapter's data, since the adapter holds this same
            // list object.
            list.clear();

            String query = "SELECT ALL _id, * FROM " + "vehicles";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String vName = cursor.getString(cursor.getColumnIndex("vName"));
                    String imei = cursor.getString(cursor.getColumnIndex("vImei"));
                    String key = vName + "!" + imei;
                    list.add(key);
                }
                cursor.close();

                // The first non-empty load creates the adapter; later loads reuse it with the
                // refilled list.
                if (listView.getAdapter() == null) {
                    adapter = new IconAdapter(list);
                    listView.setAdapter(adapter);
                } else {
                    adapter.reFill(list);
                    adapter.notifyDataSetChanged();
                }

            } else {
                // With no vehicles the adapter is detached, so the next non-empty load creates a
                // new one.
                listView.setAdapter(null);
            }

        } catch (Exception e) {
            // Any failure is logged with its full stack trace and leaves the list as it was filled
            // so far.
            Log.v(TAG, e.getLocalizedMessage());
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (StackTraceElement temp : stackTraceElements) {
                Log.v(TAG, temp.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one row per "name!imei" entry: the text left of the last "!" as the name, and the icon
     * saved for the IMEI on its right.
     */
    private class IconAdapter extends BaseAdapter {
        List<String> list;
        LayoutInflater inflater;

        IconAdapter(List<String> list) {
            this.list = list;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Called with the same list object setAdapter fills, so it mainly triggers a redraw.
         */
        void reFill(List<String> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the entry string.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, even when a recycled view is passed in.
            view = inflater.inflate(R.layout.icon_item, viewGroup, false);
            String working = list.get(i);
            // Splitting at the last "!" keeps names that hold "!": "A!B!123" gives name "A!B" and
            // IMEI "123".
            String name = working.substring(0, working.lastIndexOf("!"));
            String imei = working.substring(working.lastIndexOf("!") + 1);
            TextView name_text = (TextView) view.findViewById(R.id.textView19);
            ImageView icon = (ImageView) view.findViewById(R.id.imageView3);

            name_text.setText(name);

            String key = imei + "_icon";
            if (pref.contains(key)) {
                // The stored tag plus "_75" names the drawable, e.g. tag "car" loads drawable
                // "car_75".
                icon.setImageResource(getResourceId(pref.getString(key, "") + "_75", "drawable",
                        getPackageName()));   //add_75 suffix in drawable
            } else {
                icon.setImageResource(getResourceId("no_image", "drawable", getPackageName()));
            }
            return view;
        }

        /**
         * getIdentifier returns 0 for a name with no matching resource; -1 comes back only when
         * the lookup throws.
         */
        int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
            try {
                return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

    }
}
