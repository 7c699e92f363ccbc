package com.ali.auth.third.core.model;

/**
 * Stand-in for the Taobao sign-in service's session: who is signed in and their access token.
 */
public class Session {
    public String userid;
    public String openId;
    public String topAccessToken;
}
