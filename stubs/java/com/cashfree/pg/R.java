// Stand-in for the payment SDK's resource ids: its loader view is made in code under this id.
package com.cashfree.pg;

import android.view.View;

public final class R {
    public static final class id {
        public static int loader = View.generateViewId();
    }
}
