package com.torbevo.bl.beans;

/** The server time, "yyyy-MM-dd HH:mm:ss". */
public class SysTime extends BaseBean {
    /**
     * Null when the answer has no data.
     */
    private String data;

    public String getData() {
        return data;
    }
}
