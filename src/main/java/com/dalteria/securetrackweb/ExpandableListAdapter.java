/*
 * Drives an expandable list of vehicle groups: each group row shows a name and a child count, and
 * each child row shows a vehicle name. The group-name list and the name-to-vehicles map are held
 * by reference and refilled in place by reFill. The group-row menu (add vehicles, rename, delete)
 * and the child-row remove button write straight to the veh_groups and vehicles tables of the
 * per-user database opened in the constructor. After writing, they ask ManageGroups and then
 * DashboardTabs to rebuild from that database. "UN-GROUPED" is the catch-all group: vehicles that
 * leave a group land there, and its veh_groups row is added or deleted to track whether any
 * vehicle remains in it.
 */
package com.dalteria.securetrackweb;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ExpandableListAdapter extends BaseExpandableListAdapter {

    Context context;
    private ArrayList<String> groupList;
    private HashMap<String, ArrayList<String>> childArrayList;
    LayoutInflater inflater;
    SharedPreferences account;
    /**
     * The helper is keyed on the username stored in the "account" preferences, so each user gets
     * its own database; the one handle opened below serves every query and update in this adapter.
     */
    LocalDBHelper dbHelper;
    SQLiteDatabase database;
    GeneralHelper genHelp;

    ExpandableListAdapter(ManageGroups context, ArrayList<String> groupList, HashMap<String, ArrayList<String>> childArrayList) {
        this.context = context;
        this.groupList = groupList;
        this.childArrayList = childArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        account = this.context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String username = account.getString("username", "");
        dbHelper = new LocalDBHelper(this.context, username);
        database = dbHelper.getReadableDatabase();
        genHelp = new GeneralHelper(context);
    }

    /**
     * The list and map objects the adapter was built with are cleared and refilled rather than
     * replaced, so other holders of those objects see the new contents. The arguments must be
     * different objects from the held ones, because clear() would empty them before they are
     * copied.
     */
    void reFill(ArrayList<String> groupList, HashMap<String, ArrayList<String>> childArrayList) {
        this.groupList.clear();
        this.groupList.addAll(groupList);

        this.childArrayList.clear();
        this.childArrayList.putAll(childArrayList);
        // Makes the expandable list redraw its group and child rows from the new data.
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return this.groupList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Children are looked up by group name, so every name in groupList needs an entry in
        // childArrayList.
        String group = groupList.get(i);
        return childArrayList.get(group).size();
    }

    @Override
    public String getGroup(int i) {
        return groupList.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return childArrayList.get(groupList.get(i)).get(i1);
    }

    /**
     * Ids are plain positions, so they change when the data changes; hasStableIds reports false to
     * match.
     */
    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        String groupTitle = getGroup(i);
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        View group_title = inflater.inflate(R.layout.group_title, null);
        final TextView title = group_title.findViewById(R.id.textView14);
        TextView count = group_title.findViewById(R.id.textView61);
        ImageButton imageButton = group_title.findViewById(R.id.imageButton2);
        // Without this the button would take focus from the row, and tapping the row would no
        // longer expand or collapse the group.
        imageButton.setFocusable(false);

        int childCount = getChildrenCount(i);
        String size = String.valueOf(childCount);
        title.setText(groupTitle);

        // The count is hidden only for UN-GROUPED holding exactly one vehicle. For example,
        // "Trucks" with 1 shows "(1)", UN-GROUPED with 1 shows nothing, and UN-GROUPED with 3
        // shows "(3)".
        if (groupTitle.equals("UN-GROUPED")) {
            if (childCount == 1) {
                count.setText("");
            } else {
                count.setText("(" + size + ")");
            }
        } else {
            count.setText("(" + size + ")");
        }

        imageButton.setOnClickListener(v -> {
            // The name is read from the title view when the button is clicked, so UN-GROUPED is
            // refused with a pink snackbar before the menu opens.
            String group_name = title.getText().toString();
            if (group_name.equals("UN-GROUPED")) {
                Snackbar sb = Snackbar.make(v, "Can't modify un-grouped", Snackbar.LENGTH_SHORT);
                View sbView = sb.getView();
                sbView.setBackgroundColor(Color.parseColor("#FF4081"));
                sb.show();
            } else {
                show_add_pop_up(context, v, title);
            }
        });
        return group_title;
    }

    private void show_add_pop_up(Context context, View v, TextView title) {
        String group_name = title.getText().toString();
        PopupMenu p = new PopupMenu(context, v);
        MenuInflater inflater = p.getMenuInflater();
        inflater.inflate(R.menu.pop_up_groups, p.getMenu());

        p.show();
        // Every item click is consumed by returning true, including ids not matched above.
        p.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.add_veh) {
                add_veh_to_group(group_name);
            } else if (id == R.id.edit_grp) {
                show_group_edit(group_name);
            } else if (id == R.id.grp_delete) {
                show_group_delete(group_name);
            }

            return true;
        });
    }

    /**
     * On YES the group row is deleted by name and its vehicles are relabelled UN-GROUPED. A
     * UN-GROUPED group row is then inserted if any ungrouped vehicles exist, so that they stay
     * visible under a group.
     */
    private void show_group_delete(String group_name) {
        new AlertDialog.Builder(context,R.style.AppTheme_Dialog_Rounded)
                .setTitle("Alert")
                .setMessage("Sure you want to delete this group?")
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("YES", (dialog, which) -> {
                    String del_grp = "name=?";
                    long a = database.delete("veh_groups", del_grp, new String[]{group_name});
                    if (a != -1) {
                        Toast.makeText(context, "Group deleted", Toast.LENGTH_SHORT).show();
                        ContentValues values = new ContentValues();
                        // move all vehicles of the deleted group to un-grouped
                        String where = "vGroup=?";
                        values.put("vGroup", "UN-GROUPED");
                        database.update("vehicles", values, where, new String[]{group_name});

                        // add the un-grouped group when un-grouped vehicles exist
                        String query = "SELECT ALL _id, vName FROM vehicles WHERE vGroup='UN-GROUPED'";
                        Cursor cursor = database.rawQuery(query, null);
                        if (cursor.getCount() > 0) {
                            ContentValues values1 = new ContentValues();
                            values1.put("name", "UN-GROUPED");
                            database.insert("veh_groups", null, values1);
                        }
                        cursor.close();
                        dialog.dismiss();
                        // The adapter is rebuilt before the tabs, and both read the database that
                        // was just changed.
                        ManageGroups.getInstance().set_adapter(database);
                        DashboardTabs.getInstance().set_tabs();
                    }
                }).show();
    }

    private void show_group_edit(String group_name) {
        // The dialog reuses the add_toll layout, and its tollName field serves as the group-name
        // input.
        AlertDialog dialog = genHelp.customDialog("Edit Group", R.layout.add_toll, true, "Save", "Cancel", true);
        dialog.show();
        // The dialog's views and buttons exist only after show(), so the lookups come after it.
        EditText etGroupName = dialog.findViewById(R.id.tollName);
        etGroupName.setHint("Enter group name");
        etGroupName.setText(group_name);

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the positive button's listener after show() keeps the dialog open when the
        // input is rejected; only a successful rename dismisses it.
        button.setOnClickListener(v -> {
            String text = etGroupName.getText().toString();

            // Only a completely empty name is rejected; whitespace is accepted as typed.
            if (text.equals("")) {
                etGroupName.setError("This field is important");
            } else {
                ContentValues values = new ContentValues();
                String groupWhere = "name=?";
                values.put("name", etGroupName.getText().toString());
                try {
                    // The group row is renamed first. Vehicles are relabelled to the new name only
                    // if that update changed at least one row, so the two tables keep matching
                    // names.
                    long u = database.update("veh_groups", values, groupWhere, new String[]{group_name});
                    if (u != 0) {
                        ContentValues values1 = new ContentValues();
                        String vehicleWhere = "vGroup=?";
                        values1.put("vGroup", etGroupName.getText().toString());
                        database.update("vehicles", values1, vehicleWhere, new String[]{group_name});
                        Toast.makeText(context, "Group name updated", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        ManageGroups.getInstance().set_adapter(database);
                        DashboardTabs.getInstance().set_tabs();
                    } else {
                        Toast.makeText(context, "Please provide a unique name", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Please provide a unique name", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void add_veh_to_group(String group_name) {
        AlertDialog dialog = genHelp.customDialog("Select Vehicle", R.layout.veh_list, true, "OK", "Cancel", true);
        dialog.show();
        ListView listView = dialog.findViewById(R.id.listView2);
        // Only vehicles now in UN-GROUPED are offered, so a vehicle can be added from UN-GROUPED
        // but not moved directly between two named groups.
        String query = "SELECT ALL _id, vName, vImei FROM vehicles WHERE vGroup='UN-GROUPED'";
        Cursor cursor = database.rawQuery(query, null);
        List<String> veh_name = new ArrayList<>();
        // With no ungrouped vehicles a toast is shown, but the dialog still opens with an empty
        // list.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("vName"));
                veh_name.add(name);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.checkable_item, R.id.veh_name, veh_name);
            listView.setAdapter(adapter);
        } else {
            Toast.makeText(context, "No Vehicles", Toast.LENGTH_SHORT).show();
        }
        cursor.close();
        // Declared outside the click handler and emptied on each press of OK, so a second press
        // after a failed update does not repeat the earlier names.
        List<String> selected = new ArrayList<>();

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(v -> {
            selected.clear();
            int cntChoice = listView.getCount();

            // Positions missing from the checked array read as false, so only ticked rows are
            // collected.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < cntChoice; i++) {
                if (checked.get(i)) {
                    selected.add(listView.getItemAtPosition(i).toString());
                }
            }
            // One update runs per selected name and matches on vName, so every vehicle with that
            // name moves. A toast is shown per name, and the first successful update dismisses the
            // dialog.
            for (int i = 0; i < selected.size(); i++) {
                String name = selected.get(i);
                ContentValues values = new ContentValues();
                values.put("vGroup", group_name);
                String where = "vName=?";
                long c = database.update("vehicles", values, where, new String[]{name});
                if (c != 0) {
                    Toast.makeText(context, "Vehicles Added to Group", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "Cannot add vehicles", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs even when nothing was ticked: if no vehicle remains ungrouped, the UN-GROUPED
            // group row is deleted so that an empty catch-all group is not listed.
            String countQuery = "SELECT ALL _id,* FROM vehicles WHERE vGroup='UN-GROUPED'";
            Cursor countCursor = database.rawQuery(countQuery, null);
            int a = countCursor.getCount();
            countCursor.close();
            if (a == 0) {
                database.delete("veh_groups", "name='UN-GROUPED'", null);
            }
            ManageGroups.getInstance().set_adapter(database);
            DashboardTabs.getInstance().set_tabs();
        });
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        View group_text = inflater.inflate(R.layout.group_text, null);
        TextView child = group_text.findViewById(R.id.textView22);
        String veh = (String) getChild(i, i1);
        child.setText(veh);
        ImageButton imageButton = group_text.findViewById(R.id.i_group_remove);
        // The remove button is hidden inside UN-GROUPED, because removing would move the vehicle
        // to the group it is already in.
        if (getGroup(i).equals("UN-GROUPED")) {
            imageButton.setVisibility(View.GONE);
        }
        // The listener captures this row's vehicle name, so it does not depend on the row's
        // position when clicked.
        imageButton.setOnClickListener(v -> remove_from_group(veh));

        return group_text;
    }

    /**
     * Moves the vehicle back to UN-GROUPED by name. The UN-GROUPED group row is inserted only when
     * none exists yet, so a second removal does not add another row.
     */
    private void remove_from_group(String veh) {
        ContentValues values = new ContentValues();
        values.put("vGroup", "UN-GROUPED");
        String where = "vName=?";
        long k = database.update("vehicles", values, where, new String[]{veh});
        if (k != 0) {
            Toast.makeText(context, "Vehicle Removed from group", Toast.LENGTH_SHORT).show();
            String query = "SELECT ALL _id,* FROM veh_groups WHERE name='UN-GROUPED'";
            Cursor cursor = database.rawQuery(query, null);
            int a = cursor.getCount();
            cursor.close();
            if (a == 0) {
                ContentValues values1 = new ContentValues();
                values1.put("name", "UN-GROUPED");
                database.insert("veh_groups", null, values1);
            }
            ManageGroups.getInstance().set_adapter(database);
            DashboardTabs.getInstance().set_tabs();
        } else {
            Toast.makeText(context, "Vehicle cannot be removed from group", Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children report as selectable, so the list delivers clicks on child rows as well.
        return true;
    }
}
