package app.lannonia.net.callback;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

/**
 * Hands the body of a response other than 200 to its listener on the thread that runs it.
 */
public class ErrorResponseRunnable implements Runnable {
    public final CFRestImpl restImpl;
    public final APIErrorListener listener;
    public final StringBuilder response;

    public ErrorResponseRunnable(CFRestImpl restImpl, APIErrorListener listener, StringBuilder response) {
        this.restImpl = restImpl;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.onError(response.toString());
    }
}
