/*
 * Static access to a private SharedPreferences file named app_config. It holds string values under
 * fixed keys: token, vipTime, bookId, promotionURL and lang. init must run before any other
 * method, since sp stays null until then. Writes use apply. Getters return "" for a missing key.
 */
package io.dcloud;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    // SP文件名
    private static final String SP_NAME = "app_config";
    /**
     * Shared by every method. The first init sets it, and later init calls with another context
     * change nothing.
     */
    private static SharedPreferences sp;

    /**
     * 初始化 SharedPreferences（必须先初始化才能使用）
     * @param context 建议传入 Application 的 context，避免内存泄漏
     */
    public static void init(Context context) {
        if (sp == null) {
            sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    // ####### 写入方法 #######
    public static void setToken(String token) {
        // Passing null removes the key under SharedPreferences rules, after which getToken returns
        // "".
        sp.edit().putString("token", token).apply(); // apply() 异步写入，效率更高
    }

    public static void setVipTime(String vip_time) {
        sp.edit().putString("vipTime", vip_time).apply(); // apply() 异步写入，效率更高
    }

    public static void setBookId(String bookId) {
        sp.edit().putString("bookId", bookId).apply(); // apply() 异步写入，效率更高
    }

    public static void setPromotionURL(String promotionURL) {
        sp.edit().putString("promotionURL", promotionURL).apply(); // apply() 异步写入，效率更高
    }

    public static void setLang(String lang) {
        sp.edit().putString("lang", lang).apply(); // apply() 异步写入，效率更高
    }

    /**
     * Returns "" when the key was never written or has been cleared.
     */
    public static String getToken() {
        return sp.getString("token", ""); // 默认空字符串
    }

    public static String getVipTime() {
        return sp.getString("vipTime", ""); // 默认空字符串
    }

    public static String getBookId() {
        return sp.getString("bookId", ""); // 默认空字符串
    }

    public static String getPromotionURL() {
        return sp.getString("promotionURL", ""); // 默认空字符串
    }

    public static String getLang() {
        return sp.getString("lang", ""); // 默认空字符串
    }


    // ####### 清除数据方法 #######
    public static void clearAll() {
        // Removes every key in app_config, so every getter returns "" afterward.
        sp.edit().clear().apply(); // 清空所有数据
    }
}
