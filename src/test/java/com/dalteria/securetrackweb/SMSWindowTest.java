/*
 * Checks the SMS command screen for one vehicle. Commands chosen from its buttons or menu are
 * confirmed, captured by the SmsManager shadow and shown in the history; replies texted in by the
 * vehicle's SIM are listed and can open on a map. open builds the screen from the '!'-separated
 * extra, confirm accepts the latest confirmation dialog and returns the captured message, and
 * receive builds raw SMS PDUs and broadcasts them as an incoming SMS.
 */
package com.dalteria.securetrackweb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SMSWindowTest extends AppTest {
    /** As VehiclesAdapter's SMS terminal starts it: name!imei!sim. */
    static SMSWindow open(String imei) {
        // The IMEI is the part that tests vary, because it decides which command menu the screen
        // offers.
        return Robolectric.buildActivity(SMSWindow.class, new Intent(context(), SMSWindow.class)
                .putExtra("data", "KA01 AB 1234!" + imei + "!9845012345")).setup().get();
    }

    static SMSWindow open() {
        return open("359071081234561");
    }

    /** Says Yes to the latest "Send Command ... ?" and returns what went to the SIM. */
    static ShadowSmsManager.TextSmsParams confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the send triggered by the dialog has run before the shadow is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Each command, whatever it is, must go to the SIM number packed into the extra.
        assertEquals("9845012345", sent.getDestinationAddress());
        return sent;
    }

    /** The vehicle's SIM (+919845012345) texts the phone: one SMS-DELIVER PDU (UCS-2) per 70 characters. */
    static void receive(String text) {
        List<byte[]> pdus = new ArrayList<>();
        // A 150-character text gives three PDUs of 70, 70 and 10 characters.
        for (int at = 0; at < text.length(); at += 70) {
            byte[] part = text.substring(at, Math.min(text.length(), at + 70)).getBytes(StandardCharsets.UTF_16BE);
            // The fixed header is followed by the payload length in bytes, which is two per
            // character in UTF-16BE; a 10-character piece therefore gets 14 in hex, that is 20.
            StringBuilder hex = new StringBuilder("00040C91198954103254000852101021000000").append(String.format("%02X", part.length));
            for (byte b : part) hex.append(String.format("%02X", b));
            byte[] pdu = new byte[hex.length() / 2];
            // Each pair of hex digits becomes one byte, so the PDU is half as long as the hex
            // string.
            for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            pdus.add(pdu);
        }
        // The platform's SMS parsing reads an SMS_RECEIVED broadcast from its "pdus" array and
        // "format" extras.
        context().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus.toArray()).putExtra("format", "3gpp"));
    }

    @Test
    public void commandGoesToVehicleSimAndHistory() throws Exception {
        signIn(USER, PASS);
        SMSWindow window = open();
        window.findViewById(R.id.fOn).performClick();
        ShadowSmsManager.TextSmsParams sent = confirm();
        assertEquals("RELAY,0", sent.getText());
        // The command is in the history before any send result arrives.
        assertTrue(screen(window).contains("RELAY,0"));
        // Firing the sent intent with RESULT_OK shows the status icon as ic_done_24; firing the
        // delivery intent then switches it to ic_done_all_24.
        sent.getSentIntent().send(Activity.RESULT_OK);
        await(() -> window.ivStatus.isShown());
        assertEquals(R.drawable.ic_done_24, shadowOf(window.ivStatus.getDrawable()).getCreatedFromResId());
        sent.getDeliveryIntent().send(Activity.RESULT_OK);
        await(() -> shadowOf(window.ivStatus.getDrawable()).getCreatedFromResId() == R.drawable.ic_done_all_24);
    }

    @Test
    public void sosAndCenterNumbersGoToTheSim() {
        signIn(USER, PASS);
        SMSWindow window = open();
        window.findViewById(R.id.fSos).performClick();
        Dialog sos = ShadowDialog.getLatestDialog();
        ((EditText) sos.findViewById(R.id.etSoS1)).setText("9000000001");
        ((EditText) sos.findViewById(R.id.etSoS3)).setText("9000000003");
        ((AlertDialog) sos).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty second number stays as an empty field between commas, so the other numbers
        // keep their positions.
        assertEquals("SOS,A,9000000001,,9000000003#", confirm().getText());

        window.findViewById(R.id.fCenter).performClick();
        AlertDialog center = (AlertDialog) ShadowDialog.getLatestDialog();
        // The center dialog reuses the SOS fields with only the first one shown; an empty number
        // is refused with a toast and no command.
        assertTrue(!center.findViewById(R.id.etSoS2).isShown() && !center.findViewById(R.id.etSoS3).isShown());
        center.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter center number", ShadowToast.getTextOfLatestToast());
        ((EditText) center.findViewById(R.id.etSoS1)).setText("9000000009");
        center.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("CENTER,A,9000000009#", confirm().getText());
        assertTrue(screen(window).matches(".*SOS,A,9000000001,,9000000003#.*CENTER,A,9000000009#.*"));
    }

    @Test
    public void freeTextCommandGoesToTheSim() {
        signIn(USER, PASS);
        // Devices whose IMEI starts with 8 get the general menu, which holds the free-text terminal.
        SMSWindow window = open("865432101234567");
        window.fMenu.open(false);
        // Runs the main looper for a second so the menu has finished opening before one of its
        // items is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        window.findViewById(R.id.custom_sms).performClick();
        AlertDialog terminal = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = terminal.findViewById(R.id.tollName);
        terminal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty message gets an error on the field instead of a confirmation dialog.
        assertEquals("Please enter message", text.getError().toString());
        text.setText("APN,internet#");
        terminal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("APN,internet#", confirm().getText());
        assertTrue(screen(window).contains("APN,internet#"));
    }

    @Test
    public void locationReplyFromVehicleSimIsStoredShownAndOpensOnTheMap() {
        DashboardTest.sync(USER, PASS);
        SMSWindow window = open();
        receive("'VEHICLE KA01AB1234'\n'GPS FIXED'\n'+12.97160, +77.59460, 14:05!'\n'SPEED 0 KM/H'\n'IGN OFF'\n'STOPPED'");
        // The history entry holds the sender, the vehicle name, a dd-MM-yyyy date and a time, then
        // the message starting on its first line; (?s) lets .* cross the message's line breaks.
        await(() -> screen(window).matches("(?s).*\\| 9845012345 KA01 AB 1234, \\d\\d-\\d\\d-\\d{4} [^|]+ \\| 'VEHICLE KA01AB1234'\n.*"));
        ListView list = window.listViewMsg;
        // A long press on the first entry starts LocationOnMap, which is then built from the
        // captured intent.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        LocationOnMap onMap = Robolectric.buildActivity(LocationOnMap.class, shadowOf(window).getNextStartedActivity()).setup().get();
        GoogleMap map = SmallScreensTest.map(onMap, R.id.fragment5);
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(12.9716, 77.5946), marker.getPosition());
        String[] info = MapViewTest.infoWindow(map, marker);
        // The reply's 14:05 is shown as 02:05:00 PM; info[0], info[2] and info[3] hold the name,
        // the time and the SIM number.
        assertEquals(Arrays.asList("KA01 AB 1234", "02:05:00 PM", "9845012345"), Arrays.asList(info[0], info[2], info[3]));
    }
}
