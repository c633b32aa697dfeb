/*
 * Collects a code from four text boxes plus an expiry date and time, and posts them with the
 * vehicle IMEI to the server as an insert_link request. Four GenericTextWatcher instances move
 * focus to the next box after one character and back when a box is cleared. The date and time
 * chips open pickers seeded from their current text and write the choice back. HttpTask reports
 * the reply to processFinish, which opens a share chooser when the server confirms the link and
 * otherwise shows the reply as a toast.
 */
package com.dalteria.securetrackweb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Sharelocation extends AppCompatActivity implements HttpHelper
{
    EditText ed_1, ed_2, ed_3, ed_4;
    Chip ed_date, ed_time;
    /**
     * Formats the expiry sent as exp_date.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf2 = new SimpleDateFormat("kk:mm:ss", Locale.ENGLISH);
    /**
     * The date chip's format, used both to show the date and to seed the date picker.
     */
    SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    /**
     * Expiry input is read as "dd-MM-yyyy HH:mm:ss" and sent as sdf1's "yyyy-MM-dd HH:mm:ss".
     */
    SimpleDateFormat sdf7 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf4 = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);
    /**
     * The time chip's 24-hour format, used for its default, for parsing it and for writing the
     * picked time.
     */
    SimpleDateFormat sdf5 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
    DatePickerDialog dialog;
    TimePickerDialog dialogs;
    TextView vehs;
    HttpTask syncTask;
    /**
     * Both come from the launching intent: imei goes into the request and vehicle becomes the
     * title.
     */
    String imei,vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharelocation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ed_date = findViewById(R.id.ed_expiry);
        ed_time = findViewById(R.id.ed_time);

        ed_1 = findViewById(R.id.ed_1);
        ed_2 = findViewById(R.id.ed_2);
        ed_3 = findViewById(R.id.ed_3);
        ed_4 = findViewById(R.id.ed_4);

        ed_date.setFocusableInTouchMode(true);
        ed_time.setFocusableInTouchMode(true);


        Button share = findViewById(R.id.shars_icons);
        vehs = findViewById(R.id.vehicle);

        // Defaults to today's date and 23:59:59, so an untouched expiry means the end of today.
        Date today = new Date();
        String dateToday = sdf3.format(today);
        ed_date.setText(dateToday);
        ed_time.setText("23:59:59");

        imei = getIntent().getStringExtra("imei");
        vehicle =getIntent().getStringExtra("vehicle");

        setTitle(vehicle);

        ed_time.setFocusable(false);
        // setFocusable(false) also clears the in-touch-mode focus set above, so a first tap goes
        // straight to the click listener that opens the picker.
        ed_date.setFocusable(false);

        setDatePicker(ed_date);
        setTimePicker(ed_time);

        ed_time.setClickable(true);


        // Each watcher keeps its own box, since afterTextChanged picks the neighbour by that box's
        // id.
        ed_1.addTextChangedListener(new GenericTextWatcher(ed_1));
        ed_2.addTextChangedListener(new GenericTextWatcher(ed_2));
        ed_3.addTextChangedListener(new GenericTextWatcher(ed_3));
        ed_4.addTextChangedListener(new GenericTextWatcher(ed_4));


        share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                store_data();
            }

        });
    }

    public void store_data()
    {
        // Any blank box or chip shows an alert and sends nothing; otherwise the boxes join in
        // order, e.g. "1","2","3","4" gives u_name "1234".
        String pt1 = ed_1.getText().toString();
        String pt2 = ed_2.getText().toString();
        String pt3 = ed_3.getText().toString();
        String pt4 = ed_4.getText().toString();
        String dte = ed_date.getText().toString();
        String tme = ed_time.getText().toString();

        if (pt1.equals("") || pt2.equals("") || pt3.equals("") || pt4.equals("") || dte.equals("") || tme.equals(""))
        {
            new AlertDialog.Builder(this)
                    .setTitle("Alert Info")
                    .setMessage("Please check the Details!!")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The Yes button only dismisses the alert.
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


        }

        else
        {

            HashMap<String, String> data = new HashMap<>();
            data.put("action", "insert_link");
            data.put("u_name", pt1+pt2+pt3+pt4);
            data.put("imei", imei);
            String datetime =  dte + " " + tme;
            SimpleDateFormat to = new SimpleDateFormat("yyyy-MM-dd");
            String tm = null;
            Calendar c = Calendar.getInstance();
            try {
                // If the joined text fails to parse, the exception is logged, tm stays null and
                // exp_date is put as null.
                Date d = sdf7.parse(datetime);
                c.setTime(d);
                tm = sdf1.format(c.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            data.put("exp_date",  tm);
            GeneralHelper genHelp = new GeneralHelper(Sharelocation.this);
            // The task gets the progress dialog from createProDia, and its reply comes back
            // through processFinish.
            syncTask = new HttpTask(Sharelocation.this, "https://tracker-service.example/tools/api/login.php", data, genHelp.createProDia("Syncing. . ."));
            syncTask.execute();


        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Only afterTextChanged acts: the watched view's id picks which neighbouring box takes focus.
     */
    public class GenericTextWatcher implements TextWatcher
    {

        private View view;
        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {

            int viewId = view.getId();

            if (viewId == R.id.ed_1) {

                // The first box only moves forward and the last only moves back, so focus stays
                // within the four boxes.
                if (editable.length() == 1) {
                    ed_2.requestFocus();
                }
            } else if (viewId == R.id.ed_2) {

                if (editable.length() == 1) {
                    ed_3.requestFocus();
                } else if (editable.length() == 0) {
                    ed_1.requestFocus();
                }

            } else if (viewId == R.id.ed_3) {

                if (editable.length() == 1) {
                    ed_4.requestFocus();
                }else if (editable.length() == 0) {
                    ed_2.requestFocus();
                }

            } else if (viewId == R.id.ed_4) {

                if (editable.length() == 0) {
                    ed_3.requestFocus();
                }
            }
        }
    }


    /**
     * The picked hour and minute are set on a Calendar for the current moment, so seconds come
     * from the clock, e.g. choosing 18:30 when the current second is 42 writes "18:30:42".
     */
    private void setTimePicker(Chip ed_time) {

        ed_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar instance = Calendar.getInstance();
                // The picker opens at the chip's time; the clock's when the chip holds none.
                try {
                    String timeText = ed_time.getText().toString();
                    instance.setTime(sdf5.parse(timeText));
                } catch (Exception e) {
                    Log.v("SECURE_WEB", e.getLocalizedMessage());
                }
                // The final true makes the picker 24-hour, matching sdf5's HH field.
                dialogs = new TimePickerDialog(Sharelocation.this, R.style.AppTheme_Dialog_Date, (view, hourOfDay, minute) -> {
                    try {
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    c.set(Calendar.MINUTE, minute);

                                    ed_time.setText(sdf5.format(c.getTime()));
                                } catch (Exception e) {
                                    Log.v("SECURE_WEB", e.getLocalizedMessage());
                                }

                            }, instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), true);
                    dialogs.show();

            }

        });

    }


    /**
     * If the chip text fails to parse, the exception is logged and no picker opens; otherwise the
     * picker starts on the chip's date.
     */
    private void setDatePicker(Chip ed_to)
    {
        ed_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String dateText = ed_to.getText().toString();
                    Date date = sdf3.parse(dateText);
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(date);

                    dialog = new DatePickerDialog(Sharelocation.this, R.style.AppTheme_Dialog_Date, (view, year, month, dayOfMonth) -> {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        // The picker's month and Calendar.MONTH are both zero-based, so month is
                        // set as given.
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DATE, dayOfMonth);

                        ed_to.setText(sdf3.format(c.getTime()));
                    },
                            instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DATE));
                    dialog.show();
                } catch (Exception e) {
                    Log.v("SECURE_WEB", e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Only the exact reply "link is gentrated" opens the share chooser with a fixed subject and
     * text that carries neither the code nor the IMEI; any other reply is shown as a toast.
     */
    @Override
    public void processFinish(String output, String tag, HashMap<String, String> params)
    {

        Log.v("TAG",output);
        if (output.equals("link is gentrated")){


            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
            String shareBody = "http://tracker-service.example/link?";
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(intent, "Share via"));



         } else{
            Toast.makeText(this, output, Toast.LENGTH_SHORT).show();
        }
    }
}
