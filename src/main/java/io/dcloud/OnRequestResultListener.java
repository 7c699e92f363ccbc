package io.dcloud;

/**
 * Answers of the NetWork calls, always on the main thread: onSuccess for an object result,
 * onSuccessList for a list result, onError with the failure's message.
 */
public interface OnRequestResultListener {
    void onSuccess(ResponseData data);

    void onSuccessList(ResponseListData data);

    void onError(String message);
}
