package com.elvaren.base.analytics;

import android.content.Context;

import com.elvaren.base.util.log.Logger;

/** The app's analytics events. No service is reached: each event is written to the Logger. */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) instance = new Analytics();
        return instance;
    }

    public void init() {
        Logger.logTagged(TAG, "init");
    }

    /** An event with its category, action and label, then optional key/value pairs. */
    public void sendEvent(String event, String category, String action, String label, String... params) {
        // String.valueOf and append write a null field as "null" instead of failing.
        StringBuilder line = new StringBuilder(String.valueOf(event))
                .append(" category=").append(category)
                .append(" action=").append(action)
                .append(" label=").append(label);
        // Pairs run key, value; an odd last key is dropped, e.g. ("a", "1", "b") adds only " a=1".
        for (int i = 0; i + 1 < params.length; i += 2) {
            line.append(' ').append(params[i]).append('=').append(params[i + 1]);
        }
        Logger.logTagged(TAG, line.toString());
    }
}
