// Stand-in for the payment SDK's success callback: gets the body of a successful request.
package com.cashfree.pg.data.remote.api;

public interface APISuccessListener {
    void onSuccess(String response);
}
