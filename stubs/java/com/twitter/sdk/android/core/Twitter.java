// Stand-in for Twitter Kit, the Twitter sign-in SDK (not served by the registries reachable here):
// initialising it makes TwitterCore available.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    /**
     * The context is ignored here, whereas Twitter Kit reads its configuration through it.
     */
    public static void initialize(Context context) {
        TwitterCore.initialize();
    }
}
