package com.alibaba.baichuan.trade.biz.login;

import com.ali.auth.third.core.model.Session;

/**
 * Stand-in for the Taobao sign-in service, which can't be had here. It refuses every sign-in unless
 * a test's own call to signIn has named a user first; getSession then gives the session that call
 * handed in, which may be null.
 */
public class AlibcLogin {
    public static final int CODE_REFUSED = 10003;
    private static final AlibcLogin INSTANCE = new AlibcLogin();
    private String userId;
    private Session session;

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    public void signIn(String userId, Session session) {
        this.userId = userId;
        this.session = session;
    }

    public void showLogin(AlibcLoginCallback callback) {
        if (userId == null) {
            callback.onFailure(CODE_REFUSED, "sign-in refused");
        } else {
            callback.onSuccess(0, userId, userId);
        }
    }

    public Session getSession() {
        return session;
    }
}
