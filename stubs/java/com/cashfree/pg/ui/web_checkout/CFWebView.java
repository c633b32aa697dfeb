// Stand-in for the payment SDK's checkout web view: a WebView with the page script (a) and Referer (d) it carries.
package com.cashfree.pg.ui.web_checkout;

import android.content.Context;
import android.webkit.WebView;

public class CFWebView extends WebView {
    public String a = "", d = "";

    public CFWebView(Context context) {
        super(context);
    }
}
