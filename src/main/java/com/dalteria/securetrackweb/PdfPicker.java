/*
 * Lists the PDF files under the app's external "Files" directory that were last modified on the
 * current day, and lets the user open one in a PDF viewer or send it by email. onResume rebuilds
 * the shared files list from disk each time the screen comes back, and the inner adapter draws its
 * rows straight from that same list. The open and email actions both turn a File into a content
 * URI through the app's FileProvider, so each file must lie under a path that provider exposes.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfPicker extends AppCompatActivity {

    ListView pdfList;
    /**
     * Filled by displayPdfFiles and shared by reference with the adapter, so a list view position
     * indexes straight into it.
     */
    List<File> files = new ArrayList<>();
    SimpleDateFormat sdf1= new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH);
    /**
     * Day-only pattern: because sdf1 begins with this same dd-MM-yyyy prefix, a timestamp
     * formatted by sdf1 contains a day's sdf2 string when the file was modified on that day.
     */
    SimpleDateFormat sdf2= new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    PdfAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_picker);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if(!ViewUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pdfList = findViewById(R.id.pdfList);
        // The clicked position indexes the files list directly; getUriForFile throws for a file
        // outside the provider's configured paths, and that exception is only logged.
        pdfList.setOnItemClickListener((parent, view, position, id) -> {
            try {
                File file = files.get(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it; the
                // read grant lets the chosen app open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Open File"));
            } catch (Exception e) {
                Log.v("SECURE_WEB", e.getLocalizedMessage());
            }
        });
        setTitle("PDF Documents");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing first matters because displayPdfFiles only appends; without it each resume
        // would duplicate the entries.
        files.clear();
        displayPdfFiles(getExternalFilesDir("Files"));

        if(files.size() > 0){
            // The adapter is created once and refilled later; after an empty scan it is removed,
            // so the next non-empty scan takes this creation branch again.
            if(pdfList.getAdapter() == null){
                adapter = new PdfAdapter(files);
                pdfList.setAdapter(adapter);
            } else {
                adapter.reFill(files);
                adapter.notifyDataSetChanged();
            }
        } else {
            pdfList.setAdapter(null);
        }
    }

    // Collects, recursively, the PDF files last modified today
    public void displayPdfFiles(File parentDir) {

        // The local array shadows the field, and matches go to this.files; listFiles returns null
        // for a non-directory or an I/O error, and that level is then skipped.
        File[] files = parentDir.listFiles();
        if(files != null) {
            for (File cfile : files) {
                if (cfile.isDirectory()) {
                    displayPdfFiles(cfile);
                } else {
                    // The suffix test is case-sensitive, so a name ending in ".PDF" is not
                    // collected.
                    if (cfile.getName().endsWith(".pdf")) {
                        String lm = sdf1.format(cfile.lastModified());
                        Date cm = new Date();
                        if(lm.contains(sdf2.format(cm)))
                            this.files.add(cfile);
                    }
                }
            }
        }
    }

    /**
     * ACTION_SENDTO with mailto: data limits the chooser to apps that handle email addresses, and
     * the file rides along as a content URI in EXTRA_STREAM.
     */
    private void sendMail(File file){
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private class PdfAdapter extends BaseAdapter{

        LayoutInflater inflater;
        List<File> files;

        PdfAdapter(List<File> files){
            this.files = files;
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Only swaps the list reference; onResume passes the same field list, so the effect is a
         * redraw with its fresh contents.
         */
        public void reFill(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout = inflater.inflate(R.layout.pdf_list_item, parent, false);

            TextView title = layout.findViewById(R.id.textView58);
            TextView date = layout.findViewById(R.id.textView59);
            ImageButton emailButton = layout.findViewById(R.id.imageButton11);

            final File file = files.get(position);
            title.setText(file.getName());
            String dt = sdf1.format(file.lastModified());
            date.setText(dt);

            emailButton.setOnClickListener(view -> sendMail(file));

            return layout;
        }
    }
}
