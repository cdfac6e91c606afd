package com.alrodor.identity.base.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lends started HandlerThreads; a returned thread waits idle in the pool for the keep-alive time, then quits.
 */
public class HandlerThreadPool {

    /** Idle threads, each with the token of its latest return. */
    private static final Map<HandlerThread, Object> IDLE = new LinkedHashMap<>();
    /**
     * Milliseconds an idle thread waits before quitting; zero quits it as soon as its looper runs
     * the check.
     */
    private static long keepAliveTime;

    public static synchronized void setKeepAliveTime(long millis) {
        keepAliveTime = millis;
    }

    /**
     * Hands out the longest-idle thread first, since the map keeps insertion order; it is still
     * running, only renamed.
     */
    public static synchronized HandlerThread borrowHandlerThread(String name) {
        Iterator<HandlerThread> idle = IDLE.keySet().iterator();
        if (idle.hasNext()) {
            HandlerThread thread = idle.next();
            idle.remove();
            thread.setName(name);
            return thread;
        }
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    public static synchronized void returnHandlerThread(HandlerThread thread) {
        final Object token = new Object();
        IDLE.put(thread, token);
        // The check runs on the returned thread itself, so the caller must stop posting to it: a
        // later borrower gets the same looper.
        new Handler(thread.getLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (HandlerThreadPool.class) {
                    // Borrowed or returned again since: this quit is stale.
                    if (IDLE.get(thread) == token) {
                        IDLE.remove(thread);
                        // quit drops messages still queued, including any the last borrower left
                        // behind.
                        thread.quit();
                    }
                }
            }
        }, keepAliveTime);
    }
}
