/*
 * Turns the outcome of a Google Pay readiness check into the next step for GooglePayActivity. A
 * ready result creates the order with the activity's current order type, while a not-ready or
 * failed check reports a failure without finishing.
 */
package app.gpay.callback;

import com.cashfree.pg.ui.gpay.GooglePayActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GooglePayResultHandler implements OnCompleteListener<Boolean> {
    public final GooglePayActivity activity;

    public GooglePayResultHandler(GooglePayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        try {
            // A failed task surfaces here as a RuntimeException, and a null result fails unboxing,
            // so both reach the catch below.
            boolean result =
                    task.getResult(RuntimeException.class);
            if (result) {
                activity.createOrder(activity.orderType);
            } else {
                activity.failureResponse("Either you don't have gpay app or it has not been configure with your bank", false);
            }
        } catch (RuntimeException exception) {
            activity.failureResponse("Unknown Error Occurred.", false);
        }
    }
}
