/*
 * Holds the Umeng push app key, message secret and channel name, plus vendor credentials for
 * Xiaomi, Meizu and OPPO. PushHelper.registerDevicePush reads the Xiaomi id and key and the OPPO
 * key and secret when it registers those channels.
 */
package io.dcloud.umeng;

public class PushConstants {
    //appkey key
    public static final String APP_KEY = "YOUR_APP_KEY";
    //消息加密密钥
    public static final String MESSAGE_SECRET = "YOUR_MESSAGE_SECRET";
    //渠道名
    public final static String CHANNEL = "xst_Android";

    /**-------------------------------------------第三方：请把友盟控制台配置的密钥搬到这里-----------------------------------------------------------------------------------------------*/
    // 小米
    public static final String MI_KEY = "YOUR_MI_KEY";
    // mi_id,不是小米key，是mi_id
    public static final String MI_ID = "YOUR_MI_ID";
    // 魅族
    public static final String MEI_ZU_KEY = "YOUR_MEI_ZU_KEY";
    public static final String MEI_ZU_ID = "YOUR_MEI_ZU_ID";
    // oppo
    public static final String OPPO_KEY = "YOUR_OPPO_KEY";
    public static final String OPPO_SECRET = "YOUR_OPPO_SECRET";
}
