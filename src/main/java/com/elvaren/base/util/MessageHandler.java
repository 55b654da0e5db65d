package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;

/** A Handler whose messages the caller handles by overriding handleMessage. */
public class MessageHandler extends Handler {

    /**
     * Binds to the calling thread's Looper, and throws on a thread that has none.
     */
    public MessageHandler() {
        super();
    }

    public MessageHandler(Looper looper) {
        super(looper);
    }
}
