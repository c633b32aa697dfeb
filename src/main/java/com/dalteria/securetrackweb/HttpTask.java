/*
 * Runs one HTTP POST off the UI thread and hands the result to an HttpHelper on the UI thread.
 * Every entry in params except "req_type" is form-encoded as UTF-8 and sent as the body. The
 * response body is returned on status 200; any other status or any exception becomes a string
 * starting with "Error: ". The callback receives the URL and the full params, req_type included,
 * so one delegate can tell its requests apart; an optional progress dialog is shown before the
 * request and dismissed after the callback.
 */
package com.dalteria.securetrackweb;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Http POST Requests done here in the background...
 */

public class HttpTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "SECURE_WEB";

    private HttpHelper delegate;
    private String s_url;
    private HashMap<String, String> params;
    private Context context;
    private ProgressDialog dialog;

    public HttpTask(HttpHelper delegate, String s_url, HashMap<String, String> params, ProgressDialog
            dialog) {
        this.delegate = delegate;
        this.s_url = s_url;
        this.params = params;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            URL url = new URL(s_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Both connecting and reading may take up to 60 seconds before throwing, which then
            // becomes an "Error: " result.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder();
            for (String key : params.keySet()) {
                // req_type never goes to the server; it only rides along in params to the
                // callback.
                if (!key.equals("req_type")) {
                    builder.appendQueryParameter(key, params.get(key));
                }
            }

            // With no parameters besides req_type the encoded query is null and no body is
            // written.
            if (builder.build().getEncodedQuery() != null) {
                OutputStream os = conn.getOutputStream();
                String query = builder.build().getEncodedQuery();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }

            conn.connect();

            int responseCode = conn.getResponseCode();

            // Only exactly 200 counts as success; any other code, even another 2xx, returns e.g.
            // "Error: 404".
            if (responseCode == 200) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body comes back joined into one
                    // line.
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                return stringBuilder.toString();

            } else {
                return "Error: " + String.valueOf(responseCode);
            }

        } catch (Exception e) {
            // Failures become a result string instead of an exception, so the delegate is always
            // called.
            return "Error: " + e.toString();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // The callback runs before the dialog closes, so the dialog stays up while the delegate
        // handles the result.
        delegate.processFinish(s, s_url, params);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
