// Stand-in for the crash-report SDK's start call (the SDK is not served): it registers the kits it
// is given with no service behind them, and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        // Only logs; Fabric would initialize each kit.
        Log.i("CrashReport", "stand-in: " + kits.length + " kit(s) registered, no reporting service");
    }
}
