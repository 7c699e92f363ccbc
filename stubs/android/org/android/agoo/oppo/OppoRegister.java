package org.android.agoo.oppo;

import android.content.Context;

/**
 * Stand-in for the push service's vendor channel registrar: it keeps the keys it is given.
 */
public class OppoRegister {
    public static String key;
    public static String secret;

    public static void register(Context context, String key, String secret) {
        OppoRegister.key = key;
        OppoRegister.secret = secret;
    }
}
