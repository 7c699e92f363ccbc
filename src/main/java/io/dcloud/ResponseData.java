package io.dcloud;

/**
 * The server's answer {code, msg, data}; code 200 is success and data is any JSON value.
 */
public class ResponseData {
    int code;
    String msg;
    Object data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
