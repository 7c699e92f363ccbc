package io.dcloud;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main thread for the whole app.
 */
public class HandlerTool {
    private static Handler handler;

    public static synchronized Handler instance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
