/*
 * Drives the payment SDK's activities and network helper directly. A static readiness task decides
 * how GooglePayActivity ends and what isReadyToPay reports. The outcome of CFUPIPaymentActivity's
 * dialog depends on isPaymentInProgress. CFPaymentActivity's web clients are invoked through
 * ShadowWebView. CFExecutorService and ApiRequestTask run against an HttpServer on loopback.
 * Fields of SDK classes are set before the callbacks that read them are triggered.
 */
package com.dalteria.securetrackweb;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cashfree.pg.R;
import com.cashfree.pg.data.remote.CFExecutorService;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.ui.gpay.GooglePayActivity;
import com.cashfree.pg.ui.gpay.GooglePayStatusListener;
import com.cashfree.pg.ui.upi.CFUPIPaymentActivity;
import com.cashfree.pg.ui.web_checkout.CFPaymentActivity;
import com.cashfree.pg.ui.web_checkout.CFWebView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.lannonia.net.ApiRequestTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment SDK's callbacks, driven by the stand-in SDK screens that attach them. */
public class PaymentCallbacksTest extends AppTest {
    @Test
    public void googlePayReadinessEndsTheFlowOrMovesToTheOrder() {
        // Each row holds a readiness task, the expected result message and the expected listener
        // outcome. Only the "ready" row also expects a toast.
        Object[][] cases = {{Tasks.forResult(true), "Google Pay is not available", "ready"},
                {Tasks.forException(new IllegalStateException("no service")), "Unknown Error Occurred.", "not ready"},
                {Tasks.forResult(false), "Either you don't have gpay app or it has not been configure with your bank", "not ready"}};
        for (Object[] c : cases) {
            // The static task is set before the activity is built, and isReadyToPay reads it as
            // well.
            GooglePayActivity.readiness = (Task<Boolean>) c[0];
            // Resetting stops a toast from an earlier row being counted for this one.
            ShadowToast.reset();
            GooglePayActivity pay = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
            await(pay::isFinishing);
            assertEquals(c[1], shadowOf(pay).getResultIntent().getStringExtra("message"));
            assertEquals(c[2].equals("ready"), ShadowToast.getTextOfLatestToast() != null);
            List<String> status = new ArrayList<>();
            GooglePayActivity.isReadyToPay(new GooglePayStatusListener() {
                public void isReady() { status.add("ready"); }
                public void isNotReady() { status.add("not ready"); }
            });
            await(() -> !status.isEmpty());
            assertEquals(Collections.singletonList(c[2]), status);
        }
    }

