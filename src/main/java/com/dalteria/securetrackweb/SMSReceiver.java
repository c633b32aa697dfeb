package com.dalteria.securetrackweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps an SMS whose sender is a vehicle's SIM as an "Incoming" row of the signed-in user's sms
 * table, and refreshes an open SMSWindow.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String username = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("username", "");
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (username.equals("") || parts == null || parts.length == 0) return;

        StringBuilder sms = new StringBuilder();
        for (SmsMessage part : parts) sms.append(part.getMessageBody());
        String time = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH).format(new Date());

        // The sender may carry a country code before the stored 10-digit SIM number.
        new LocalDBHelper(context, username).getWritableDatabase().execSQL(
                "INSERT INTO sms (imei, sms, type, time) SELECT vImei, ?, ?, ? FROM vehicles WHERE vSimNum <> '' AND ? LIKE '%' || vSimNum",
                new Object[]{sms.toString(), "Incoming", time, parts[0].getOriginatingAddress()});

        SMSWindow smsWindow = SMSWindow.getInstance();
        if (smsWindow != null) smsWindow.set_sms_adapter(smsWindow.strVehImei);
    }
}
