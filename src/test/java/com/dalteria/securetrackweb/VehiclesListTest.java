package com.dalteria.securetrackweb;

import android.content.Intent;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VehiclesListTest extends AppTest {
    @Test
    public void smsTerminalOpensForTheVehicleSim() {
        DashboardTest.sync(USER, PASS);
        VehiclesList list = Robolectric.buildActivity(VehiclesList.class).setup().get();
        list.adapter.getView(0, null, list.vehGrid).findViewById(R.id.imageView7).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.smsTerminal));
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(SMSWindow.class.getName(), sms.getComponent().getClassName());
        assertEquals("KA01 AB 1234!359071081234561!9845012345", sms.getStringExtra("data"));
    }
}
