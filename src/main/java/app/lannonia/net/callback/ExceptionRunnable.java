package app.lannonia.net.callback;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

/**
 * Hands the exception that ended a request to its listener on the thread that runs it.
 */
public class ExceptionRunnable implements Runnable {
    public final CFRestImpl restImpl;
    public final APIErrorListener listener;
    public final Exception exception;

    public ExceptionRunnable(CFRestImpl restImpl, APIErrorListener listener, Exception exception) {
        this.restImpl = restImpl;
        this.listener = listener;
        this.exception = exception;
    }

    @Override
    public void run() {
        listener.onError(exception);
    }
}
