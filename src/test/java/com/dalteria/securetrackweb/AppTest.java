package com.dalteria.securetrackweb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stand-in tracking server with its seed data, the permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String USER = "demo", PASS = "demo123";

    @Before
    public void startServer() throws Exception {
        TrackingServer.reset();
        // FileProvider keeps each authority's roots in a static cache, and every test has its own files folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS, Manifest.permission.CAMERA);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a user in as the account picker does. */
    static void signIn(String user, String pass) {
        context().getSharedPreferences("account", 0).edit().putString("username", user)
                .putString("password", pass).putString("remember", "yes").commit();
    }

    /** Runs the main looper until the condition holds; requests run on background threads. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity's name and visible texts, as the start command prints each screen. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
        texts(a.getWindow().getDecorView(), sb);
        System.out.println("[screen] " + sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
