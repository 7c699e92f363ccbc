package io.dcloud;

import java.util.List;

/**
 * The server's answer {code, msg, data} whose data is a list.
 */
public class ResponseListData {
    int code;
    String msg;
    List<Object> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<Object> getData() {
        return data;
    }
}
