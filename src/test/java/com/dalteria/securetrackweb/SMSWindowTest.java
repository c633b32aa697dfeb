package com.dalteria.securetrackweb;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SMSWindowTest extends AppTest {
    /** As VehiclesAdapter's SMS terminal starts it: name!imei!sim. */
    static SMSWindow open() {
        return Robolectric.buildActivity(SMSWindow.class, new Intent(context(), SMSWindow.class)
                .putExtra("data", "KA01 AB 1234!359071081234561!9845012345")).setup().get();
    }

    @Test
    public void commandGoesToVehicleSimAndHistory() {
        signIn(USER, PASS);
        SMSWindow window = open();
        window.findViewById(R.id.fOn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9845012345", sent.getDestinationAddress());
        assertEquals("RELAY,0", sent.getText());
        assertTrue(screen(window).contains("RELAY,0"));
    }

    @Test
    public void replyFromVehicleSimIsStoredAndShown() {
        DashboardTest.sync(USER, PASS);
        SMSWindow window = open();
        byte[] text = "RELAY OK".getBytes(StandardCharsets.UTF_16BE);
        // SMS-DELIVER from +919845012345, UCS-2 text
        StringBuilder hex = new StringBuilder("00040C91198954103254000852101021000000").append(String.format("%02X", text.length));
        for (byte b : text) hex.append(String.format("%02X", b));
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        context().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        await(() -> screen(window).matches(".*\\| KA01 AB 1234, \\d\\d-\\d\\d-\\d{4} [^|]+ \\| RELAY OK.*"));
    }
}
