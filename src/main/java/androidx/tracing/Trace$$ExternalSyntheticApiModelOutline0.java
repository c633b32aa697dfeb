/*
 * Wraps Android platform APIs in static helpers: five build one framework object from their
 * arguments, and four assign one field of a BitmapFactory.Options or EditorInfo the caller passes
 * in. No state is kept between calls, and arguments go through unchanged.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * Returns a loader that searches its own dex path first and asks the parent loader only for
     * classes it cannot find.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * Sets the color space requested for decoding, whereas m$1 writes outColorSpace, the field
     * that decoding reports into.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace value) {
        options.inPreferredColorSpace = value;
    }

    /**
     * The array is stored by reference, so later changes to it show through in the EditorInfo.
     */
    public static /* synthetic */ void m(EditorInfo info, String[] value) {
        info.contentMimeTypes = value;
    }

    public static /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace value) {
        options.outColorSpace = value;
    }
}
