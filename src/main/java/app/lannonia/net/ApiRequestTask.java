/*
 * Runs one HTTP GET on a worker thread and delivers the body to API listeners on the main thread.
 * A 200 status goes to the success listener and any other status to the error listener, each
 * wrapped with the executor's CFRestImpl. Thrown exceptions are retried, and once retries run out
 * the exception reaches the error listener. A null listener means that outcome is not delivered.
 */
package app.lannonia.net;

import app.lannonia.net.callback.ErrorResponseRunnable;
import app.lannonia.net.callback.ExceptionRunnable;
import app.lannonia.net.callback.SuccessResponseRunnable;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cashfree.pg.data.remote.CFExecutorService;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiRequestTask implements Runnable {
    public final CFExecutorService executor;
    public final String url;
    public final APISuccessListener successListener;
    public final APIErrorListener errorListener;

    @Override
    public void run() {
        CFRestImpl lannoNiaImpl = this.executor.lannoNiaImpl;
        // Callbacks are posted to the main looper so they run on the UI thread, not on the thread
        // executing run.
        Handler handler = new Handler(Looper.getMainLooper());
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        // GET request, up to 5 attempts at 2000 ms intervals; results are posted to the main thread
        int attemptsLeft = 5;
        while (attemptsLeft > 0) {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // An error reply without a body has no error stream; it reads as an empty body.
                if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                // readLine strips line endings and nothing adds them back, so a multi-line body
                // arrives as one joined string.
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                Log.d("CFRestImpl", "API Response: " + builder);
                // Only 200 counts as success. Any other code goes to the error listener with its body.
                if (responseCode == 200) {
                    if (successListener != null) {
                        handler.post(new SuccessResponseRunnable(lannoNiaImpl, successListener, builder));
                    }
                } else if (errorListener != null) {
                    handler.post(new ErrorResponseRunnable(lannoNiaImpl, errorListener, builder));
                }
                // Every HTTP status ends the loop here, because only thrown exceptions are
                // retried. A 500 reply is therefore delivered once and never retried. The finally
                // block still disconnects.
                return;
            } catch (Exception exception) {
                try {
                    exception.printStackTrace();
                    // Each failure counts down from 5. Failures one to four sleep 2000 ms and loop
                    // again, and the fifth reaches 0 and throws, so there are at most 5 attempts
                    // and 8000 ms of waiting.
                    attemptsLeft--;
                    if (attemptsLeft <= 0) {
                        throw new Exception("Retry Failed: Total 5 attempts made at interval 2000ms");
                    }
                    Log.d("CFRestImpl", "Exception occurred, retrying API call.");
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                    }
                } catch (Exception retryException) {
                    // The listener gets the last attempt's exception, while the retry-limit
                    // message is only logged. attemptsLeft is 0, so the loop then ends.
                    Log.d("CFRestImpl", "" + retryException.getMessage());
                    exception.printStackTrace();
                    if (errorListener != null) {
                        handler.post(new ExceptionRunnable(lannoNiaImpl, errorListener, exception));
                    }
                }
            } finally {
                // Runs after every attempt, so each retry opens a new connection.
                Log.d("CFRestImpl", "Closing Connection: ");
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public ApiRequestTask(CFExecutorService executor, String url, APISuccessListener successListener, APIErrorListener errorListener) {
        this.executor = executor;
        this.url = url;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }
}
