package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the web side's callback type, which the app's web host hands to its native
 * modules; invoke delivers a result to the page.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
