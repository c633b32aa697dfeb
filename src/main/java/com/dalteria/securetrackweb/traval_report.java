/*
 * Shows the travel report web page for the stored account inside a WebView and lets the user
 * reload or print it. onCreate reads the stored username and password, enables JavaScript and
 * loads the session page with both values sent as encoded query parameters. The refresh item
 * rebuilds the same address from those fields. Printing hands the WebView's current content to the
 * system print service.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class traval_report extends AppCompatActivity {
    WebView webView;
    String username,password;
    SharedPreferences account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traval_report);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Travel Report");
        webView = findViewById(R.id.webView);

        account = getSharedPreferences("account",Context.MODE_PRIVATE);
        username =account.getString("username","");
        password =account.getString("password","");

        // JavaScript is enabled for the report page, and its console messages are written to the
        // log together with their line number.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.v("TAg",message +" @ line "+lineNumber);
            }
        });
        // Uri.encode escapes characters such as "&" and spaces so that a value cannot split the
        // query; for example, "a&b" becomes "a%26b".
        String url = "https://report-host.example/mobile_session.php?username="+Uri.encode(username)+"&password="+Uri.encode(password);
        webView.loadUrl(url);
        // Setting a WebViewClient keeps link navigation inside this WebView; the finished-page
        // hook takes no action.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_report,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_refresh_report) {
            // Reuses the credentials read in onCreate, so account changes made after this screen
            // opened are not picked up.
            String url = "https://report-host.example/mobile_session.php?username="+Uri.encode(username)+"&password="+Uri.encode(password);
            webView.loadUrl(url);
        } else if (id == R.id.action_print) {
            printWebView(webView);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prints whatever page the WebView currently holds, using default print attributes and a job
     * name built from the app name.
     */
    private void printWebView(WebView webView) {
        PrintManager printManager=(PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter  = webView.createPrintDocumentAdapter();
        String jobName =getString(R.string.app_name) + " Document";
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        printManager.print(jobName, printAdapter,builder.build());
    }
}
