/*
 * Configures a Umeng PushAgent and registers the vendor push channels. setting installs handlers
 * for notification and custom messages, notification clicks and dismissals, vendor tokens, in-app
 * messages and connection state. The message and click handlers run the SDK's default behavior
 * first and then log the raw message. The app badge is raised or cleared along the way, and
 * MyCustomMessageService is set as the push intent service. registerDevicePush separately
 * registers the Xiaomi, Huawei, OPPO and vivo channels with keys from PushConstants.
 */
package io.dcloud.umeng;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushInAppMessageCallback;
import com.umeng.message.api.UPushThirdTokenCallback;
import com.umeng.message.entity.UMessage;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class PushHelper {
    public static final String UPDATE_STATUS_ACTION =
            "com.dalrolor.xst.action.UPDATE_STATUS";
    public static final String TAG = "UPushDemo";
    public static void setting(Context context, PushAgent api) {
        // 自定义资源使用包名
        api.setResourcePackageName("com.dalrolor.xst");
        api.setDisplayNotificationNumber(0);

        //编辑下发内容、自定义动作
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
        // The default display happens in super first; the log line and the badge increment follow
        // it.
        @Override
        public void dealWithNotificationMessage(Context context, UMessage uMessage) {
            // 处理消息
            super.dealWithNotificationMessage(context, uMessage);
            Log.i(TAG, "notification receiver:\n" + uMessage.getRaw().toString());
            // Each arriving notification adds one to the app badge, and only a dismissal clears
            // it, so opening a notification leaves the count unchanged.
            api.changeBadgeNum(1);
        }

        @Override
        public Notification getNotification(Context context, UMessage msg) {
            // Returns the SDK's default notification unchanged, so notifications use the standard
            // style.
            return super.getNotification(context, msg);
        }

        @Override
        public void dealWithCustomMessage(final Context context, final UMessage msg) {
            // 处理自定义消息
            super.dealWithCustomMessage(context, msg);
            Log.i(TAG, "custom receiver:\n" + msg.getRaw().toString());
        }
    };
        api.setMessageHandler(messageHandler);


        // Each click handler runs the SDK's default action (open activity, launch app, open URL)
        // before logging, and none of them changes the badge.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {

        @Override
        public void openActivity(Context context, UMessage uMessage) {
            super.openActivity(context, uMessage);
            Log.i(TAG, "click open activity:\n" + uMessage.getRaw().toString());
        }

        @Override
        public void launchApp(Context context, UMessage uMessage) {
            super.launchApp(context, uMessage);
            Log.i(TAG, "click launch app:\n" + uMessage.getRaw().toString());
        }

        @Override
        public void openUrl(Context context, UMessage uMessage) {
            super.openUrl(context, uMessage);
            Log.i(TAG, "click open deeplink:\n" + uMessage.getRaw().toString());
        }

        @Override
        public void dismissNotification(Context context, UMessage uMessage) {
            super.dismissNotification(context, uMessage);
            Log.i(TAG, "dismissNotification:\n" + uMessage.getRaw().toString());
            // This clears the whole badge, not just the dismissed message's share: after three
            // arrivals the badge shows 3, and one dismissal sets it to 0.
            api.setBadgeNum(0);
        }
    };
        api.setNotificationClickHandler(notificationClickHandler);
        api.setPushIntentServiceClass(MyCustomMessageService.class);

        api.setThirdTokenCallback(new UPushThirdTokenCallback() {
            @Override
            public void onToken(String type, String token) {
                // Receives the vendor channel type and its device token; the token is only logged,
                // so nothing here stores it.
                Log.i(TAG + "   设置厂商Token回调", "push type:" + type + " token:" + token);
            }
        });

        // The in-app message callbacks only log the shown, clicked or dismissed message and change
        // no state.
        api.setInAppMessageCallback(new UPushInAppMessageCallback() {
            @Override
            public void onShow(Context context, UMessage msg) {
                Log.i(TAG, "inapp message show:" + msg.getRaw().toString());
            }

            @Override
            public void onClick(Context context, UMessage msg) {
                Log.i(TAG, "inapp message click:" + msg.getRaw().toString());
            }

            @Override
            public void onDismiss(Context context, UMessage msg) {
                Log.i(TAG, "inapp message dismiss:" + msg.getRaw().toString());
            }
        });

        api.setConnectStateListener(new UPushConnectStateListener() {

            @Override
            public void onConnectStateChanged(boolean connected) {
                // connected is the new connection state. It is only logged.
                Log.i(TAG, "connect state changed: " + connected);
            }
        });

    }

    /**
     * 各平台服务注册
     * @param context
     */
    public static void registerDevicePush(Context context){

        //小米通道
        MiPushRegistar.register(context, PushConstants.MI_ID, PushConstants.MI_KEY);

        //华为通道
        HuaWeiRegister.register(context.getApplicationContext());

        //OPPO通道
        OppoRegister.register(context, PushConstants.OPPO_KEY, PushConstants.OPPO_SECRET);

        //VIVO通道
        VivoRegister.register(context);
    }
}
