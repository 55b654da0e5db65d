package com.cysavan.android.gpulumera;

import com.androidquery.callback.AbstractAjaxCallback;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: android-query's downloads (the series list) run at once, through an HTTP client
 * that knows no scheme, so they fail before any name lookup and nothing leaves the machine.
 */
public final class NoNetwork {

    private NoNetwork() {
    }

    public static void install() {
        // Downloads run on the calling thread as soon as they start, so a test sees their failure
        // without waiting.
        ReflectionHelpers.setStaticField(AbstractAjaxCallback.class, "fetchExe", new InlineExecutorService());
        // With reuse on, the static client set below serves every download.
        AbstractAjaxCallback.setReuseHttpClient(true);
        HttpParams params = new BasicHttpParams();
        // No scheme is registered, so each request fails at the scheme lookup, before any
        // connection is opened.
        ReflectionHelpers.setStaticField(AbstractAjaxCallback.class, "client",
                new DefaultHttpClient(new ThreadSafeClientConnManager(params, new SchemeRegistry()), params));
    }
}
