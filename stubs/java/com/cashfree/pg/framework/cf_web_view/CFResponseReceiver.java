// Stand-in for the payment SDK's web-checkout response receiver: the screen a payment web view reports to.
package com.cashfree.pg.framework.cf_web_view;

public interface CFResponseReceiver {
}
