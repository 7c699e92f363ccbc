/*
 * Keeps one shared agent, built on the first getInstance call from that context's application
 * context. Of the stored settings, only the message handler, the click handler and the service
 * class are ever read, by deliver and dismiss; the other setters' values are kept but never read
 * here.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushInAppMessageCallback;
import com.umeng.message.api.UPushThirdTokenCallback;
import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the push service's agent, which can't be had here. It keeps what the app sets and
 * the badge count; deliver hands a message to the installed handlers the way the service would:
 * a notification message to the message handler, a custom one to the push intent service when
 * one is set, and dismiss tells the click handler.
 */
public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler notificationClickHandler;
    private Class<? extends UmengMessageService> pushIntentServiceClass;
    private UPushThirdTokenCallback thirdTokenCallback;
    private UPushInAppMessageCallback inAppMessageCallback;
    private UPushConnectStateListener connectStateListener;
    private int badgeNum = 0;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setResourcePackageName(String packageName) {
        resourcePackageName = packageName;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public void setPushIntentServiceClass(Class<? extends UmengMessageService> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public void setThirdTokenCallback(UPushThirdTokenCallback callback) {
        thirdTokenCallback = callback;
    }

    public void setInAppMessageCallback(UPushInAppMessageCallback callback) {
        inAppMessageCallback = callback;
    }

    public void setConnectStateListener(UPushConnectStateListener listener) {
        connectStateListener = listener;
    }

    public void changeBadgeNum(int delta) {
        badgeNum += delta;
    }

    public void setBadgeNum(int num) {
        badgeNum = num;
    }

    public int getBadgeNum() {
        return badgeNum;
    }

    public void deliver(UMessage msg) {
        if ("custom".equals(msg.display_type) && pushIntentServiceClass != null) {
            context.startService(new Intent(context, pushIntentServiceClass).putExtra("body", msg.getRaw().toString()));
        } else if ("custom".equals(msg.display_type)) {
            messageHandler.dealWithCustomMessage(context, msg);
        } else {
            messageHandler.dealWithNotificationMessage(context, msg);
        }
    }

    public void dismiss(UMessage msg) {
        notificationClickHandler.dismissNotification(context, msg);
    }
}
