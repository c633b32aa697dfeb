package app.lannonia.net.callback;

import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

/**
 * Hands a successful response body to its listener on the thread that runs it.
 */
public class SuccessResponseRunnable implements Runnable {
    public final CFRestImpl restImpl;
    public final APISuccessListener listener;
    public final StringBuilder response;

    public SuccessResponseRunnable(CFRestImpl restImpl, APISuccessListener listener, StringBuilder response) {
        this.restImpl = restImpl;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.onSuccess(response.toString());
    }
}
