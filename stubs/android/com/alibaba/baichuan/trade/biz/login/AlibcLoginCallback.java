package com.alibaba.baichuan.trade.biz.login;

/**
 * Stand-in for the Taobao sign-in service's answer.
 */
public interface AlibcLoginCallback {
    void onSuccess(int loginResult, String userId, String userNick);

    void onFailure(int code, String msg);
}
