/*
 * Opens ManageGroups from drawer item 8 over a live dashboard, then edits groups through the
 * options menu, each group's popup menu and the dialogs they open. shown() flattens the expandable
 * list into "TITLE COUNT: v1 v2;" per group. tabs() and grid() read the dashboard held by the base
 * class, so each test checks both screens after one edit.
 */
package com.dalteria.securetrackweb;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The groups screen from the drawer's "Manage Groups"; the dashboard's tabs and grid follow each change. */
public class ManageGroupsTest extends DashboardJobTest {
    ManageGroups groups;
    ExpandableListView list;

    @Before
    public void open() {
        dashboard();
        groups = drawer(8, ManageGroups.class);
        list = groups.findViewById(R.id.grp_list);
    }

    @Test
    public void addGroupBecomesADashboardTab() {
        // All four vehicles start under UN-GROUPED.
        assertTrue(shown().startsWith("UN-GROUPED (4): "));
        // A name of only a space is refused. addGroup returns the field so its error can be read.
        assertEquals("This field is important", addGroup(" ").getError().toString());
        addGroup("Site A");
        // A new group is listed after UN-GROUPED with a count of 0.
        assertTrue(shown().endsWith(";Site A (0):;"));
        // The new group's tab comes first, ahead of UN-GROUPED and ALL.
        assertEquals("[Site A, UN-GROUPED, ALL]", tabs());
        // The grid follows the new group's vehicles: 0 here, and 2 after two are added in the next
        // test.
        assertEquals(0, grid().getCount());
        // A repeated name is refused and the list keeps a single Site A.
        assertEquals("Please provide a unique name", addGroup("Site A").getError().toString());
        assertTrue(shown().endsWith(";Site A (0):;"));
    }

    @Test
    public void addedVehiclesFillTheGroupAndItsTab() {
        addGroup("Site A");
        List<String> moved = addVehicles(0, 1);
        // Vehicle names follow the order in which the rows were ticked.
        assertTrue(shown().endsWith(";Site A (2): " + moved.get(0) + " " + moved.get(1) + ";"));
        assertEquals("[Site A, UN-GROUPED, ALL]", tabs());
        assertEquals(2, grid().getCount());
    }

    @Test
    public void renameMovesTheVehiclesAndTheTab() {
        addGroup("Site A");
        String moved = addVehicles(0).get(0);
        groupMenu(R.id.edit_grp);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.tollName)).setText("Site B");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown().endsWith(";Site B (1): " + moved + ";"));
        assertEquals("[Site B, UN-GROUPED, ALL]", tabs());
        assertEquals(1, grid().getCount());
    }

    @Test
    public void removedVehicleGoesToUngrouped() {
        addGroup("Site A");
        List<String> moved = addVehicles(0, 1);
        // Group 1, child 0 is Site A's first vehicle; its remove button sends it back.
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.i_group_remove).performClick();
        // UN-GROUPED grows from 2 to 3, and Site A keeps only the second vehicle.
        assertTrue(shown().startsWith("UN-GROUPED (3): ") && shown().endsWith(";Site A (1): " + moved.get(1) + ";"));
        assertEquals("[Site A, UN-GROUPED, ALL]", tabs());
    }

    @Test
    public void deletedGroupLeavesItsVehiclesUngrouped() {
        addGroup("Site A");
        addVehicles(0, 1, 2, 3);
        groupMenu(R.id.grp_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the delete confirmation before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown().startsWith("UN-GROUPED (4): "));
        assertEquals("[UN-GROUPED, ALL]", tabs());
        assertEquals(4, grid().getCount());
    }

    private EditText addGroup(String name) {
        shadowOf(groups).clickMenuItem(R.id.addGrp);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog's name field has the id tollName, which the rename dialog uses as well.
        EditText field = add.findViewById(R.id.tollName);
        field.setText(name);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return field;
    }

    /** Ticks the un-grouped vehicles at these rows of the group's "Add vehicles" dialog. */
    private List<String> addVehicles(int... rows) {
        groupMenu(R.id.add_veh);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView vehicles = pick.findViewById(R.id.listView2);
        List<String> names = new ArrayList<>();
        for (int row : rows) {
            // The row is passed both as position and as id, which ticks that vehicle.
            vehicles.performItemClick(null, row, row);
            // The name is read at the same position before submitting, because the dialog list
            // changes afterwards.
            names.add(vehicles.getItemAtPosition(row).toString());
        }
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return names;
    }

    /** Opens the menu of the first group that is not UN-GROUPED. */
    private void groupMenu(int item) {
        // UN-GROUPED may sit at index 0; in that case the first user group is at 1.
        int g = "UN-GROUPED".equals(list.getExpandableListAdapter().getGroup(0)) ? 1 : 0;
        // The adapter builds a fresh group view, and clicking its menu button raises the popup.
        list.getExpandableListAdapter().getGroupView(g, false, null, list).findViewById(R.id.imageButton2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item found by id, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Each group row's title and count, then its vehicles. */
    private String shown() {
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Passing expanded=true and no convert view gives a newly bound row for each group.
            View row = adapter.getGroupView(g, true, null, list);
            sb.append(text(row, R.id.textView14)).append(' ').append(text(row, R.id.textView61)).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                sb.append(' ').append(text(adapter.getChildView(g, c, false, null, list), R.id.textView22));
            sb.append(';');
        }
        return sb.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String tabs() {
        // dashboard holds the dashboard opened in setup, which stays alive under the groups
        // screen.
        TabLayout tabs = dashboard.get().findViewById(R.id.tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        return names.toString();
    }

    private GridView grid() {
        return dashboard.get().findViewById(R.id.gridView);
    }
}
