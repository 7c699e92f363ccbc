package org.android.agoo.huawei;

import android.content.Context;

/**
 * Stand-in for the push service's vendor channel registrar: it keeps that it was registered.
 */
public class HuaWeiRegister {
    public static boolean registered = false;

    public static void register(Context context) {
        registered = true;
    }
}
