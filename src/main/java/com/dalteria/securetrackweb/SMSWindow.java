/*
 * Shows the SMS history with one vehicle and sends text commands to its SIM after a Yes/No
 * confirmation. Commands come from two floating-button menus, an SOS/center number dialog, a
 * free-text terminal, or an "sms" extra on first resume. onResume reads the vehicle name, IMEI and
 * SIM from the "data" extra, loads that IMEI's rows from the local sms table into a
 * MessageAdapter, and picks which button menu is visible. Every command goes through sendSMS,
 * which sends it with sent and delivered PendingIntents, stores an Outgoing row through add_to_db
 * and reloads the list. The two receivers then update the status icon, and a long press on a
 * vehicle or battery alert reply opens its position in LocationOnMap.
 */
package com.dalteria.securetrackweb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SMSWindow extends AppCompatActivity
{

    /**
     * strVehName, strVehImei and strVehSim stay null until onResume splits the "data" extra;
     * sendSMS uses the SIM and add_to_db the IMEI set there.
     */
    String TAG = "SECURE_WEB", strData, strVehImei, strVehSim, strVehName;
    SharedPreferences account;
    ListView listViewMsg;
    MessageAdapter adapter;
    FloatingActionMenu fMenu, fBike;
    /**
     * Starts at 0 and becomes 1 after the first onResume, so an "sms" extra is offered for sending
     * once per activity instance rather than on every resume.
     */
    int resumeFlag = 0;
    /**
     * Set in onCreate to the most recently created instance and returned by getInstance.
     */
    static SMSWindow smsWindow;
    SQLiteDatabase database;
    ImageView ivStatus;
    GeneralHelper genHelp = new GeneralHelper(this);
    /**
     * Each wraps a broadcast whose action one of the receivers below is registered for, so send
     * and delivery results come back to this activity.
     */
    PendingIntent sentPI;
    PendingIntent deliveredPI;
    /**
     * Inner-class receivers that change ivStatus directly; registered in onCreate and unregistered
     * in onDestroy.
     */
    BroadcastReceiver sendBroadcastReceiver =new SentReceiver();
    BroadcastReceiver deliveryBroadcastReceiver = new DeliverReceiver();
    /**
     * HH is the 0-23 hour field. sdf6 reads "14:05" from a message and sdf2 writes it as
     * "14:05:00". A midnight time such as "00:10" comes out as "00:10:00".
     */
    SimpleDateFormat sdf6 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * Built from the "username" preference, falling back to an empty string when none is stored.
     */
    LocalDBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_window);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        smsWindow = this;

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // phones stay in portrait
        if(!ViewUtils.isTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        account = getSharedPreferences("account", MODE_PRIVATE);

        dbHelper = new LocalDBHelper(SMSWindow.this, account.getString("username", ""));
        // add_to_db inserts through this same handle, and set_sms_adapter queries it.
        database = dbHelper.getReadableDatabase();

        ivStatus = findViewById(R.id.textView24);
        listViewMsg = findViewById(R.id.listViewSms);
        fMenu = findViewById(R.id.fabOptions);
        fBike = findViewById(R.id.fabBike);
        FloatingActionButton locLnk = findViewById(R.id.locationLink);
        FloatingActionButton locSms = findViewById(R.id.locationSms);
        FloatingActionButton verChk = findViewById(R.id.versionCheck);
        FloatingActionButton resetUnit = findViewById(R.id.resetUnit);
        FloatingActionButton terminalBtn = findViewById(R.id.custom_sms);
        FloatingActionButton fOn = findViewById(R.id.fOn);
        FloatingActionButton fOff = findViewById(R.id.fOff);
        FloatingActionButton fSos = findViewById(R.id.fSos);
        FloatingActionButton fCenter = findViewById(R.id.fCenter);

        // Both request codes come from the current time cast to int and may be equal; the
        // different actions still keep the two PendingIntents distinct.
        sentPI = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
        deliveredPI = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
        // Android 13 (API 33) added the export-flag argument to registerReceiver; older versions
        // only have the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(sendBroadcastReceiver, new IntentFilter("SMS_SENT"),
                    RECEIVER_EXPORTED);
            registerReceiver(deliveryBroadcastReceiver, new IntentFilter("SMS_DELIVERED"),
                    RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(sendBroadcastReceiver, new IntentFilter("SMS_SENT"));
            registerReceiver(deliveryBroadcastReceiver, new IntentFilter("SMS_DELIVERED"));
        }
        fMenu.setClosedOnTouchOutside(true);
        // Each options button sends its fixed command text, unchanged, through the confirmation
        // dialog in sendSMS.
        setFabClick(fMenu, locLnk, "L?");
        setFabClick(fMenu, locSms, "?");
        setFabClick(fMenu, verChk, "VER");
        setFabClick(fMenu, resetUnit, "RESET");
        // The terminal button only acts while the options menu is open; a tap while it is closed
        // does nothing.
        terminalBtn.setOnClickListener(v -> {
            if (fMenu.isOpened())
            {
                show_custom_sms_terminal();
                fMenu.close(true);
            }
        });

        // Reads the pressed bubble's text; commands sent from this screen and a few reply kinds
        // are ignored, vehicle and battery alert replies are parsed for a position. Any exception,
        // such as too few lines, is caught below, and true is always returned so the press is
        // consumed.
        listViewMsg.setOnItemLongClickListener((parent, view, position, id) -> {
            try
            {
                TextView tv = view.findViewById(R.id.txtMsg);
                String txt = tv.getText().toString();
                if (txt.equals("?") || txt.equals("L?") || txt.equals("VER") || txt.contains("ADDED SUCCESSFULLY") ||
                        txt.contains("Reply SMS") || txt.startsWith("http://maps.google.com") || txt.startsWith("V!"))
                {
                    Log.v(TAG, "Do Nothing");

                }
                else
                {
                    TextView tv1 = view.findViewById(R.id.lblMsgFrom);
                    String num = tv1.getText().toString();
                    // Only the part of the sender label before its first space is kept and passed
                    // on as the number.
                    num = num.split(" ")[0];

                    if (txt.startsWith("'VEHICLE "))
                    {
                        // A vehicle reply is read by line: index 2 holds position and time, index
                        // 5 holds the status between single quotes.
                        String[] split = txt.split("\n");
                        String raw = split[2];
                        if (raw.equalsIgnoreCase("'Location Unknown'"))
                        {
                            Toast.makeText(SMSWindow.this, "Location Unknown", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            String statusRaw = split[5];

                            // Quotes, '!', '+' and spaces are stripped before splitting on commas,
                            // so "'+12.34, 56.78, 14:05!'" becomes "12.34,56.78,14:05", giving
                            // lat, lon and time.
                            raw = raw.replace("'", "").replace("!", "");
                            raw = raw.replace("+", "").replace(" ", "");

                            String[] latLon = raw.split(",");
                            try
                            {
                                String lat = latLon[0];
                                String lon = latLon[1];
                                String dateStr = latLon[2];
                                // A time that fails to parse is caught here and logged, and no map
                                // opens.
                                Date d = sdf6.parse(dateStr);
                                dateStr = sdf2.format(d);

                                // Keeps the text between the first two single quotes, e.g. "Status
                                // 'ON'" gives "ON".
                                statusRaw = statusRaw.split("'")[1];

                                Intent intent = new Intent(SMSWindow.this, LocationOnMap.class);
                                // LocationOnMap receives one '!'-joined string: name, lat, lon,
                                // time, status, sender number.
                                intent.putExtra("data", strVehName + "!" + lat + "!" + lon + "!" + dateStr + "!" + statusRaw + "!" + num);
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                Log.v(TAG, e.toString());
                            }
                        }
                    } // battery alert
                    else if (txt.startsWith("'ALERT- BATTERY"))
                    {
                        // Battery alerts use the same line-2 position format as vehicle replies
                        // but have no status line, so "NONE" fills the status slot.
                        String[] split = txt.split("\n");
                        String raw = split[2];
                        if (raw.equalsIgnoreCase("'Location Unknown'"))
                        {
                            Toast.makeText(SMSWindow.this, "Location Unknown.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            raw = raw.replace("'", "").replace("!", "");
                            raw = raw.replace("+", "").replace(" ", "");

                            String[] latLon = raw.split(",");
                            try
                            {
                                String lat = latLon[0];
                                String lon = latLon[1];
                                String dateStr = latLon[2];
                                Date d = sdf6.parse(dateStr);
                                dateStr = sdf2.format(d);

                                Intent intent = new Intent(SMSWindow.this, LocationOnMap.class);
                                intent.putExtra("data", strVehName + "!" + lat + "!" + lon + "!" + dateStr + "!NONE!" + num);
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                Log.v(TAG, e.toString());
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        });

        // SOS opens the three-number dialog and center the one-number dialog; both close the bike
        // menu first.
        fSos.setOnClickListener(v -> {
            fBike.close(true);
            sendSOS(true);
        });
        fCenter.setOnClickListener(v -> {
            fBike.close(true);
            sendSOS(false);
        });
        // The bike menu's on and off buttons send these fixed texts through the same confirmation.
        setFabClick(fBike, fOn, "RELAY,0");
        setFabClick(fBike, fOff, "RELAY,1");

    }

    /**
     * Closes the owning menu before the confirmation dialog for command appears.
     */
    private void setFabClick(FloatingActionMenu menu, FloatingActionButton button, String command) {
        button.setOnClickListener(v -> {
            menu.close(true);
            sendSMS(command);
        });
    }


    /**
     * The parameter carries the command text, not a phone number. Choosing Yes sends it to the
     * vehicle's SIM, keeps it in the history and hides the status icon until a sent result shows it
     * again.
     */
    private void sendSMS(String command)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SMSWindow.this, R.style.AppTheme_Dialog_Rounded);
        builder.setMessage("Send Command " + command + " ?");
        // Only Yes sends; No dismisses with nothing sent or recorded. The row is stored as soon as
        // sendTextMessage returns, before any sent or delivery result arrives.
        builder.setPositiveButton("Yes", (dialog, which) -> {
                    ivStatus.setVisibility(View.INVISIBLE);
                    // sentPI fires SentReceiver and deliveredPI fires DeliverReceiver with the
                    // send and delivery outcomes.
                    SmsManager.getDefault().sendTextMessage(strVehSim, null, command, sentPI, deliveredPI);
                    add_to_db(command);
                })
                .setNegativeButton("No", null).show();

    }


    private void sendSOS(boolean isSOS)
    {
        String title = isSOS ? "SOS Numbers" : "Center Number";
        AlertDialog addSos = genHelp.customDialog(title, R.layout.add_sos_layout, true, "Send", "Cancel", true);
        // Shown before the lookups because the dialog's content views and its positive button are
        // looked up only after show().
        addSos.show();
        EditText etSos1 = addSos.findViewById(R.id.etSoS1);
        EditText etSos2 = addSos.findViewById(R.id.etSoS2);
        EditText etSos3 = addSos.findViewById(R.id.etSoS3);

        if (!isSOS)
        {
            etSos2.setVisibility(View.GONE);
            etSos3.setVisibility(View.GONE);
        }

        // Replacing the positive button's listener stops the automatic dismiss, so the dialog
        // stays up after the empty-input toast and after Send.
        addSos.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String a = etSos1.getText().toString();
            String b = etSos2.getText().toString();
            String c = etSos3.getText().toString();
            // In center mode the second and third fields are hidden, so only the first one
            // normally holds text.
            if (a.equals("") && b.equals("") && c.equals(""))
            {
                if (isSOS)
                    Toast.makeText(SMSWindow.this, "Enter atleast one number", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(SMSWindow.this, "Enter center number", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Blank SOS fields stay as empty slots, e.g. only a = 123 gives "SOS,A,123,,#";
                // center mode gives "CENTER,A,123#".
                String message = "CENTER,A," + a + "#";
                if (isSOS)
                    message = "SOS,A," + a + "," + b + "," + c + "#";
                sendSMS(message);
            }
        });

    }

    private void show_custom_sms_terminal()
    {
        // Reuses the add_toll layout; its tollName field serves as the message box.
        AlertDialog sms_dialog = genHelp.customDialog("Enter Message", R.layout.add_toll, false, "Send", "Cancel", true);
        sms_dialog.show();

        final EditText et = sms_dialog.findViewById(R.id.tollName);
        et.setHint("Enter your message here");
        sms_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String a = et.getText().toString();
            if (a.equals(""))
            {
                et.setError("Please enter message");
            }
            else
            {
                // The terminal dialog closes at once and the confirmation from sendSMS appears on
                // its own.
                sendSMS(a);
                sms_dialog.dismiss();
            }
        });

    }

    public static SMSWindow getInstance()
    {
        return smsWindow;
    }

    /**
     * Each row becomes sms + "split" + type + "split" + time for MessageAdapter. The first load
     * creates the adapter and later loads refill it. When the IMEI has no rows, the list keeps
     * whatever it last showed.
     */
    public void set_sms_adapter(String imei)
    {
        List<String> rows = new ArrayList<>();
        // rowid is aliased as _id alongside all columns; the loop reads only sms, type and time.
        String selectQuery = "SELECT rowid _id, * FROM sms WHERE imei=?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imei)});
        if (cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                String raw = cursor.getString(cursor.getColumnIndex("sms")) + "split" +
                        cursor.getString(cursor.getColumnIndex("type")) + "split" +
                        cursor.getString(cursor.getColumnIndex("time"));

                rows.add(raw);
            }

            if (adapter == null)
            {
                adapter = new MessageAdapter(SMSWindow.this, rows, strVehName);
                listViewMsg.setAdapter(adapter);
            }
            else
            {
                adapter.reFill(rows);
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            Log.v(TAG, "Cursor 0");
        }
        cursor.close();

    }

    private void add_to_db(String sms)
    {

        // hh with aa gives a 12-hour clock, so a send at 14:05:09 is stored as "02:05:09 PM" after
        // the dd-MM-yyyy date.
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.ENGLISH);
        Date today = new Date(System.currentTimeMillis());
        String time = outputFormat.format(today);

        ContentValues values = new ContentValues();
        values.put("imei", strVehImei);
        values.put("sms", sms);
        values.put("type", "Outgoing");
        values.put("time", time);

        // insert returns -1 on failure; only a stored row triggers the list reload.
        long rowId = database.insert("sms", null, values);
        if (rowId != -1)
        {
            Log.v(TAG, "inserted");
            set_sms_adapter(strVehImei);
        }
        else
        {
            Log.v(TAG, "not inserted");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // getIntent returns the launching intent, so every resume re-reads the same extras. "data"
        // splits on '!', e.g. "Van!8123!5550" gives name Van, IMEI 8123, SIM 5550.
        Intent intent = getIntent();
        if (intent.hasExtra("data"))
        {
            strData = intent.getStringExtra("data");
            String[] strVehData = strData.split("!");
            strVehName = strVehData[0];
            strVehImei = strVehData[1];
            strVehSim = strVehData[2];
            set_sms_adapter(strVehImei);
            setTitle(strVehName);
        }

        if (resumeFlag == 0)
        {
            if (intent.hasExtra("sms"))
            {
                String toSend = intent.getStringExtra("sms");
                sendSMS(toSend);
            }
            resumeFlag = 1;
        }

        // An IMEI starting with "8" shows the options menu and hides the bike menu; any other IMEI
        // shows the bike menu instead.
        if(strVehImei.startsWith("8"))
        {
            fMenu.setVisibility(View.VISIBLE);
            fBike.setVisibility(View.GONE);
        }
        else
        {
            fMenu.setVisibility(View.GONE);
            fBike.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Success shows a single tick and makes visible the icon that sendSMS hid; the four listed
     * failures show a toast, and any other code is ignored.
     */
    private class SentReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            int status = getResultCode();

            switch (status)
            {
                case Activity.RESULT_OK:
                    ivStatus.setImageResource(R.drawable.ic_done_24);
                    ivStatus.setVisibility(View.VISIBLE);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Toast.makeText(SMSWindow.this, "Generic failure", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(SMSWindow.this, "No service", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Toast.makeText(SMSWindow.this, "Null PDU", Toast.LENGTH_SHORT).show();
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(SMSWindow.this, "Radio off", Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    }

    /**
     * Success swaps the icon to a double tick and cancel to an error icon; visibility is left as
     * SentReceiver set it.
     */
    private class DeliverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            int status = getResultCode();

            switch (status)
            {
                case Activity.RESULT_OK:
                    ivStatus.setImageResource(R.drawable.ic_done_all_24);
                    break;

                case Activity.RESULT_CANCELED:
                    ivStatus.setImageResource(R.drawable.ic_error_24);
                    break;
            }

        }

    }

    /**
     * Each unregister has its own try, so a failure on the first still lets the second run.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            unregisterReceiver(sendBroadcastReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            unregisterReceiver(deliveryBroadcastReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A back press first closes an open options menu and only leaves when it is already closed;
     * the bike menu is not checked.
     */
    @Override
    public void onBackPressed() {
        if(fMenu != null)
        {
            if(fMenu.isOpened())
                fMenu.close(true);
            else
                finish();
        }
        else
            finish();
    }
}
