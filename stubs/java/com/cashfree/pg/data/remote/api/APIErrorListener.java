// Stand-in for the payment SDK's error callback: gets the body of a refused request, or the failure.
package com.cashfree.pg.data.remote.api;

public interface APIErrorListener {
    void onError(String response);

    void onError(Exception exception);
}
