/*
 * Fetches one of several fleet summary reports, chosen by the intent's MODE extra, and shows it as
 * a table: a vertical list of vehicle rows, each carrying a horizontal list of column values.
 * getReportForIntent posts the username and mode through HttpTask, and processFinish gets the
 * reply; the JSON is parsed on a worker thread and swapped into totallist on the UI thread before
 * a fresh ReportAdapter is attached. Both adapters read MODE from the intent again to decide how
 * each value is formatted. The print action renders the scrolled table, with the title above it,
 * into one bitmap and hands it to the system print flow.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPage extends AppCompatActivity implements HttpHelper {

    private static final String TAG = "SECURE_WEB";

    RecyclerView recyclerView;
    ReportAdapter adapter;

    SharedPreferences account;
    /**
     * Each entry is {c1, values}, where values[0] is c33 (the total) and values[1..31] are
     * c2..c32. Parsed on a worker thread in processFinish and swapped in on the UI thread.
     */
    ArrayList<Object[]> totallist = new ArrayList<>();

    /**
     * Built at field initialization with this activity as its context; it supplies the loading
     * dialog and the alerts.
     */
    GeneralHelper genHelp = new GeneralHelper(this);

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_page);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        account = getSharedPreferences("account", Context.MODE_PRIVATE);

        recyclerView = findViewById(R.id.summaryrecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        getReportForIntent();
    }

    /**
     * Called on create and again by the refresh menu item. The username comes from the "account"
     * preferences, empty if absent, and the mode string sent matches the summary endpoint picked
     * below; without a MODE extra nothing is requested and the list stays empty.
     */
    private void getReportForIntent(){
        Intent intent = getIntent();
        if(intent.hasExtra("MODE")){
            String mode = intent.getStringExtra("MODE");
            String url = "";
            HashMap<String, String> map = new HashMap<>();
            map.put("username", account.getString("username", ""));
            switch (mode){
                case "KM":
                    map.put("mode", "km");
                    url = "https://fleet-portal.example/kms_summary.php";
                    break;
                case "IDLE":
                    map.put("mode", "idle");
                    url = "https://fleet-portal.example/v_idle_hours_summary.php";
                    break;
                case "E_IDLE":
                    map.put("mode", "e_idle");
                    url = "https://fleet-portal.example/engine_idle_hours_summary.php";
                    break;
                case "O_SPEED":
                    map.put("mode", "o_speed");
                    url = "https://fleet-portal.example/overspeed_count_summary.php";
                    break;
                case "RUN":
                    map.put("mode", "run");
                    url = "https://fleet-portal.example/v_run_hours_summary.php";
                    break;
                case "STOP":
                    map.put("mode", "stop");
                    url = "https://fleet-portal.example/stop_count_summary.php";
                    break;
                default:
                    break;
            }

            // The request runs with the given loading dialog, and processFinish reads the sent
            // mode back from the map it receives.
            new HttpTask(this, url,
                    map, genHelp.createProDia("Loading. . ."))
                    .execute();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Intent intent = getIntent();
        if(intent.hasExtra("MODE")){
            String mode = intent.getStringExtra("MODE");
            switch (mode){
                case "KM":
                    setTitle("KM Summary");
                    break;
                case "IDLE":
                    setTitle("Idle Time Summary");
                    break;
                case "E_IDLE":
                    setTitle("Engine Idle Hours");
                    break;
                case "O_SPEED":
                    setTitle("Overspeed Count");
                    break;
                case "RUN":
                    setTitle("Run Time Summary");
                    break;
                case "STOP":
                    setTitle("Stop Count");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_refresh_report) {
            getReportForIntent();
        } else if (id == R.id.action_print) {
            // Printing is skipped until a report has put rows into totallist.
            if (totallist.size() != 0)
                printReport();
        }
        return super.onOptionsItemSelected(item);
    }

    // Renders the view into a bitmap with the page title drawn above it
    public Bitmap getBitmapFromView(View view) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

            }
        });
        thread.start();
        try {

            view.setDrawingCacheEnabled(true);

            // The view must already be laid out: a zero width or height makes createBitmap throw,
            // and the catch turns that into a toast and a null return.
            Bitmap bmp = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);
            // Painting the background first, or white when there is none, keeps transparent areas
            // of the table white in the print.
            Drawable bgDrawable =view.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            view.setDrawingCacheEnabled(false);

            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myPaint.setTextSize(70);
            myPaint.setColor(Color.RED);
            myPaint.setTextAlign(Paint.Align.CENTER);
            // A baseline at minus the ascent puts the top of the glyphs at the strip's top edge;
            // with 70-pixel text, the rest of the 400-pixel strip stays transparent.
            float y = -myPaint.ascent();
            float mh=400;

            Bitmap markBitmap = Bitmap.createBitmap(bmp.getWidth(), (int) mh, Bitmap.Config.ARGB_8888);
            Canvas markCanvas = new Canvas(markBitmap);
            // The title is centered at half the table's width, so a title wider than the table is
            // clipped on both sides.
            markCanvas.drawText(getTitle().toString(), bmp.getWidth()/2, y, myPaint);

            myPaint.setTextSize(60);
            myPaint.setColor(Color.BLACK);

            return combineImages(markBitmap, bmp);

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong!!!", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    // Stacks c above s in a single bitmap
    public Bitmap combineImages(Bitmap c, Bitmap s) {
        Bitmap cs;

        int width, height;

        // Width is the wider of the two and height their sum: a 1080x400 title strip over a
        // 1080x2000 table gives a 1080x2400 bitmap, with the table drawn from y = 400.
        if(c.getWidth() > s.getWidth()) {
            width = c.getWidth();
            height = c.getHeight() + s.getHeight();
        } else {
            width = s.getWidth();
            height = c.getHeight() + s.getHeight();
        }

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, 0f, c.getHeight(), null);

        return cs;
    }

    private void printReport() {
        // Fit scaling in landscape puts the whole table bitmap on one page; "Report.pdf" is the
        // job name shown by the print system.
        PrintHelper photoPrinter = new PrintHelper(this);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
        // Get a bitmap to print.
        Bitmap bitmapToPrint = getBitmapFromView(findViewById(R.id.horizontalscrollview));
        photoPrinter.printBitmap("Report.pdf", bitmapToPrint);
    }

    /**
     * Called by HttpTask with the server reply. A new progress HUD is shown and dismissed on every
     * path: at once for an "Error" reply, which is shown as an alert; when parsing throws; or
     * after the new adapter has been set.
     */
    @Override
    public void processFinish(String output, String url, HashMap<String, String> map) {
        final String mode = map.get("mode");
        KProgressHUD hud = (new GeneralHelper(this)).createProgressHUD("Loading. . .");
        hud.show();
        if(output.startsWith("Error")) {
            hud.dismiss();
            genHelp.showAlert("Alert", output);
        } else {
            Log.d(TAG, "processFinish: " + output);
            // Parsing runs off the UI thread; rows is built privately and only copied into
            // totallist on the UI thread, where the adapters read it.
            new Thread(() -> {

                getIntent().getStringExtra("MODE");
                try {

                    ArrayList<Object[]> rows = new ArrayList<>();

                    try {

                        // The reply must be a JSON array of objects. A missing c1 or c33 ends the
                        // parse: the list shown stays as it was, no adapter is set and the spinner
                        // is dismissed.
                        JSONArray jsonArray = new JSONArray(output);

                        for (int i=0;i<jsonArray.length();i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // c33 holds the total, c2..c32 the per-column values
                            ArrayList<String> val = new ArrayList<>();
                            val.add(jsonObject.getString("c33"));

                            // Only c1 and c33 are required; a missing middle column becomes "-",
                            // so every row keeps 32 entries and the inner lists stay aligned.
                            for (int x = 2; x< 33 ; x++){
                                try {
                                    val.add(jsonObject.getString("c"+x));
                                }catch (Exception e){
                                    val.add("-");
                                }
                            }

                            rows.add(new Object[]{jsonObject.getString("c1"), val});

                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    totallist.clear();
                                    totallist.addAll(rows);
                                    // A fresh adapter is attached for each load; the HUD dismissal
                                    // is posted to the recycler's message queue, so it runs after
                                    // the work already queued there.
                                    recyclerView.setAdapter(adapter = new ReportAdapter(mode));
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hud.dismiss();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        hud.dismiss();
                        e.printStackTrace();
                    }

                }catch (Exception e)
                {
                    hud.dismiss();
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private void populateHTMLTable(String title, String dataString) {
        webView.loadUrl("javascript:populateTable('"+title+"', '"+dataString+"')");
    }

    // Turns "HH:MM..." into "HHH MMM"
    private String getTimeText(String s) {
        // For "02:15:00" this gives "02H 15M", dropping the seconds; an input without a colon,
        // such as "45", has no second part, so the index error is caught and "-" is returned, as
        // it is for a null input.
        try {
            String[] m = s.split(":");
            return m[0]+"H "+m[1]+"M";
        } catch (Exception e){
            return "-";
        }
    }

    /**
     * Outer rows, one per totallist entry, each holding the vehicle name, a formatted total and an
     * inner horizontal list for the columns.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.Holder>{

        public ReportAdapter(String mode) {
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(getLayoutInflater().inflate(R.layout.item_reportvehicle, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            try {
                Object[] data = totallist.get(position);
                // The unchecked cast relies on processFinish storing an ArrayList<String> at index
                // 1.
                ArrayList<String> content = (ArrayList<String>) data[1];

                // Position 0 is the header row: its c1 and total are replaced by fixed labels,
                // while its c2..c32 values still fill the inner list.
                if (position == 0) {
                    holder.vehicle.setText("Vehicle No.");
                    holder.total.setText("Total");
                } else {
                    holder.vehicle.setText((String) data[0]);
                    String mode = getIntent().getStringExtra("MODE");
                    // For KM and O_SPEED the total is truncated to a whole number, so "123.7"
                    // shows as "123"; text that is not a number is shown as received.
                    if (mode.contains("KM") || mode.contains("O_SPEED")) {
                        try {
                            holder.total.setText((int) Double.parseDouble(content.get(0))+"");
                        } catch (Exception e) {
                            holder.total.setText(content.get(0));
                        }
                    } else {
                        // Other modes treat colon values as durations formatted by getTimeText;
                        // plain values are shown unchanged.
                        if (content.get(0).contains(":")) {
                            try {
                                holder.total.setText(getTimeText(content.get(0)));
                            } catch (Exception e) {
                                holder.total.setText(content.get(0));
                            }
                        } else {
                            holder.total.setText(content.get(0));
                        }
                    }
                }

                // A new inner adapter and layout manager are set on each bind, so a recycled
                // holder does not keep the previous row's columns.
                holder.recyclerView.setAdapter(new ReportListAdapter(content, ""));
                holder.recyclerView.setLayoutManager(new LinearLayoutManager(ReportPage.this, RecyclerView.HORIZONTAL, false));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return totallist.size();
        }

        class Holder extends RecyclerView.ViewHolder{
            TextView vehicle, total;
            RecyclerView recyclerView;
            public Holder(@NonNull View itemView) {
                super(itemView);

                vehicle = itemView.findViewById(R.id.vehiclename);
                total = itemView.findViewById(R.id.total);

                recyclerView = itemView.findViewById(R.id.innerlist);
            }
        }
    }

    /**
     * Inner cells for one row. The constructor does not use its mode argument and reads MODE from
     * the intent, so both adapters format by the same mode.
     */
    private class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.Holder>{

        ArrayList<String> content;
        String mode;

        public ReportListAdapter(ArrayList<String> content, String mode) {
            this.content = content;
            this.mode = getIntent().getStringExtra("MODE");
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(getLayoutInflater().inflate(R.layout.item_reportlistcontent, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // The first entry is the total, shown by the outer row
            if(mode.contains("KM") || mode.contains("O_SPEED")) {
                // Same rule as the outer total: KM and O_SPEED values are cut to whole numbers, so
                // "12.9" shows as "12", and other modes format colon values as durations.
                try{
                    holder.content.setText(""+(int) Double.parseDouble(content.get(position + 1)));
                } catch (Exception e){
                    holder.content.setText(content.get(position + 1));
                }
            } else {
                if (content.get(position + 1).contains(":")){
                    try{
                        holder.content.setText(getTimeText(content.get(position + 1)));
                    } catch (Exception e){
                        holder.content.setText(content.get(position + 1));
                    }
                } else {
                    holder.content.setText(content.get(position + 1));
                }
            }
        }

        @Override
        public int getItemCount() {
            // One cell fewer than content holds, because its first entry is the total; a 32-entry
            // row gives 31 cells, with position p showing column c(p+2).
            return content.size() - 1;
        }

        class Holder extends RecyclerView.ViewHolder{
            TextView content;
            public Holder(@NonNull View itemView) {
                super(itemView);
                this.content = itemView.findViewById(R.id.content);
            }
        }

    }
}
