// Stand-in for the payment SDK's web checkout (billing is not rebuilt): shows the page it is started with and never reports a payment.
package com.cashfree.pg.ui.web_checkout;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cashfree.pg.R;
import com.cashfree.pg.framework.cf_web_view.CFResponseReceiver;

import app.web.client.PaymentChromeClient;
import app.web.client.PaymentWebViewClient;

/**
 * Sets a cancelled result before building anything, so every way out ends unpaid; a page loads
 * only when the intent carries a data URI.
 */
public class CFPaymentActivity extends Activity implements CFResponseReceiver {
    public ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        FrameLayout root = new FrameLayout(this);
        CFWebView webView = new CFWebView(this);
        root.addView(webView);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar loader = new ProgressBar(this);
        loader.setId(R.id.loader);
        root.addView(loader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        webView.setWebChromeClient(new PaymentChromeClient(this));
        webView.setWebViewClient(new PaymentWebViewClient(webView, this));
        if (getIntent().getData() != null) webView.loadUrl(getIntent().getDataString());
    }

    public void hideActionUI() {
    }
}
