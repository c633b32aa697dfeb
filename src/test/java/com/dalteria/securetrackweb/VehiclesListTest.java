/*
 * Robolectric tests for VehiclesList, which lists the synced vehicles from the local vehicles
 * table in vehGrid through its adapter. Each row's menu button opens a popup whose items start the
 * SMS terminal or show a device dialog. The toolbar search filters the grid, the sync item
 * reconciles the local table with the server by IMEI, and the add item opens the Login form in
 * add-device mode. Most tests sync first with DashboardTest.sync so the four vehicles exist.
 */
package com.dalteria.securetrackweb;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehiclesListTest extends AppTest {
    static VehiclesList open() {
        // setup() runs the whole lifecycle, so the grid is filled from the vehicles table by the
        // time this returns.
        return Robolectric.buildActivity(VehiclesList.class).setup().get();
    }

    /** Taps the row's menu button and chooses the item. */
    static void rowMenu(VehiclesList list, int row, int item) {
        // The row is built afresh from the adapter and its menu button clicked, which shows the
        // popup.
        list.adapter.getView(row, null, list.vehGrid).findViewById(R.id.imageView7).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the menu's listener with the found item acts as choosing it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void smsTerminalOpensForTheVehicleSim() {
        DashboardTest.sync(USER, PASS);
        VehiclesList list = open();
        rowMenu(list, 0, R.id.smsTerminal);
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(SMSWindow.class.getName(), sms.getComponent().getClassName());
        // The data extra joins name, IMEI and SIM number with '!'.
        assertEquals("KA01 AB 1234!359071081234561!9845012345", sms.getStringExtra("data"));
    }

    @Test
    public void localListIsSearchedCaseSensitively() {
        DashboardTest.sync(USER, PASS);
        VehiclesList list = open();
        assertEquals(4, list.vehGrid.getCount());
        // Each row shows name, IMEI and "SIM - operator" separated by " | ".
        assertTrue(screen(list).contains("| KA02 CD 5678 | 359071081234579 | 9845012346 - Jio |"));
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_vehicle_list).getActionView();
        // Passing false only changes the text, so the filter runs on the text alone, with no
        // submit.
        search.setQuery("Airtel", false);
        assertEquals(2, list.vehGrid.getCount());
        // The filtered rows are laid out only after the main looper runs, so screen() would
        // otherwise read the old list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(list).matches(".*KA01 AB 1234.*JCB 3DX 07.*"));
        search.setQuery("airtel", false);
        // The lower-case query finds nothing, so matching is case-sensitive.
        assertEquals(0, list.vehGrid.getCount());
        search.setQuery("", false);
        assertEquals(4, list.vehGrid.getCount());
    }

    @Test
    public void syncInsertsUpdatesAndRemovesVehicles() {
        DashboardTest.sync(USER, PASS);
        VehiclesList list = open();
        SQLiteDatabase db = list.database;
        // Five local changes the sync must undo: a missing vehicle, a wrong name, a wrong SIM, a
        // wrong IMEI and a vehicle the server lacks.
        db.execSQL("DELETE FROM vehicles WHERE vImei='359071081234587'");
        db.execSQL("UPDATE vehicles SET vName='OLD NAME' WHERE vImei='359071081234561'");
        db.execSQL("UPDATE vehicles SET vSimNum='9000000000' WHERE vImei='359071081234579'");
        db.execSQL("UPDATE vehicles SET vImei='359071081239999' WHERE vName='JCB 3DX 07'");
        db.execSQL("INSERT INTO vehicles(vName, vImei, vSimNum, vOperator) VALUES('SOLD', '359071081230000', '', '')");
        shadowOf(list).clickMenuItem(R.id.sync_list);
        // The sync runs in the background; the "Synced" toast marks its end.
        await(() -> "Synced".equals(ShadowToast.getTextOfLatestToast()));
        StringBuilder rows = new StringBuilder();
        Cursor c = list.database.rawQuery("SELECT vName, vImei, vSimNum, vGroup FROM vehicles ORDER BY vImei", null);
        while (c.moveToNext()) rows.append(c.getString(0)).append(',').append(c.getString(1)).append(',').append(c.getString(2)).append(',').append(c.getString(3)).append(';');
        // Rows match the server by IMEI: 4587 is inserted again, 4561 and 4579 get their name and
        // SIM back, 4595 returns while 9999 and SOLD (0000) are removed, and each row is
        // UN-GROUPED.
        assertEquals("KA01 AB 1234,359071081234561,9845012345,UN-GROUPED;KA02 CD 5678,359071081234579,9845012346,UN-GROUPED;"
                + "KA03 EF 9012,359071081234587,9845012347,UN-GROUPED;JCB 3DX 07,359071081234595,9845012348,UN-GROUPED;", rows.toString());
        assertEquals(4, list.vehGrid.getCount());
    }

    @Test
    public void vehicleInfoShowsTheStoredDevice() {
        DashboardTest.sync(USER, PASS);
        VehiclesList list = open();
        rowMenu(list, 1, R.id.viewInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.textView23, R.id.textView33, R.id.textView34, R.id.textView35, R.id.textView36})
            shown.append(((TextView) info.findViewById(id)).getText()).append('|');
        // The dialog shows name, two further values, the IMEI, and "SIM (operator)".
        assertEquals("KA02 CD 5678|2.1|4.7|359071081234579|9845012346 (Jio)|", shown.toString());
    }

    @Test
    public void addDeviceOpensTheAddDeviceForm() {
        // Signing in alone is enough here; the test never reads the vehicle list.
        signIn(USER, PASS);
        VehiclesList list = open();
        shadowOf(list).clickMenuItem(R.id.action_add_vehicle);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals("YES", add.getStringExtra("add_device"));
        // The started Login screen, built from that intent, shows the add-device form.
        assertTrue(screen(Robolectric.buildActivity(Login.class, add).setup().get()).contains("ADD DEVICE"));
    }
}
