/*
 * Checks sign-in result delivery, push registration and message handling, and the notification
 * permission request. signIn() turns each callback into a string headed by whether it ran on the
 * main looper, so one assertion covers both thread and values; the next login outcome is set
 * through AlibcLogin before each call. Push messages are built as JSON, delivered through
 * PushAgent and checked through the titles of posted notifications and the badge count.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.host.HostActivity;
import io.dcloud.taobao.BaichuanAuthManager;
import io.dcloud.umeng.MyCustomMessageService;
import io.dcloud.umeng.NotificationPermissionUtil;
import io.dcloud.umeng.PushConstants;
import io.dcloud.umeng.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInAndPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs in through the app and gives what reached the callback, on which thread. */
    private List<String> signIn() {
        List<String> heard = new ArrayList<>();
        BaichuanAuthManager.getInstance(app).loginWithTaobao(new BaichuanAuthManager.LoginCallback() {
            @Override
            public void onSuccess(String uid, String openId, String topAccessToken) {
                // Records whether the callback ran on the main looper, then its values, separated
                // by spaces.
                heard.add((Looper.myLooper() == Looper.getMainLooper()) + " " + uid + " " + openId + " " + topAccessToken);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                heard.add((Looper.myLooper() == Looper.getMainLooper()) + " " + errorCode + " " + errorMsg);
            }
        });
        // Runs callbacks posted to the main looper before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void taobaoSignInAnswersOnTheMainThread() {
        // No user and no session: the refused code and its message are expected.
        AlibcLogin.getInstance().signIn(null, null);
        assertEquals("[true " + AlibcLogin.CODE_REFUSED + " sign-in refused]", signIn().toString());

        Session session = new Session();
        session.userid = "u1";
        session.openId = "open-1";
        session.topAccessToken = "top-token";
        // A user with a full session passes user id, open id and access token through unchanged.
        AlibcLogin.getInstance().signIn("u1", session);
        assertEquals("[true u1 open-1 top-token]", signIn().toString());

        // A user with no session is expected to give -1 and an empty-user message.
        AlibcLogin.getInstance().signIn("u1", null);
        assertEquals("[true -1 登录成功但用户信息为空]", signIn().toString());
    }

    private static UMessage message(String type, String title) throws Exception {
        // Builds the smallest message JSON used here: a display type plus a body with title and
        // text.
        return new UMessage(new JSONObject().put("display_type", type)
                .put("body", new JSONObject().put("title", title).put("text", "本月账单已生成")));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        // Sorted so the assertions do not depend on the order of posting.
        java.util.Collections.sort(titles);
        return titles;
    }

    @Test
    public void pushMessagesShowNotificationsAndCountTheBadge() throws Exception {
        PushAgent agent = PushAgent.getInstance(app);
        PushHelper.setting(app, agent);
        // Registration is expected to pass the keys from PushConstants to the registrars that take
        // keys and to mark the other two registered.
        PushHelper.registerDevicePush(app);
        assertEquals(PushConstants.MI_ID, MiPushRegistar.id);
        assertEquals(PushConstants.MI_KEY, MiPushRegistar.key);
        assertEquals(PushConstants.OPPO_KEY, OppoRegister.key);
        assertEquals(PushConstants.OPPO_SECRET, OppoRegister.secret);
        assertTrue(HuaWeiRegister.registered && VivoRegister.registered);

        // Badge counting from 0: two notifications give 2, and dismissing one is expected to reset
        // it to 0, not 1.
        agent.setBadgeNum(0);
        agent.deliver(message("notification", "账单提醒"));
        agent.deliver(message("notification", "记账提醒"));
        assertEquals(2, agent.getBadgeNum());
        assertEquals("[记账提醒, 账单提醒]", titles().toString());
        agent.dismiss(message("notification", "账单提醒"));
        assertEquals(0, agent.getBadgeNum());

        // A custom message shows no notification itself; it is routed as a service start, which is
        // run by hand and then posts its own notification without raising the badge.
        agent.deliver(message("custom", "自定义消息"));
        Intent routed = shadowOf(app).getNextStartedService();
        assertEquals(MyCustomMessageService.class.getName(), routed.getComponent().getClassName());
        Robolectric.buildService(MyCustomMessageService.class, routed).create().startCommand(0, 1);
        assertEquals("[自定义消息, 记账提醒, 账单提醒]", titles().toString());
        assertEquals(0, agent.getBadgeNum());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhereNeeded() {
        // A fresh activity for each case, so the last requested permission comes only from that
        // case.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NotificationPermissionUtil.requestNotificationPermission(activity);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Once the permission is granted, nothing is requested.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationPermissionUtil.requestNotificationPermission(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Below API 33 the permission needs no runtime request, so it counts as held even when
        // denied; SDK_INT is restored in finally so later tests run at 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertTrue(NotificationPermissionUtil.hasNotificationPermission(activity));
            NotificationPermissionUtil.requestNotificationPermission(activity);
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
