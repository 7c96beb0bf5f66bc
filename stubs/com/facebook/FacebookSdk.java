// Stand-in for the Facebook SDK, an ad and analytics service that is not rebuilt here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty here, unlike the real SDK, which initializes itself.
     */
    public static void sdkInitialize(Context context) {
    }
}
