package io.dcloud;

import java.util.List;

/**
 * The server's answer {code, msg, data} whose data is a list of T.
 */
public class OkhttpResponse<T> {
    int code;
    String msg;
    List<T> data;

    public List<T> getData() {
        return data;
    }
}
