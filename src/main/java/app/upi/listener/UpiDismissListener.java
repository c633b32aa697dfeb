/*
 * Handles the UPI dialog being dismissed. The order is cancelled unless CFUPIPaymentActivity
 * flagged a payment in progress, in which case only the flag is cleared.
 */
package app.upi.listener;

import android.content.DialogInterface;

import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;

public class UpiDismissListener implements DialogInterface.OnDismissListener {

    public final CFUPIPaymentActivity paymentActivity;

    public UpiDismissListener(CFUPIPaymentActivity paymentActivity) {
        this.paymentActivity = paymentActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!paymentActivity.isPaymentInProgress) {
            paymentActivity.cancelOrder();
        } else {
            // Clearing the flag makes it one-shot, so the next dismiss with no new payment cancels
            // the order.
            paymentActivity.isPaymentInProgress = false;
        }
    }
}
