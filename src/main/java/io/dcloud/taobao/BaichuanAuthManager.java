/*
 * Runs Taobao login through the Baichuan AlibcLogin SDK and reports either the session's user id,
 * open id and TOP access token, or an error code and message, to a caller-supplied callback. A
 * lazily created single instance keeps the application context. loginWithTaobao shows the SDK
 * login and reads the session on success. Every result is posted to the main thread through one
 * shared Handler.
 */
package io.dcloud.taobao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;

public class BaichuanAuthManager {

    /**
     * Created on the first getInstance call, so the first caller's context is the one kept;
     * context arguments on later calls are ignored.
     */
    private static BaichuanAuthManager INSTANCE;
    private Context mContext;
    /**
     * Bound to the main looper, so the caller's callback runs on the UI thread whatever thread the
     * SDK reports on.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());


    private BaichuanAuthManager(Context context) {
        // Keeping the application context rather than an Activity lets the instance outlive the
        // screen that first asked for it.
        this.mContext = context.getApplicationContext();
    }

    public static BaichuanAuthManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (BaichuanAuthManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BaichuanAuthManager(context);
                }
            }
        }
        return INSTANCE;
    }
    public interface LoginCallback {
        void onSuccess(String uid, String openId, String topAccessToken);
        void onFailure(int errorCode, String errorMsg);
    }

    public void loginWithTaobao(LoginCallback callback) {
        AlibcLogin alibcLogin = AlibcLogin.getInstance();

        alibcLogin.showLogin(new AlibcLoginCallback() {
            @Override
            public void onSuccess(final int loginResult, final String userId, final String userNick) {
                // 登录成功后，获取用户会话信息
                Session session = alibcLogin.getSession();
                // The SDK can report success and still have no session; that case is turned into
                // onFailure with code -1, so the caller handles one failure path.
                if (session != null) {
                    final String uid = session.userid;
                    final String openId = session.openId;
                    final String topAccessToken = session.topAccessToken;
                    // A null callback is accepted and the login result is simply dropped.
                    if (callback != null) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(uid, openId, topAccessToken);
                            }
                        });
                    }
                } else {
                    // 这种情况较少，但可能发生，需要处理
                    if (callback != null) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(-1, "登录成功但用户信息为空");
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(final int errorCode, final String errorMsg) {
                // 登录失败或取消
                if (callback != null) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(errorCode, errorMsg);
                        }
                    });
                }
            }
        });
    }
}
