package app.web.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cashfree.pg.framework.cf_web_view.CFResponseReceiver;
import com.cashfree.pg.ui.web_checkout.CFPaymentActivity;
import com.cashfree.pg.ui.web_checkout.CFWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes navigations through loadUrl with a Referer header and passes each visited URL to page
 * script.
 */
public class PaymentWebViewClient extends WebViewClient {

    public final CFWebView webView;
    public final CFResponseReceiver responseReceiver;

    public PaymentWebViewClient(CFWebView webView, CFResponseReceiver responseReceiver) {
        this.webView = webView;
        this.responseReceiver = responseReceiver;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Map<String, String> additionalHeaders = new HashMap<>();

        // An empty webView.d falls back to the fixed default Referer.
        String referer = webView.d.isEmpty() ? "https://www.cashfree.com/" : webView.d;
        additionalHeaders.put("Referer", referer);

        // Plain http links are upgraded to https before loading; only the scheme changes.
        if (url.startsWith("http://"))
            url = "https://" + url.substring("http://".length());

        // Loading here, rather than relying on default handling, is what sends the Referer header
        // with the request; true keeps the WebView from loading the original URL as well.
        webView.loadUrl(url, additionalHeaders);

        return true;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        /*
         * hide the action UI on every navigation
         * */
        ((CFPaymentActivity) responseReceiver).hideActionUI();

        if (!url.startsWith("https://www.cashfree.com/") || !url.startsWith("https://payments.cashfree.com/"))
            if (!webView.a.isEmpty()) {
                // escape the url so it stays inside the JavaScript string literal
                String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                // webView.a is evaluated as script in the same call, ahead of checkAction.
                webView.evaluateJavascript(webView.a + " checkAction('" + escapedUrl + "');", null);
            }

        /*
         * set app version if payments.cashfree web page is loaded
         * */
        if (url.startsWith("https://payments.cashfree.com/")) {
            // Runs after the checkAction step on every navigation to this host, so the version is
            // set again on each page load.
            webView.evaluateJavascript(" setAPPVersion('1.7.8');", null);
        }
    }

}
