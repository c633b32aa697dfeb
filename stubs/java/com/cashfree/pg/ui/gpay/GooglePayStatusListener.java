// Stand-in for the payment SDK's Google Pay readiness listener.
package com.cashfree.pg.ui.gpay;

public interface GooglePayStatusListener {
    void isReady();

    void isNotReady();
}
