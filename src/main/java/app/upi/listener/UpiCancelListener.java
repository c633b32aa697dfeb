/*
 * Handles the UPI dialog being cancelled. The order is cancelled unless CFUPIPaymentActivity
 * flagged a payment in progress, in which case the flag is used up instead.
 */
package app.upi.listener;

import android.content.DialogInterface;

import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;

public class UpiCancelListener implements DialogInterface.OnCancelListener {
    public final CFUPIPaymentActivity paymentActivity;

    public UpiCancelListener(CFUPIPaymentActivity paymentActivity) {
        this.paymentActivity = paymentActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!paymentActivity.isPaymentInProgress) {
            paymentActivity.cancelOrder();
        } else {
            // With the flag cleared, a later cancel without a new payment cancels the order.
            paymentActivity.isPaymentInProgress = false;
        }
    }
}
