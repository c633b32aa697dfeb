/*
 * Relays the outcome of a Google Pay readiness check to a GooglePayStatusListener, calling exactly
 * one of isReady or isNotReady for each completed task.
 */
package app.gpay.callback;

import com.cashfree.pg.ui.gpay.GooglePayStatusListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class GooglePayStatusCallback implements OnCompleteListener<Boolean> {

    public final GooglePayStatusListener listener;

    public GooglePayStatusCallback(GooglePayStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        try {
            boolean result = task.getResult(RuntimeException.class);
            if (result) {
                listener.isReady();
            } else {
                listener.isNotReady();
            }
        } catch (RuntimeException exception) {
            // A failed task or a null result counts as not ready, so the listener always gets an
            // answer.
            listener.isNotReady();
        }
    }

}
