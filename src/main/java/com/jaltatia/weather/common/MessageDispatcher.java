/*
 * Single main-looper Handler that fans each message out to every registered handler by calling its
 * handleMessage directly, in registration order. It is built from the application context, so the
 * shared instance holds no activity.
 */
package com.jaltatia.weather.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MessageDispatcher {

    private final Handler handler;
    private final ArrayList<Handler> handlers = new ArrayList<Handler>();
    private static MessageDispatcher instance = null;

    private MessageDispatcher(Context context) {
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                for (Handler registered : handlers) {
                    registered.handleMessage(msg);
                }
                super.handleMessage(msg);
            }
        };
    }

    public static synchronized MessageDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDispatcher(context.getApplicationContext());
        }

        return instance;
    }

    public void registerHandler(Handler handler) {
        synchronized (handlers) {
            // Removing first keeps one entry per handler and moves a re-registered handler to the
            // end.
            handlers.remove(handler);
            handlers.add(handler);
        }
    }

    public final boolean postEmptyMessage(int what) {
        // Delivered later on the main thread to each handler registered at that time.
        return handler.sendEmptyMessage(what);
    }

    public void unregisterHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }
}
