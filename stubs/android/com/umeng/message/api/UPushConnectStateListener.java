package com.umeng.message.api;

/**
 * Stand-in for the push service's listener type.
 */
public interface UPushConnectStateListener {
    void onConnectStateChanged(boolean connected);
}
