package com.alibaba.idst.nui;

/**
 * Stand-in for the speech engine's recognition result: the engine's whole JSON answer.
 */
public class AsrResult {
    public String allResponse;

    public AsrResult(String allResponse) {
        this.allResponse = allResponse;
    }
}
