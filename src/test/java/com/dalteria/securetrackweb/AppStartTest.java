/*
 * Both tests build the splash screen and read the permissions it requested. The first grants them,
 * answers the request and follows the started intent into Login. The second denies them, hands the
 * splash's started-for-result intent back as cancelled, and checks whether a new request follows.
 */
package com.dalteria.securetrackweb;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: README's start command runs this test and prints each screen it reaches. */
public class AppStartTest extends AppTest {
    @Test
    public void splashReachesLoginStartScreen() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(screen(splash).contains("2.1.22"));
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // containsAll lets the request carry these permissions in any order and alongside others.
        assertTrue(List.of(asked).containsAll(List.of(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)));
        shadowOf(splash.getApplication()).grantPermissions(asked);
        // A new int array holds zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        splash.onRequestPermissionsResult(1, asked, new int[asked.length]);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Login is built from the very intent the splash started.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertTrue(screen(login).contains("Register"));
    }

    @Test
    public void deniedPermissionsAreAskedAgainOnlyWhileTheSystemStillAsks() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(splash.getApplication()).denyPermissions(asked);
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // While the rationale flag is true, the system would still show its dialog, so the splash
        // may ask again.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // A different request object shows that a second request was made, and the splash stays
        // open.
        assertNotSame(first, again);
        assertFalse(splash.isFinishing());
        // denied for good: the system answers at once, so the splash closes instead of asking forever
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The same object as before means no new request was made, and the splash finishes
        // instead.
        assertSame(again, shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.isFinishing());
    }
}
