package org.android.agoo.xiaomi;

import android.content.Context;

/**
 * Stand-in for the push service's vendor channel registrar: it keeps the keys it is given.
 */
public class MiPushRegistar {
    public static String id;
    public static String key;

    public static void register(Context context, String id, String key) {
        MiPushRegistar.id = id;
        MiPushRegistar.key = key;
    }
}
