package com.torbevo.bl.beans;

/**
 * The envelope of the Api answers: {"code": 0, "message": "…", "data": …}.
 */
public class Resp<T> {
    /**
     * Reads 0 when the answer has no code.
     */
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return message;
    }

    public T getData() {
        return data;
    }
}
