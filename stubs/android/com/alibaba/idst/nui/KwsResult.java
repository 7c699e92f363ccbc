package com.alibaba.idst.nui;

/**
 * Stand-in for the speech engine's wake-word result, which the app never reads.
 */
public class KwsResult {
}
