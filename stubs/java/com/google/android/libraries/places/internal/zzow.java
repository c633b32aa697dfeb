// Stand-in for the Places SDK's internal place-image type: carries the photo's bitmap.
package com.google.android.libraries.places.internal;

import android.graphics.Bitmap;

public final class zzow {
    public final Bitmap bitmap;

    public zzow(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
