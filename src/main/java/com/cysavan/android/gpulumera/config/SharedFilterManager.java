package com.cysavan.android.gpulumera.config;

import android.content.Context;

public class SharedFilterManager extends BeautyFilterManager {
    private SharedFilterManager(Context context) {
        super(context);
    }

    /**
     * Double-checked creation under the shared lock. With a null context it returns the existing
     * instance or null. It casts whatever instance2 holds, so this throws if a plain
     * BeautyFilterManager was stored first.
     */
    public static SharedFilterManager getInstance2(Context context) {
        if (instance2 == null) {
            synchronized (lock) {
                if (instance2 == null && context != null)
                    instance2 = new SharedFilterManager(context);
            }
        }
        return (SharedFilterManager) instance2;
    }

    public static SharedFilterManager getInstance(Context context) {
        return getInstance2(context);
    }

    public static void warmUp(Context context) {
    }

    private boolean filterPanelOpen = false;

    /** The camera's filter panel marks itself open and closed here. */
    public void setFilterPanelOpen(boolean open) {
        filterPanelOpen = open;
    }

    /** A filter id that no catalogue bucket holds. */
    public boolean isCustomFilter(String id) {
        return findAcrossBuckets(id, true) == null;
    }

    /**
     * Drops the shared catalogue, so the next getInstance builds it anew (the filter test's
     * reload). The caller's two flags select nothing here.
     */
    public void release(boolean flag1, boolean flag2) {
        clearReadyCallback();
        synchronized (lock) {
            if (instance2 == this) instance2 = null;
        }
    }
}
