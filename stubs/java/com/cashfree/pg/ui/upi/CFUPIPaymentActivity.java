// Stand-in for the payment SDK's UPI screen (billing is not rebuilt): its app chooser offers no app, and closing it cancels the order unpaid.
package com.cashfree.pg.ui.upi;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import app.upi.listener.UpiCancelListener;
import app.upi.listener.UpiDismissListener;

public class CFUPIPaymentActivity extends Activity {
    public boolean isPaymentInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Pay by UPI").setMessage("No UPI app is available.").create();
        dialog.setOnCancelListener(new UpiCancelListener(this));
        dialog.setOnDismissListener(new UpiDismissListener(this));
        dialog.show();
    }

    public void cancelOrder() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
