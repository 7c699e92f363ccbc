package com.umeng.message.api;

/**
 * Stand-in for the push service's listener type.
 */
public interface UPushThirdTokenCallback {
    void onToken(String type, String token);
}