    @Test
    public void upiDialogClosingCancelsTheOrderUnlessAPaymentRuns() {
        CFUPIPaymentActivity upi = Robolectric.buildActivity(CFUPIPaymentActivity.class).setup().get();
        // With a payment running, dismissal must keep the activity open and clear the flag.
        upi.isPaymentInProgress = true;
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(upi.isFinishing() || upi.isPaymentInProgress);
        upi = Robolectric.buildActivity(CFUPIPaymentActivity.class).setup().get();
        // Without a running payment, dismissing the dialog finishes the activity.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upi.isFinishing());
        // A cancel clears the running payment; the dismissal that follows then cancels the order.
        upi = Robolectric.buildActivity(CFUPIPaymentActivity.class).setup().get();
        upi.isPaymentInProgress = true;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upi.isFinishing());
    }

    @Test
    public void webCheckoutShowsProgressSendsRefererAndCallsPageScript() {
        CFPaymentActivity checkout = Robolectric.buildActivity(CFPaymentActivity.class).setup().get();
        // The CFWebView is the first child of the content root's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) checkout.findViewById(android.R.id.content)).getChildAt(0);
        CFWebView web = (CFWebView) root.getChildAt(0);
        ShadowWebView shadow = shadowOf((WebView) web);
        View loader = checkout.findViewById(R.id.loader);
        ProgressBar bar = checkout.progressBar;
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        // With VISIBLE 0, INVISIBLE 4 and GONE 8, a sum of 16 means both views are GONE, and a sum
        // of 0 means both are VISIBLE.
        assertEquals(2 * View.GONE, bar.getVisibility() + loader.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(2 * View.VISIBLE, bar.getVisibility() + loader.getVisibility());

        // An http link is taken over and reloaded as https, with the SDK's site sent as Referer.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/pay?o=1"));
        assertEquals("https://shop.example/pay?o=1", shadow.getLastLoadedUrl());
        assertEquals("https://www.cashfree.com/", shadow.getLastAdditionalHttpHeaders().get("Referer"));
        web.d = "https://shop.example/cart";
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://bank.example/otp");
        assertEquals("https://shop.example/cart", shadow.getLastAdditionalHttpHeaders().get("Referer"));

        shadow.getWebViewClient().doUpdateVisitedHistory(web, "https://bank.example/it's", false);
        assertNull(shadow.getLastEvaluatedJavascript());
        web.a = "init();";
        shadow.getWebViewClient().doUpdateVisitedHistory(web, "https://bank.example/it's", false);
        // The apostrophe in the URL must be escaped as \' inside checkAction's quoted argument.
        assertEquals("init(); checkAction('https://bank.example/it\\'s');", shadow.getLastEvaluatedJavascript());
        shadow.getWebViewClient().doUpdateVisitedHistory(web, "https://payments.cashfree.com/order", false);
        // On the payments host only setAPPVersion is evaluated.
        assertEquals(" setAPPVersion('1.7.8');", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void apiRequestReportsBodyErrorCodeEmptyErrorOrTheExceptionAfterRetries() throws Exception {
        AtomicInteger failedHits = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/order", ex -> {
            // id=1 answers 200 with JSON containing a newline; every other id answers 404 with
            // "order not found".
            boolean found = ex.getRequestURI().getQuery().equals("id=1");
            byte[] body = (found ? "{\"status\":\n\"OK\"}" : "order not found").getBytes(StandardCharsets.UTF_8);
            boolean empty = ex.getRequestURI().getQuery().equals("id=3");
            // For id=3 a length of -1 tells HttpServer to send no body at all.
            ex.sendResponseHeaders(found ? 200 : 404, empty ? -1 : body.length);
            if (!empty) ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/broken", ex -> {
            failedHits.incrementAndGet();
            // Throwing in the handler drops the exchange, so each attempt fails on the client and
            // is counted here.
            throw new IOException("dropped");
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // Synchronized, because callbacks arrive on executor threads while the test thread reads
        // the list.
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        APISuccessListener ok = response -> got.add("ok " + response);
        APIErrorListener err = new APIErrorListener() {
            public void onError(String response) { got.add("error " + response); }
            public void onError(Exception exception) { got.add(exception); }
        };
        try {
            CFExecutorService executor = new CFExecutorService();
            executor.get(base + "/order?id=1", ok, err);
            await(() -> got.size() == 1);
            executor.get(base + "/order?id=2", ok, err);
            await(() -> got.size() == 2);
            executor.get(base + "/order?id=3", ok, err);
            await(() -> got.size() == 3);
            // The newline inside the body is gone, a 404 reaches onError with its body, and an
            // empty 404 gives "error " with an empty string.
            assertEquals(List.of("ok {\"status\":\"OK\"}", "error order not found", "error "), got);
            // Interrupts cut the 2000 ms waits between attempts short.
            Thread worker = new Thread(new ApiRequestTask(executor, base + "/broken", ok, err));
            worker.start();
            // The loop interrupts repeatedly until the task ends, checking every 10 ms.
            while (worker.isAlive()) {
                worker.interrupt();
                worker.join(10);
            }
            await(() -> got.size() == 4);
            assertTrue(got.get(3) instanceof IOException);
            // The server saw at least five attempts before the IOException was reported.
            assertTrue(failedHits.get() >= 5);
        } finally {
            server.stop(0);
        }
    }
}
