/*
 * Hosts a barcode scan in an embedded ZXing view and adds a torch toggle whose last state is
 * stored in the "pref" preferences under "flash" and restored when the screen opens. A
 * CaptureManager drives the camera and decoding, so each lifecycle callback is forwarded to it.
 * The view reports torch changes back through onTorchOn and onTorchOff, which update the button
 * icon, the LIGHT flag and the stored preference; switchFlashlight reads that flag to decide which
 * way to toggle.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRScanner extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    /**
     * Static, so the flag outlives this activity and is shared by every instance; it changes only
     * in the torch callbacks.
     */
    private static String LIGHT = "OFF";
    private DecoratedBarcodeView barcodeScannerView;
    private ImageButton switchFlashlightButton;
    private CaptureManager capture;

    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);

        if(!ViewUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }

        switchFlashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFlashlight();
            }
        });

        // Scan options come from the launching intent, and any saved state is restored before
        // decoding starts.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // pref must be assigned before the torch is switched on below, since the torch callbacks
        // write through it.
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        if (pref.contains("flash") && pref.getString("flash", "").equals("ON")){
            barcodeScannerView.setTorchOn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key; only keys it does not consume fall
        // through to the default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Check if the device's camera has a Flashlight.
     * @return true if there is Flashlight, otherwise false.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void switchFlashlight() {
        // Toggling relies on the flag set by the callbacks rather than on the view, so the icon,
        // flag and preference stay in step with what the torch last reported.
        if(LIGHT.equals("OFF"))
            barcodeScannerView.setTorchOn();
        else
            barcodeScannerView.setTorchOff();
    }

    @Override
    public void onTorchOn() {
        switchFlashlightButton.setImageResource(R.drawable.lon);
        LIGHT = "ON";
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("flash", "ON");
        edit.apply();
        edit.clear();
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setImageResource(R.drawable.loff);
        LIGHT = "OFF";
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("flash", "OFF");
        edit.apply();
        edit.clear();
    }
}
