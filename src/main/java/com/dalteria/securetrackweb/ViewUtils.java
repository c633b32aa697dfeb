package com.dalteria.securetrackweb;

import android.content.Context;

public class ViewUtils {

    /**
     * True on screens of 600dp and wider (values-sw600dp).
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }
}
