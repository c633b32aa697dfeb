/*
 * Launcher screen that asks for the app's runtime permissions, then checks connectivity and opens
 * SyncActivity when the "account" preferences hold "remember", otherwise Login. The set of
 * permissions depends on the API level: notifications from TIRAMISU up, external storage below it.
 * When everything is already granted it waits 1.5 seconds and moves on; otherwise it moves on from
 * onRequestPermissionsResult. Without a network, a dialog offers Exit or Retry and is shown again
 * until a connection exists.
 */
package com.dalteria.securetrackweb;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class SplashScreen extends AppCompatActivity {

    private static final int PERMISSION_ALL = 1;

    GeneralHelper genHelp = new GeneralHelper(this);
    SharedPreferences account;

    ArrayList<String> PERMISSIONS = new ArrayList<>();

    TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Phones are locked to portrait, while tablets keep rotation.
        if (!ViewUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        account = getSharedPreferences("account", Context.MODE_PRIVATE);

        txtVersion = findViewById(R.id.textView);
        txtVersion.setText("2.1.22");

        //permission check
        PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
        PERMISSIONS.add(Manifest.permission.SEND_SMS);
        PERMISSIONS.add(Manifest.permission.RECEIVE_SMS);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and the storage permissions
        // are asked for only below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // The same list is checked again in onRequestPermissionsResult, so it must not change
        // between the two calls.
        if (!hasPermissions(this, PERMISSIONS.toArray(new String[0]))) {
            ActivityCompat.requestPermissions(this, PERMISSIONS.toArray(new String[0]), PERMISSION_ALL);

        } else {
            new Handler().postDelayed(this::open_activities, 1500);

        }

    }


    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Back is ignored, so the splash is left only by moving on, through the Exit button, or by
     * closing when permissions are denied for good.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ALL && permissions != null && grantResults != null) {
            // Asks again until every permission is granted, and only then moves on. A permission
            // the system no longer asks for is denied at once, so then the splash closes instead.
            if (!hasPermissions(this, PERMISSIONS.toArray(new String[0]))) {
                boolean canAsk = false;
                for (String permission : PERMISSIONS) {
                    // The rationale flag is false for granted permissions and for those the system
                    // no longer asks about, so canAsk is true only while some denied permission
                    // can still be requested.
                    canAsk |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                }
                if (canAsk) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS.toArray(new String[0]), PERMISSION_ALL);
                } else {
                    Toast.makeText(this, "Permissions denied. Allow them in the app's settings to continue.", Toast.LENGTH_LONG).show();
                    finish();
                }

            } else {
                open_activities();
            }
        }

    }


    /**
     * Only the presence of the "remember" key matters, not its value. finish removes the splash,
     * so Back cannot return to it.
     */
    public void open_activities() {
        if (isInternetConnected()) {
            if (account.contains("remember"))
                startActivity(new Intent(this, SyncActivity.class));
            else
                startActivity(new Intent(this, Login.class));

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            showNoNetworkDialog();
        }

    }


    private void showNoNetworkDialog() {
        AlertDialog alertDialog = genHelp.customDialog(null, R.layout.layout_no_connection, false, null, null, false);
        alertDialog.show();

        Button bExit = alertDialog.findViewById(R.id.button16);
        Button bRetry = alertDialog.findViewById(R.id.button17);

        bExit.setOnClickListener(v -> finish());

        // Uses the same routing as open_activities but without the fade. A failed retry opens a
        // new dialog, because this one was already dismissed.
        bRetry.setOnClickListener(v -> {
            alertDialog.dismiss();
            if (isInternetConnected()) {
                if (account.contains("remember"))
                    startActivity(new Intent(this, SyncActivity.class));
                else
                    startActivity(new Intent(this, Login.class));

                finish();
            } else {
                showNoNetworkDialog();
            }
        });
    }


    /**
     * A network that is still connecting counts as connected, and no active network gives false.
     */
    public boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }


}
