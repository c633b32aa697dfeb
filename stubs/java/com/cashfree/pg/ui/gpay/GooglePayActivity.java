// Stand-in for the payment SDK's Google Pay screen (billing is not rebuilt): Google Pay is not ready unless a test sets readiness, and no order is ever made, so it ends unpaid.
package com.cashfree.pg.ui.gpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.gpay.callback.GooglePayResultHandler;
import app.gpay.callback.GooglePayStatusCallback;

public class GooglePayActivity extends Activity {
    public String orderType;
    public static Task<Boolean> readiness = Tasks.forResult(false);

    private static Task<Boolean> readyToPay() {
        return readiness;
    }

    public static void isReadyToPay(GooglePayStatusListener listener) {
        readyToPay().addOnCompleteListener(new GooglePayStatusCallback(listener));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readyToPay().addOnCompleteListener(this, new GooglePayResultHandler(this));
    }

    public void createOrder(String orderType) {
        failureResponse("Google Pay is not available", true);
    }

    public void failureResponse(String message, boolean showToast) {
        if (showToast) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED, new Intent().putExtra("message", message));
        finish();
    }
}
