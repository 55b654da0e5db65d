// Stand-in for the marketing SDK's helper that the camera screen calls on start (the SDK is not
// served). There is no marketing service here: it asks for no rating and starts nothing.
package com.appsflyer.adx.custom;

import android.app.Activity;

public class Util {

    /** Would offer the store rating prompt; no store is reached here. */
    public static void rateDialog(Activity activity) {
    }

    /** Would start the SDK; there is no service to start here. */
    public static void initSDK() {
    }
}
