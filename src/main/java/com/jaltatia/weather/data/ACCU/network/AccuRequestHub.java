package com.jaltatia.weather.data.ACCU.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.jaltatia.weather.utils.WeatherApp;

import java.io.File;

/**
 * Holds the app's one Volley request queue; remote requests are tagged "Volley" so they can be
 * cancelled together.
 */
public class AccuRequestHub {

    private final RequestQueue requestQueue;

    /**
     * Built as Volley.newRequestQueue builds it on API 9+ (HttpURLConnection, a disk cache in
     * cache/volley), without that helper class, whose pre-API-9 branch needs Apache HttpClient.
     */
    private AccuRequestHub() {
        File cacheDir = new File(WeatherApp.getInstance().getCacheDir(), "volley");
        // The cache sits in the cache dir, which the system may clear when storage runs low.
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // A queue built directly must be started, or added requests are never sent.
        requestQueue.start();
    }

    public static AccuRequestHub getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call, with thread safety from class initialisation;
         * WeatherApp's instance must exist by then.
         */
        private static final AccuRequestHub INSTANCE = new AccuRequestHub();
    }
}
