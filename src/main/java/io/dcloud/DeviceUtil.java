/*
 * Static helpers that return Build fields and a device id. getAndroidId caches its result in a
 * static field for the life of the process, and getUUID derives a UUID from that id.
 */
package io.dcloud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtil {

    /**
     * Empty means the id has not been resolved yet; once set, every later call returns it
     * unchanged.
     */
    static String curAndroidId = "";

    /**
     * 获取设备型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取Android版本号
     */
    public static String getPhoneVerion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取Android SDK版本号
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备生产商
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取设备识别码，取不到时使用随机UUID
     */
    public static String getAndroidId(Context context) {
        if(!TextUtils.isEmpty(curAndroidId))
            return curAndroidId;

        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // If the system gives no id, a random UUID is used instead; it is stable only until the
        // process ends, because the cache is not persisted.
        if (TextUtils.isEmpty(androidId)) {
            androidId = UUID.randomUUID().toString();
        }
        curAndroidId = androidId;
        return curAndroidId;
    }

    /**
     * 获取uuid
     */
    public static String getUUID(Context ctx) {
        String androidId = getAndroidId(ctx);
        String serialno = Build.SERIAL;

        // Each hashCode int is widened to a long (sign-extended) and used as the high and low 64
        // bits of the UUID, so equal inputs always give the same UUID string.
        UUID uuid = new UUID(androidId.hashCode(), serialno.hashCode());
        return uuid.toString();
    }

    public static boolean isMIUI() {
        boolean ret = false;
        String manufacturer = Build.MANUFACTURER;
        // True only when the manufacturer equals this one string, ignoring case.
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            ret = true;
        }
        return ret;
    }

}
