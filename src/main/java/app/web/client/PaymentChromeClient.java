/*
 * Mirrors WebView load progress on CFPaymentActivity's progress bar and loader view. Both are
 * hidden when a page reaches 100 and shown again for any lower value.
 */
package app.web.client;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cashfree.pg.R;
import com.cashfree.pg.ui.web_checkout.CFPaymentActivity;

public class PaymentChromeClient extends WebChromeClient {
    public final CFPaymentActivity activity;

    public PaymentChromeClient(CFPaymentActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);

        /*If the progress is 100 does not display the ProgressBar*/
        if (newProgress == 100) {
            activity.progressBar.setVisibility(View.GONE);
            activity.findViewById(R.id.loader).setVisibility(View.GONE);
        } else {
            // The bar is shown again only if it was GONE, while the loader is shown from any state
            // other than visible. A new load that starts after 100 brings both back.
            if (activity.progressBar.getVisibility() == View.GONE) {
                activity.progressBar.setVisibility(View.VISIBLE);
            }
            if (activity.findViewById(R.id.loader).getVisibility() !=
                    View.VISIBLE) {
                activity.findViewById(R.id.loader).setVisibility(View
                        .VISIBLE);
            }
        }
    }

}
