/*
 * Checks the share-location screen, started with an IMEI and a vehicle name. A chosen expiry time
 * and a four-digit code lead to a server request and then a share chooser, while an incomplete
 * code stops at an alert and no request is made. The expiry that was sent is read by reflection
 * from the private params map of the screen's HttpTask.
 */
package com.dalteria.securetrackweb;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharelocationTest extends AppTest {
    /** As the share icon of a dashboard card starts it. */
    static Sharelocation open() {
        return Robolectric.buildActivity(Sharelocation.class, new Intent(context(), Sharelocation.class)
                .putExtra("imei", "359071081234561").putExtra("vehicle", "KA01 AB 1234")).setup().get();
    }

    @Test
    public void noonExpiryIsSentAsNoonAndTheLinkShared() throws Exception {
        Sharelocation share = open();
        share.findViewById(R.id.ed_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 12:30 checks that a time in the noon hour is sent as 12, not as 00 or 24.
        picker.updateTime(12, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int id : new int[]{R.id.ed_1, R.id.ed_2, R.id.ed_3, R.id.ed_4}) ((EditText) share.findViewById(id)).setText("7");
        share.findViewById(R.id.shars_icons).performClick();
        // The chooser starts only after the request completes, so the test waits for it; peek
        // leaves the intent queued for the read further down.
        await(() -> shadowOf(share).peekNextStartedActivity() != null);
        // params is private to HttpTask, so it is opened by reflection to read the exp_date value
        // that was actually sent.
        Field params = HttpTask.class.getDeclaredField("params");
        params.setAccessible(true);
        String expiry = ((Map<?, ?>) params.get(share.syncTask)).get("exp_date").toString();
        assertTrue(expiry, expiry.contains(" 12:30:"));
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
        // The shared text must be exactly the link, with nothing added around it.
        assertEquals("http://tracker-service.example/link?", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void codeShorterThanFourShowsTheAlert() {
        Sharelocation share = open();
        for (int id : new int[]{R.id.ed_1, R.id.ed_2, R.id.ed_3}) ((EditText) share.findViewById(id)).setText("7");
        share.findViewById(R.id.shars_icons).performClick();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alert Info: Please check the Details!!", alert.getTitle() + ": " + alert.getMessage());
        // syncTask staying null shows that the alert stopped the flow before any request was
        // created.
        assertNull(share.syncTask);
    }
}
