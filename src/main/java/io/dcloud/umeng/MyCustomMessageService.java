package io.dcloud.umeng;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the push messages that PushHelper routes here (setPushIntentServiceClass) and shows each
 * as a notification with its title and text.
 */
public class MyCustomMessageService extends UmengMessageService {
    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("body")));
            Log.i(PushHelper.TAG, "custom service message:\n" + msg.getRaw());
            new UmengMessageHandler().dealWithNotificationMessage(context, msg);
        } catch (JSONException e) {
            Log.e(PushHelper.TAG, "bad push message", e);
        }
    }
}
