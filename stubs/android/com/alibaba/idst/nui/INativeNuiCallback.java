package com.alibaba.idst.nui;

/**
 * Stand-in for the speech engine's callback interface: events, audio pulled from the app, and
 * the audio state the app's recorder follows.
 */
public interface INativeNuiCallback {
    void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2, KwsResult kwsResult, AsrResult asrResult);

    int onNuiNeedAudioData(byte[] buffer, int len);

    void onNuiAudioStateChanged(Constants.AudioState state);

    void onNuiAudioRMSChanged(float val);

    void onNuiVprEventCallback(Constants.NuiVprEvent event);

    void onNuiAssistEventCallback(Constants.NuiEvent event, String asrResult, int resultCode, byte[] bytes);

    void onNuiLogTrackCallback(Constants.LogLevel level, String log);
}
