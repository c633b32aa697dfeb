/*
 * Exercises four separate pieces under Robolectric through AppTest's helpers: a push-token refresh
 * followed by the dashboard registering the token again, the data-binding mapper's tag check for
 * the progress dialog layout, a set of statically imported platform helpers, and a place photo
 * reaching a fragment's image view. Each test builds its own state. The first test relies on
 * signIn and the shared "pref" preferences file. The last test only sees the image after the main
 * looper has been drained.
 */
package com.dalteria.securetrackweb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;

import com.dalteria.securetrackweb.databinding.ProgressDialogBindingImpl;
import com.google.android.libraries.places.internal.zzow;
import com.google.android.libraries.places.widget.PlaceDetailsCompactFragment;
import com.google.android.libraries.places.widget.PlaceImageUpdateFunction;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0.m;
import static androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0.m$1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Push token refresh, the data-binding mapper, the API outlines and the place image update. */
public class PiecesTest extends AppTest {
    @Test
    public void newTokenIsStoredAndTheDashboardRegistersItAgain() throws Exception {
        signIn(USER, PASS);
        SharedPreferences pref = context().getSharedPreferences("pref", 0);
        // Seeds an old token that is marked as registered, so the test can see onNewToken both
        // replace the token and drop the flag; commit() writes synchronously, so the service reads
        // these values.
        pref.edit().putString("FCM_TOKEN", "old-token").putString("fcm_registered", "YES").commit();
        FCMServiceTest.resolved().onNewToken("new-token");
        assertEquals("new-token", pref.getString("FCM_TOKEN", null));
        // The flag must be removed, not just changed, because the await below waits for contains()
        // to turn true again.
        assertFalse(pref.contains("fcm_registered"));
        Robolectric.buildActivity(DashboardTabs.class).setup();
        // Registration finishes asynchronously, so the test polls until the flag reappears; the
        // stored token must still be the new one afterwards.
        await(() -> pref.contains("fcm_registered"));
        assertEquals("new-token", pref.getString("FCM_TOKEN", null));
    }

    @Test
    public void progressDialogViewGetsItsBindingAndOnlyIt() {
        // Inflating with a null parent and attachToRoot false gives a detached root view whose tag
        // the test can overwrite.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context()), R.layout.progress_dialog, null, false);
        assertTrue(binding instanceof ProgressDialogBindingImpl);
        View view = binding.getRoot();
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        // The tag names the right layout but ends in a different suffix, so getDataBinder must
        // throw rather than bind, and the message quotes the received tag unchanged.
        view.setTag("layout/progress_dialog_1");
        try {
            mapper.getDataBinder(null, view, R.layout.progress_dialog);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The tag for progress_dialog is invalid. Received: layout/progress_dialog_1", e.getMessage());
        }
        // The same view asked for with a different layout id yields null instead of a binding.
        assertNull(mapper.getDataBinder(null, view, R.layout.version_item));
    }

    @Test
    public void apiOutlinesBuildPlatformObjectsAndSetFields() {
        assertNotNull(m());
        NotificationChannel channel = m("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH);
        // IMPORTANCE_HIGH is 4 on the platform, which is why the expected text ends in 4.
        assertEquals("alerts Alerts 4", channel.getId() + " " + channel.getName() + " " + channel.getImportance());
        MediaSessionManager.RemoteUserInfo user = m("com.example.player", 12, 34);
        assertEquals("com.example.player 12 34", user.getPackageName() + " " + user.getPid() + " " + user.getUid());
        assertEquals(1, m(Collections.singletonMap(new Region(0, 0, 9, 9), new View(context()))).getRegionCount());
        assertSame(getClass().getClassLoader(), m("plugin.jar", getClass().getClassLoader()).getParent());
        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace srgb = ColorSpace.get(ColorSpace.Named.SRGB), p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        // The three calls on BitmapFactory.Options are checked against three different fields
        // below; two different color spaces are used so that a mix-up between the two color-space
        // fields would show.
        m(options, Bitmap.Config.RGB_565);
        m(options, srgb);
        m$1(options, p3);
        assertEquals(Bitmap.Config.RGB_565, options.outConfig);
        assertSame(srgb, options.inPreferredColorSpace);
        assertSame(p3, options.outColorSpace);
        EditorInfo info = new EditorInfo();
        String[] types = {"image/png"};
        m(info, types);
        assertSame(types, info.contentMimeTypes);
    }

    @Test
    public void placeImageReachesTheFragmentThroughItsViewQueue() {
        // The fragment needs a running host, and commitNow runs the transaction before returning,
        // so the fragment's view exists on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlaceDetailsCompactFragment fragment = new PlaceDetailsCompactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new PlaceImageUpdateFunction(fragment).invoke(new zzow(photo));
        ImageView image = (ImageView) fragment.getView();
        // The drawable is still null right after invoke, so the update is queued on the main
        // looper rather than applied at once.
        assertNull(image.getDrawable());
        // Draining the main looper runs the queued update; the very same Bitmap instance must then
        // back the drawable.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(photo, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
